/*
 * Shows a full-screen progress dialog whose title is read from a field when the view is built and
 * whose bar and percent text are updated through setProgress.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.common.EventsActivity;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ProgressDialog extends EventDialog {
    private String title="";
    private TextView progressNumber;
    private ProgressBar progressBar;

    public ProgressDialog(EventsActivity activity) {
        super(activity);
    }

    /**
     * Only stores the title; onCreate reads it when the view is first built, so it must be called
     * before the first show() to appear.
     */
    public void setTitle(String title) {
        this.title=title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.dialog_progress);
            init();
            Window window = getWindow();
            if (window != null) {
                // MATCH_PARENT makes the dialog fill the screen.
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            }

            ((TextView)findViewById(R.id.title)).setText(title);
            progressNumber = findViewById(R.id.progress_number);
            TextView percent = findViewById(R.id.progress_percent);
            progressBar = findViewById(R.id.progress);
            percent.setText("100%");

        } catch (IllegalArgumentException | OutOfMemoryError e) {
            e.printStackTrace();
            dismiss();

        }
    }

    /**
     * The views are null until onCreate runs, so calls made before showing have no effect. The
     * value is shown as "N%", e.g. 42 gives "42%", and the bar's top and bottom padding is set to
     * 24 px on every call.
     */
    public void setProgress(final int progress) {
        if (progressNumber != null)
            progressNumber.setText(progress + "%");
        if (progressBar != null) {
            progressBar.setProgress(progress);
            progressBar.setPadding(0, 24, 0, 24);
        }
    }
}
