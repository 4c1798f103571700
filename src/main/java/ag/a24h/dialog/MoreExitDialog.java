/*
 * Full-screen dialog offering to go to the main page, exit, or cancel. It logs the "more_exit"
 * page when constructed, not when shown, and logs a back-page metric only when it is cancelled.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.common.EventsActivity;
import ag.counters.Metrics;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

public class MoreExitDialog extends EventDialog {
    private static final String TAG = ContinueDialog.class.getSimpleName();

    public MoreExitDialog(EventsActivity activity) {
        super(activity);
        Metrics.page("more_exit", 0);
        // Only cancel() fires this listener; the main-page and exit buttons use dismiss(), which
        // does not.
        setOnCancelListener(di -> Metrics.backPage(0));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_more_exit);
        init();

        Window window = getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(R.color.transparent);
        }

        findViewById(R.id.all_button).setOnClickListener(view -> {
            // start_home is sent before the dialog closes and show_main after it, so they are
            // delivered in that order around the dismissal.
            action("start_home", 0);
            dismiss();
            action("show_main", 0);
        });

        findViewById(R.id.exit_button).setOnClickListener(view -> {
            action("exit", 0);
            dismiss();
            activity.finish();
        });

        findViewById(R.id.cancel_button).setOnClickListener(view -> cancel());
    }
}
