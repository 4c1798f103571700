/*
 * Runs a download speed test inside a full-screen dialog and turns the measured bandwidth into a
 * recommended stream quality. After creation the dialog starts `test()`, which builds a
 * `DownloadSerialTest` whose callbacks update the progress and speed labels. The final speed goes
 * to `showResult`, which picks a `StreamType` and explains it. The user can keep that choice,
 * cycle it with `nameSpeed`, retest or cancel. `toggleButtons` swaps between the stop controls
 * shown during a run and the result buttons shown afterwards. The `downloadTest` and `streamType`
 * fields are shared across the listeners, and callbacks post their UI work through `runOnUiThread`
 * on the owner activity.
 */
package ag.a24h.speedTest;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Channel.Stream.StreamType;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.EventDialog;
import ag.a24h.widgets.H24tvButton;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class SpeedTestDialog extends EventDialog {
    private static final String TAG = SpeedTestDialog.class.getSimpleName();
    /**
     * The run in progress, or the last one. `test()` replaces it, and the stop button and cancel
     * listener cancel it.
     */
    private DownloadSerialTest downloadTest;
    /**
     * Stays null until `showResult` first runs, so the quality button ignores clicks before any
     * result. OK saves its id as the stream type.
     */
    private StreamType streamType;
    private TextView progressText;
    private TextView speedText;
    private H24tvButton nameSpeed;

    public SpeedTestDialog(EventsActivity owner) {
        super(owner, R.style.full_screen_dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_speed_test_dialog);
        // Logs a page view for this screen before the views are looked up.
        Metrics.page("speed_test", 0L);
        progressText = findViewById(R.id.progress);
        speedText = findViewById(R.id.speed);
        nameSpeed = findViewById(R.id.nameSpeed);

        final Window window = getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            WindowManager.LayoutParams wlmp = window.getAttributes();
            wlmp.windowAnimations = R.style.EpgDialogTheme;
            window.setBackgroundDrawableResource(R.color.MenuDialogThemeColor);
        }
        // Half a second after creation the `out` view fades to 0.8 alpha over 100 ms; `dismiss()`
        // fades it back to 0.
        new Handler().postDelayed(() -> {
            final View out = findViewById(R.id.out);
            out.animate().alpha(0.8f).setDuration(100).start();
        }, 500);
        setOnCancelListener(dialog -> {
            // Closing the dialog cancels the test with `false`, while the stop button below uses
            // `true`; both are also logged as a cancel event here.
            if (downloadTest != null)
                downloadTest.cancel(false);
            Metrics.event("cancel", 0L);
        });
        findViewById(R.id.btnCancel).setOnClickListener(view -> cancel());
        findViewById(R.id.btnRetest).setOnClickListener(view -> test());
        findViewById(R.id.btnOk).setOnClickListener(view -> {
            Channel.Stream.setStreamType(streamType.getId());
            dismiss();
        });
        // Cycle through stream qualities 1..3
        nameSpeed.setOnClickListener(view -> {
            if (streamType == null) return;
            // Adds one to the id and wraps after 3, so 1 goes to 2, 2 goes to 3, and 3 goes to 3 %
            // 3 + 1 = 1.
            streamType = StreamType.get((int) (streamType.getId() % 3 + 1));
            nameSpeed.setText(streamType.humanName);
        });
        findViewById(R.id.stopButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (downloadTest != null)
                    downloadTest.cancel(true);
            }
        });
        // The first test starts 300 ms after creation, and Retest calls the same method again
        // later.
        new Handler().postDelayed(this::test, 300);
    }

    public void test() {

        Log.i(TAG, "StartTest");
        findViewById(R.id.button).setVisibility(View.GONE);
        // A test still running is cancelled before the field is overwritten, so only one run feeds
        // the labels.
        if (downloadTest != null)
            downloadTest.cancel(true);
        // Shows the stop controls for the new run. Any completion, cancel or error callback
        // switches back to the result buttons.
        toggleButtons(true);
        downloadTest = new DownloadSerialTest(new DownloadTest.DownloadTestEvents() {
            @Override
            public void onStar() {
                if (getOwnerActivity() == null) return;
                getOwnerActivity().runOnUiThread(() -> {
                    progressText.setText("Старт");
                    speedText.setText("");
                });
            }

            @Override
            public void onProgress(DownloadProgress progress) {
                if (getOwnerActivity() == null) return;
                // The percentage is computed in floating point, so 512 of 2048 bytes gives 25.0.
                final String message = getOwnerActivity().getResources().getString(R.string.speed_test_percent, progress.getProgress() * 100.f / progress.getTotal());
                getOwnerActivity().runOnUiThread(() -> {
                    progressText.setText(message);
                    // Speed is shown only once time has passed, which keeps the first callback
                    // from dividing by a zero elapsed time.
                    if (progress.getCurrentTime() > 0) {
                        // bytes per millisecond -> megabits per second
                        final float speed = 8.0f * (float) progress.getProgress() / 1000.0f / 1000.0f / (float) progress.getCurrentTime() * 1000.0f;
                        // Speeds under 1 Mbit/s are shown in kbit/s, so 0.75 is shown as 750.
                        final String resultMessage = speed < 1 ?
                                getOwnerActivity().getResources().getString(R.string.speed_test_Kbits, speed * 1000.0f) :
                                getOwnerActivity().getResources().getString(R.string.speed_test_Mbits, speed);
                        speedText.setText(resultMessage);
                    }
                });
            }

            @Override
            public void onComplete(DownloadProgress progress) {
                toggleButtons(false);
                if (getOwnerActivity() == null) return;
                // The shown and recorded result is the median that the serial test collected.
                // `oldSpeed`, which is bytes over total time, is only written to the log for
                // comparison.
                final float speed = downloadTest.getMedianResults();
                final float oldSpeed = 8.0f * (float) progress.getProgress() / 1000.0f / 1000.0f / (float) progress.getTotalTime() * 1000.0f;
                Log.i(TAG, "result: " + speed + " old: " + oldSpeed);
                getOwnerActivity().runOnUiThread(() -> {
                    if (getOwnerActivity() == null) return;
                    // The metric is sent in kbit/s, so 7.9 is sent as 7900.
                    Metrics.event("result", (int) (speed * 1000));
                    final String resultMessage = speed < 1 ?
                            getOwnerActivity().getResources().getString(R.string.speed_test_Kbits, speed * 1000.0f) :
                            getOwnerActivity().getResources().getString(R.string.speed_test_Mbits, speed);
                    progressText.setText(resultMessage);
                    showResult(speed);
                });
            }

            @Override
            public void onCancel(DownloadProgress progress) {
                toggleButtons(false);
                if (getOwnerActivity() == null) return;
                // A cancelled run reports the bytes received so far over the total elapsed time.
                // By the same formula, 1,000,000 bytes in 4000 ms gives 2 Mbit/s.
                final float speed = 8.0f * (float) progress.getProgress() / 1000.0f / 1000.0f / (float) progress.getTotalTime() * 1000.0f;
                Log.i(TAG, "result: " + speed);
                getOwnerActivity().runOnUiThread(() -> {
                    if (getOwnerActivity() == null) return;
                    Metrics.event("result", (int) (speed * 1000));
                    // Here kbit/s uses a factor of 1000, so 0.5 shows as 500, as in the other
                    // callbacks.
                    final String resultMessage = speed < 1 ?
                            getOwnerActivity().getResources().getString(R.string.speed_test_Kbits, speed * 1000.0f) :
                            getOwnerActivity().getResources().getString(R.string.speed_test_Mbits, speed);
                    progressText.setText(resultMessage);
                    showResult(speed);
                });
            }

            @Override
            public void onError(Message message) {
                toggleButtons(false);
                if (getOwnerActivity() != null)
                    getOwnerActivity().runOnUiThread(() -> GlobalVar.GlobalVars().error(message, 4L));
                // Closing the dialog after an error fires the cancel listener, which cancels the
                // test and records the cancel event.
                cancel();
            }
        });
        // With no speed test URL nothing is executed, so no callback arrives to switch the buttons
        // back.
        if (Users.network.speedTestUrl != null)
            downloadTest.execute(Users.network.speedTestUrl);
    }

    /**
     * `stop` true shows the stop controls and hides the result buttons, and false does the
     * reverse. Both branches return early if either container is absent from the layout.
     */
    private void toggleButtons(boolean stop) {
        if (getOwnerActivity() != null)
            getOwnerActivity().runOnUiThread(() -> {
                if (findViewById(R.id.stopButtons) == null) return;
                if (findViewById(R.id.button) == null) return;
                if (stop) {
                    findViewById(R.id.stopButtons).setVisibility(View.VISIBLE);
                    findViewById(R.id.button).setVisibility(View.GONE);
                    // Focus moves to the stop button shortly after the container becomes visible.
                    new Handler().postDelayed(() -> findViewById(R.id.stopButton).requestFocus(), 10);
                } else {
                    findViewById(R.id.stopButtons).setVisibility(View.GONE);
                    findViewById(R.id.button).setVisibility(View.VISIBLE);
                }
            });
    }

    /**
     * Picks the quality from the speed in Mbit/s: 15 or more picks id 3, above 2 up to 15 picks id
     * 2, and 2 or less keeps the current type. So 20 gives 3, 5 gives 2, and 1.5 leaves whatever
     * is current.
     */
    private void showResult(float speed) {
        streamType = StreamType.current();
        if (speed >= 15)
            streamType = StreamType.get(3);
        else if (speed > 2)
            streamType = StreamType.get(2);

        if (getOwnerActivity() != null) {
            final String recommended = getOwnerActivity().getResources().getString(R.string.speed_test_recommended, streamType.humanName);
            String result = getOwnerActivity().getResources().getString(R.string.speed_test_result, streamType.humanName);
            // Uses the recommended wording only when the pick differs from the current type, and
            // the plain result wording when they match.
            if (streamType.getId() != StreamType.current().getId())
                result = recommended;

            speedText.setText(result);
            // For ids 1, 2 and 3 these quality-specific texts replace the text set just above.
            if (streamType.getId() == 1)
                speedText.setText(getOwnerActivity().getResources().getString(R.string.speed_test_recommended1));
            if (streamType.getId() == 2)
                speedText.setText(getOwnerActivity().getResources().getString(R.string.speed_test_recommended2));
            if (streamType.getId() == 3) {
                speedText.setText(getOwnerActivity().getResources().getString(R.string.speed_test_recommended3_1));
                // For the top quality, 40 Mbit/s or more switches to a different message, so 25
                // shows `recommended3_1` and 45 shows `recommended3`.
                if (speed >= 40.0f)
                    speedText.setText(getOwnerActivity().getResources().getString(R.string.speed_test_recommended3));
            }
        }
        nameSpeed.setText(streamType.humanName);
        // Shows the result buttons again and moves focus to OK 200 ms later, so a single confirm
        // applies the pick.
        findViewById(R.id.button).setVisibility(View.VISIBLE);
        new Handler().postDelayed(() -> findViewById(R.id.btnOk).requestFocus(), 200);
    }


    @Override
    public void dismiss() {
        // Starts a 50 ms fade of the `out` view through the owner activity before the dialog
        // itself is dismissed.
        if (getOwnerActivity() != null)
            getOwnerActivity().runOnUiThread(() -> {
                View out = findViewById(R.id.out);
                out.animate().alpha(0f).setDuration(50).start();
            });
        super.dismiss();
    }


    /**
     * An inner view that draws a horizontal bar whose width in pixels equals `progress`. Its
     * height is the scaled value of 10 from `GlobalVar.scaleVal`.
     */
    public class ProgressLineView extends View {
        Paint paintActive;
        Paint paint;
        long progress = 0;

        public ProgressLineView(Context context) {
            super(context);
            init();
        }

        public ProgressLineView(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        public ProgressLineView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            init();
        }

        private void init() {
            paint = new Paint();
            paint.setColor(Color.parseColor("#cc3f70aa"));
            paint.setStyle(Paint.Style.FILL);
            paintActive = new Paint();
            paintActive.setColor(Color.parseColor("#FFFFFF"));
        }

        /**
         * Only stores the value, and the bar uses it the next time `onDraw` runs.
         */
        void set(long progress) {
            this.progress = progress;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Fills a rectangle from x 0 to `progress` in the translucent blue paint;
            // `paintActive` is set up but not used when drawing.
            canvas.drawRect(0, 0, progress, GlobalVar.scaleVal(10), paint);
        }
    }

}
