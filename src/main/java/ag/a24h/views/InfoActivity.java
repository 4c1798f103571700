/*
 * Shows HTML text from the "text" extra under an optional title and closes from the back button.
 * After a 5 s delay scrollText moves the text one unit every 50 ms, and D-pad up and down reverse
 * or stop it. On each step two shadow views show whether more text lies above or below the visible
 * part. The page metric name joins "info" with the "type" extra.
 */
package ag.a24h.views;

import ag.a24h.R;
import ag.a24h.common.EventsActivity;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

public class InfoActivity extends EventsActivity {
    private TextView mTextAgreement;

    /**
     * Vertical scroll offset; upward scrolling stops at 1, not 0.
     */
    private int LineNumber = 0;
    private int dx = 1;
    private final Handler mHandler = new Handler();
    private final Runnable mScroll = this::scrollText;
    private final static String TAG = InfoActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        // A missing "type" extra turns into the text "null" in the page name, and a missing "id"
        // counts as 0.
        Metrics.page("info" + getIntent().getStringExtra("type"), getIntent().getLongExtra("id", 0));

        mTextAgreement = findViewById(R.id.agreements);

        String title = getIntent().getStringExtra("title");
        if (title != null) {
            TextView tv = findViewById(R.id.title);
            tv.setText(title);
        }

        String text = getIntent().getStringExtra("text");
        if (text != null) {
            // Converts the HTML markup into styled spans for the TextView.
            Spanned spanned = Html.fromHtml(text);
            if (text != null) {
                mTextAgreement.setText(spanned);
            }
        }

        findViewById(R.id.btnBack).setOnClickListener(v -> {
            next();
        });

        mHandler.postDelayed(mScroll, 5000);

    }

    private void next(){
        Metrics.event("ok", 0L);
        finish();
    }

    private void scrollText() {
        // A step still queued after the activity is destroyed returns before touching any view.
        if (isDestroyed()) return;
        if (dx > 0) {
            // Scrolls down while offset + view height + 30 stays below the text height (line count
            // × line height); e.g. 40 lines of 30 px in a 600 px view stop at offset 570, since
            // 570 + 600 + 30 = 1200.
            if (LineNumber + mTextAgreement.getHeight() + 30 < mTextAgreement.getLineCount() * mTextAgreement.getLineHeight()) {
                ++LineNumber;
                mTextAgreement.scrollTo(0, LineNumber);
            }
            else dx = 0;
        }
        if (dx < 0) {
            --LineNumber;
            // Upward clamps at 1 and stops there without scrolling to it, so the view stays at the
            // offset reached by the step before.
            if (LineNumber < 1) LineNumber = 1;
            if (LineNumber == 1)
                dx = 0;
            else mTextAgreement.scrollTo(0, LineNumber);
        }
        // Any queued step is removed first, so at most one is pending, and it is posted again only
        // while dx is non-zero.
        mHandler.removeCallbacks(mScroll);
        if (dx != 0) {
            mHandler.postDelayed(mScroll, 50);
        }
        // The top shadow shows once the offset reaches scaleVal(3); the bottom one hides when less
        // than scaleVal(80) of text remains below the visible area.
        findViewById(R.id.shadow_up).setVisibility((LineNumber < GlobalVar.scaleVal(3)) ? View.GONE : View.VISIBLE);
        Log.i(TAG, "pos:" + (LineNumber + GlobalVar.scaleVal(3)) + " len:" + (mTextAgreement.getLineCount() * mTextAgreement.getLineHeight()));
        findViewById(R.id.shadow_down).setVisibility((LineNumber + mTextAgreement.getHeight() + GlobalVar.scaleVal(80) > mTextAgreement.getLineCount() * mTextAgreement.getLineHeight()) ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean explore = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // Pressing against the running direction stops scrolling; any other press
                    // starts this direction, and scrollText runs at once.
                    if (dx < 0) dx = 0;
                    else
                        dx = 1;
                    scrollText();
                    explore = true;
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (dx > 0) dx = 0;
                    else
                        dx = -1;
                    scrollText();
                    explore = true;
                    break;
            }
            Log.i(TAG, "key:" + event.getKeyCode() + " key:" + dx);
        }
        // Consumed D-pad presses skip the default dispatch, while other keys, such as Back, fall
        // through to it.
        return explore || super.dispatchKeyEvent(event);
    }

    @Override
    public void onResume() {
        super.onResume();
        findViewById(R.id.btnBack).requestFocus();
    }
}
