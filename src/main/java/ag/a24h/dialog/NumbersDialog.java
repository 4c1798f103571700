/*
 * Shows a four-digit masked entry dialog: digits arrive as "inputKey" events carrying a KeyView,
 * build up value, and each change is redrawn as asterisks in four text fields. Callers open it
 * through run(), which keeps a single instance on screen, stores the Result callback and title,
 * shows it and registers it with DialogTools. OK passes the value to Result.onSubmit: true closes
 * the dialog and calls onHide, and false clears the entry for another try. While the dialog
 * exists, the activity's intent carries useNum=1, set in the constructor and reset to 0 in
 * dismiss().
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.common.EventsActivity;
import ag.a24h.epg.EpgDialog;
import ag.a24h.widgets.KeyboardFragment;
import ag.common.tools.GlobalVar;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.TextView;

public class NumbersDialog extends EventDialog {
    private TextView t1;
    private TextView t2;
    private TextView t3;
    private TextView t4;

    /**
     * Holds the digits entered so far, at most four characters; show() and a rejected submit reset
     * it to empty.
     */
    private String value="";
    private String title="";
    private Result result;

    private NumbersDialog(EventsActivity activity) {
        super(activity);
        activity.getIntent().putExtra("useNum", 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_numbers_dialog);
            init();
            Window window = getWindow();
            if (window != null) {
                window.setLayout(GlobalVar.scaleVal(1280), GlobalVar.scaleVal(720));
                window.setBackgroundDrawableResource(R.color.transparent);
            }

            findViewById(R.id.btnCancel).setOnClickListener((v)-> cancel());


            t1 = (TextView)findViewById(R.id.t1);
            t2 = (TextView)findViewById(R.id.t2);
            t3 = (TextView)findViewById(R.id.t3);
            t4 = (TextView)findViewById(R.id.t4);

            // run() calls setTitle before show(), when the title view does not exist yet, so only
            // the field is stored then; this applies it once the layout is set.
            setTitle(title);

            findViewById(R.id.btnOk).setOnClickListener((v) -> {if (result == null) {dismiss();}
                else if (result.onSubmit(value)) { dismiss(); result.onHide();}
                else { value=""; showValue();}});

            // Returns false so the down key is still handled normally after focus has moved to OK.
            findViewById(R.id.gridKeyboard).setOnKeyListener((android.view.View v, int keyCode, android.view.KeyEvent event) -> {
                if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_DOWN)
                    findViewById(R.id.btnOk).requestFocus();
                return false;
            });

        } catch (IllegalArgumentException | OutOfMemoryError e) {
            e.printStackTrace();
            dismiss();

        }
    }

    @Override
    protected void onEvent(String action, long id, Intent intent) {
        super.onEvent(action, id, intent);
        if ("inputKey".equals(action)) {
            KeyboardFragment.KeyView k = (KeyboardFragment.KeyView) intent.getSerializableExtra("obj");

            if (k != null) {
                // KEYCODE_DEL removes the last digit. On an empty value it
                // does nothing.
                if (k.code == KeyEvent.KEYCODE_DEL){
                    if (value.length() > 0) {
                        value = value.substring(0, value.length() - 1);
                    }
                } else {
                    // Example: value "123" plus key "4" gives "1234", which is kept and moves
                    // focus to OK; a further key would give "12345", longer than four, and is
                    // ignored.
                    String val = value + k.showValue();
                    if (val.length() <= 4) {
                        value = val;
                        if (val.length() == 4)
                            findViewById(R.id.btnOk).requestFocus();
                    }
                }
                showValue();
            }

        }

    }

    @Override
    public void dismiss() {
        androidx.fragment.app.FragmentManager fManager = activity.getSupportFragmentManager();
        // The numeric keyboard fragment belongs to the activity's fragment manager, not the
        // dialog, so it is removed here; commitAllowingStateLoss avoids an exception when the
        // activity state is already saved.
        androidx.fragment.app.Fragment frag = fManager.findFragmentById(R.id.keyboardNumberVal);
        if (frag != null) {
            fManager.beginTransaction().remove(frag).commitAllowingStateLoss();
        }

        activity.getIntent().putExtra("useNum", 0);
        super.dismiss();

    }

    private static long password_count = 0;
    @Override
    public void show() {
        // The counter is static, so it counts shows across all instances, and the event is sent
        // before the dialog appears.
        ag.counters.Metrics.event("password", password_count++);
        super.show();
        value="";
        showValue();
        android.os.Handler mHandler = new android.os.Handler();
        // The no-argument Handler uses the current thread's looper, so useNumEnable is sent 10 ms
        // after show() returns.
        mHandler.postDelayed(() -> {action("useNumEnable", 1L, null);}, 10);

    }

    private void showValue() {

        if (value == null) value = "";

        // Each field shows "*" once the value reaches its position: "12" fills t1 and t2 and
        // leaves t3 and t4 blank.
        if (t1 != null) t1.setText(value.length() < 1 ? "" : "*");

        if (t2 != null) t2.setText(value.length() < 2 ? "" : "*");

        if (t3 != null) t3.setText(value.length() < 3 ? "" : "*");
        if (t4 != null) t4.setText(value.length() < 4 ? "" : "*");

    }
    
    private void setTitle(String title) {
        this.title=title;
        if (findViewById(R.id.title)!=null) {
            ((TextView) findViewById(R.id.title)).setText(title);
        }
    }

    public interface Result {
        void onHide();
        boolean onSubmit(String num);
    }

    public static void run(EventsActivity activity, String title, Result result) {
        // An open NumbersDialog makes this call do nothing; any other open dialog is dismissed
        // unless it is an EpgDialog or DebtDialog, which stay open beneath it.
        if (DialogTools.getAlertDialog() != null && DialogTools.getAlertDialog().isShowing()) {
            if (DialogTools.getAlertDialog() instanceof NumbersDialog)
                return;
            if (!(DialogTools.getAlertDialog() instanceof EpgDialog) && !(DialogTools.getAlertDialog() instanceof DebtDialog))
                DialogTools.getAlertDialog().dismiss();
        }
        NumbersDialog dial = new NumbersDialog(activity);
        dial.result = result;
        dial.setTitle(title);
        dial.show();
        DialogTools.setAlertDialog(dial);
    }

}
