/*
 * Shows a fixed-size menu dialog that sets useNum=1 on the activity's intent when constructed and
 * closes on D-pad up, requesting the EPG.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.common.EventsActivity;
import ag.common.tools.GlobalVar;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;

public class PlayManDialog extends EventDialog {
	private static final String TAG = PlayManDialog.class.getSimpleName();
	
	public PlayManDialog(EventsActivity activity) {
		super(activity);
		if (activity != null)
			activity.getIntent().putExtra("useNum", 1);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_play_man_dialog);
		init();
		if (getWindow() != null) {
			getWindow().setLayout(GlobalVar.scaleVal(1280), GlobalVar.scaleVal(720));
			getWindow().setBackgroundDrawableResource(R.color.MenuDialogThemeColor);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		Log.i(TAG, "hide");
		// On key-down of D-pad up it stores save_show_epg=true, posts a "showEPG_UP" action 100 ms
		// later, dismisses and consumes the key; every other event goes to the default dispatch.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_DPAD_UP:
				GlobalVar.GlobalVars().setPrefBoolean("save_show_epg", true);
				android.os.Handler mHandler = new android.os.Handler();
				mHandler.postDelayed( new Runnable() {
										@Override
										public void run() {
											action("showEPG_UP", 0);
										}
									}, 100);
				dismiss();
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

}
