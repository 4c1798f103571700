/*
 * Shows a full-screen agreement text loaded over HTTP and scrolls it slowly. onCreate wires the
 * two buttons, and when url is non-empty loadText starts the request and schedules the first
 * scrollText tick. From then on scrollText reschedules itself every 50 ms while dx is nonzero. The
 * D-pad keys change dx and call scrollText directly, so automatic and manual scrolling share
 * LineNumber, dx and the one Handler. dismiss clears that Handler so no pending tick runs after
 * the dialog closes.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.common.EventsActivity;
import ag.common.data.HTTPTransport;
import ag.common.data.ResponseObject;
import ag.counters.Metrics;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.exoplayer2.util.Log;

public class AgreementDialog  extends EventDialog {

    private static final String TAG = ContinueDialog.class.getSimpleName();
    /**
     * Current vertical scroll offset in pixels, not a text line; each tick moves it by exactly one
     * pixel.
     */
    private int LineNumber = 0;
    /**
     * Scroll direction: 1 moves down, -1 moves up and 0 is stopped. scrollText reschedules itself
     * only while this is nonzero.
     */
    private int dx = 1;
    private TextView mTextAgreement;
    private ScrollView scrollContainer;
    private final Handler mScrollHandler = new Handler();

    private String url;
    /**
     * Call this before the dialog is first shown, because onCreate reads url only once to decide
     * whether to load anything.
     */
    public void setUrl(String url_){
        url = url_;
    }

    public AgreementDialog(EventsActivity activity_){
        super(activity_);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_agreement);
        scrollContainer = findViewById(R.id.scrollContainer);
        mTextAgreement = findViewById(R.id.agreements);
        Metrics.page("agreement_dialog", 0);
        Window window = getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(R.color.MenuDialogThemeColor);
        }
        // Close goes through the cancel override and logs "cancel", while subscribe logs "success"
        // and dismisses. Both paths reach dismiss, which stops the scroll handler.
        findViewById(R.id.settings_button).setOnClickListener(view -> cancel());
        findViewById(R.id.settings_subscribe).setOnClickListener(view -> {
            Metrics.event("success",  0);
            dismiss();
        });
        Log.i(TAG, "agreement: " + url);
        if (url != null && !url.isEmpty())
            loadText();
        findViewById(R.id.settings_subscribe).requestFocus();
    }

    private void loadText(){
        Log.i(TAG, "agreement: " + url);
        new HTTPTransport().get(url, true, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                String text = data.trim();
                mTextAgreement.setText(text);
            }

            @Override
            public void onError(int code, Message message) {
                if (message != null && message.error != null && message.error.message != null)
                    mTextAgreement.setText(message.error.message);
            }
        });
        // The first tick fires 5 seconds after the request is sent, not after it finishes. If the
        // text has not arrived by then, canScrollVertically fails, dx drops to 0 and automatic
        // scrolling stays stopped until a key is pressed.
        mScrollHandler.postDelayed(this::scrollText, 5000);
    }

    /**
     * Moves one pixel per 50 ms tick. Downward scrolling stops once the view can scroll no
     * further. Upward scrolling clamps at 0 and stops there.
     */
    private void scrollText(){
        // Dropping pending ticks first keeps a key press and the timer from running two tick
        // chains at once.
        mScrollHandler.removeCallbacksAndMessages(null);
        if (dx > 0) {
            if (scrollContainer.getScrollY() < mTextAgreement.getHeight() && scrollContainer.canScrollVertically(1)) {
                scrollContainer.scrollTo(0, ++LineNumber);
            } else {
                dx = 0;
            }
        }
        if (dx < 0) {
            if (--LineNumber < 0)
                LineNumber = 0;
            scrollContainer.scrollTo(0, LineNumber);
            if (LineNumber == 0)
                dx = 0;
        }
        if (dx != 0) {
            mScrollHandler.postDelayed(this::scrollText, 50);
        }
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        boolean key  = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
            switch (event.getKeyCode())
            {
                // Down while scrolling up stops scrolling; otherwise it starts or continues
                // downward. For example, dx of -1 becomes 0, so the following scrollText moves
                // nothing and posts nothing.
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (dx < 0)
                        dx=0;
                    else
                        dx = 1;
                    scrollText();
                    key = true;
                    break;
                // Up mirrors down: up while moving down stops scrolling; otherwise the view
                // scrolls up toward offset 0.
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (dx > 0)
                        dx=0;
                    else
                        dx= -1;
                    scrollText();
                    key = true;
                    break;
            }
        }
        // Every other key, and every key-up event, gets the default handling, so focus movement
        // and Back keep working.
        if (!key)
            return super.dispatchKeyEvent(event);
        return true;
    }

    @Override
    public void cancel(){
        Metrics.event("cancel",  0);
        super.cancel();
    }

    @Override
    public void dismiss(){
        Metrics.backPage(0);
        mScrollHandler.removeCallbacksAndMessages(null);
        super.dismiss();
    }
}
