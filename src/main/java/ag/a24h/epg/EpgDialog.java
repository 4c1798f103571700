/*
 * A full-screen programme-guide dialog. It sizes itself to a scaled 1280x720 window and swaps in
 * its own window animation while it is shown. It keeps a header caption and a clock in step with
 * app-wide events. show() sends "show_epg" and dismiss() sends "hide_epg", so other listeners can
 * follow its lifetime. Keys go first to the base dialog, then to the channel-number view, and a
 * back press closes the dialog.
 */
package ag.a24h.epg;

import ag.a24h.R;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.DialogTools;
import ag.a24h.dialog.EventDialog;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class EpgDialog extends EventDialog {

    private TextView titleChannel;
    /**
     * Number-entry view that gets first claim on key events in dispatchKeyEvent.
     */
    private View channelNumber;


    public EpgDialog(@NonNull EventsActivity base) {
        super(base, R.style.MenuDialogTheme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Metrics.page( "play_epg", 0);
        // Android requires this before setContentView; calling it after content is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_epg);

        titleChannel = findViewById(R.id.titleChannel);
        channelNumber = findViewById(R.id.Epg_Number_fragment);
    }


    /**
     * Time of the last clock refresh in milliseconds; starting at zero makes the first showDate
     * call always redraw.
     */
    private long lastTime=0;
    private void showDate() {
        // Redraws at most once per 60 seconds: with lastTime at 10:00:00.000, a progress tick at
        // 10:00:59 is skipped and one at 10:01:00.001 redraws; the text is set only when
        // timerChannel is found in the layout.
        if ((System.currentTimeMillis() - lastTime) > 60000) {
            lastTime = System.currentTimeMillis();
            String text = TimeFunc.dataShort().format(System.currentTimeMillis());
            if (findViewById(R.id.timerChannel) != null) {
                ((TextView) findViewById(R.id.timerChannel)).setText(text);
            }
        }
    }

    /**
     * Window animation that was in place before show(), written back by dismiss() so the EPG
     * animation does not outlive this dialog.
     */
    private int storeAnimation=0;
    @Override
    protected void onEvent(String action, long value, @Nullable Intent param) {
        super.onEvent(action, value, param);
        switch (action) {
            case "progress":
                showDate();
                break;

            // These two events hide the header; the three below bring it back with the
            // channel-edit caption.
            case "show_category":
            case "categorie_focus":
                titleChannel.setVisibility(View.GONE);
                break;

            case "show_channels_focus":
            case "return_channel":
            case "hide_category":
                titleChannel.setVisibility(View.VISIBLE);
                titleChannel.setText(R.string.channel_edit);
                break;

            case "epg_select_channel":
                // Looks the same R.id.titleChannel view up again instead of using the field.
                findViewById(R.id.titleChannel).setVisibility(View.VISIBLE);
                titleChannel.setText(R.string.schedule_edit);
                break;

        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The base dispatch always runs first, and its result is returned unless the
        // channel-number view takes the key.
        boolean ret = super.dispatchKeyEvent(event);
        // When the number view handles the key it is raised above its siblings and the event stops
        // here, so a back key it consumes does not close the dialog.
        if (channelNumber.dispatchKeyEvent(event)) {
            channelNumber.bringToFront();
            return true;
        }

                // Back on key-down closes the dialog, but the base dispatch result is still what
                // is returned.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (GlobalVar.isBack(event)) {
                        dismiss();
                    }
                }


        return ret;
    }

    @Override
    public void show() {
        // Nothing is shown while the owning activity is finishing.
        if( activity.isFinishing()) return;
        Window window = getWindow();
        if (window != null) {
            window.setLayout(GlobalVar.scaleVal(1280), GlobalVar.scaleVal(720));
            // The current animation is saved before the EPG one replaces it.
            storeAnimation = window.getAttributes().windowAnimations;
            window.getAttributes().windowAnimations = R.style.EpgDialogTheme;
        }
        super.show();
        DialogTools.setAlertDialog(this);
        // Sent after super.show(), so "show_epg" handlers such as the one in the categories
        // fragment run with the window already up.
        action("show_epg", 0, null);
    }

    @Override
    public void dismiss() {
        // An IllegalArgumentException from any step is logged and swallowed; if it comes from
        // super.dismiss(), "hide_epg" is not sent.
        try {
            Window window = getWindow();
            if (window != null) {
                window.setLayout(GlobalVar.scaleVal(1280), GlobalVar.scaleVal(720));
                window.getAttributes().windowAnimations = storeAnimation;
            }

            super.dismiss();
            action("hide_epg", 0, null);
        }catch (IllegalArgumentException e){
            e.printStackTrace();
        }
    }
}
