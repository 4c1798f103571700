/*
 * Shows agreement text downloaded over HTTP and lets the user accept it or leave. The URL comes
 * from the "url" extra, otherwise from Users.network.agreement, otherwise it is empty and nothing
 * is fetched. After a 5 s delay the text scrolls one unit every 50 ms through scrollText on
 * mScrollHandler, and D-pad up and down reverse or stop it. OK, or a failed download, finishes
 * with the login_next result code, while the back button and the Back key ask the app to confirm
 * exit.
 */
package ag.a24h.views;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.events.ActivityResult;
import ag.common.data.HTTPTransport;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;

public class AgreementActivity extends EventsActivity {
    private TextView mTextAgreement;

    /**
     * Current vertical offset passed to scrollTo; scrollText keeps it between 0 and its downward
     * limit.
     */
    private int LineNumber = 0;
    /**
     * Scroll direction: 1 down, -1 up, 0 stopped; it starts at 1 so the delayed first step scrolls
     * down.
     */
    private int dx = 1;
    private final Handler mScrollHandler = new Handler();
    private final Runnable mScrollRunnable = () -> scrollText();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);

        Metrics.page("agreement", String.valueOf(init_count++));

        // An explicit "url" extra takes precedence over the network's agreement URL.
        String url = getIntent().getStringExtra("url");
        Log.i(TAG,"url:" + url);
        if (url == null) {
            if (Users.network == null)
                url = "";
            else {
                url = Users.network.agreement;
            }
        }

        mTextAgreement = findViewById(R.id.agreements);

        String title = getIntent().getStringExtra("title");
        if (title != null) {
            TextView tv = findViewById(R.id.title);
            tv.setText(title);
        }

        // With an empty URL no request is made, and the view keeps whatever it already shows.
        if (!url.isEmpty()) {
            HTTPTransport http = new HTTPTransport();
            http.get(url, true, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String text) {
                    mTextAgreement.setText(text);
                }

                @Override
                public void onError(int error_code, Message message) {
                    // A failed download leaves the screen with the same result as pressing OK.
                    next();
                }
            });
        }

        findViewById(R.id.btnBack).setOnClickListener(v -> {
            GlobalVar.GlobalVars().app().exitConfirm();
        });
        findViewById(R.id.btnOk).setOnClickListener(v -> {
            next();
        });
        // First scroll step after 5000 ms; scrollText then reposts itself while dx is non-zero.
        mScrollHandler.postDelayed(mScrollRunnable, 5000);

    }

    private void next(){
        Metrics.event("next", 0L);
        Intent intent = new Intent();
        // The caller sees acceptance as the index of ActivityResult.login_next used as the result
        // code; the intent carries no extras.
        setResult(ActivityResult.login_next.index(), intent);
        finish();
    }

    /**
     * Moves the offset one step in the current direction. Downward scrolling stops at scaleVal(24)
     * times (line count + 40); e.g. if scaleVal(24) returns 24 and the text has 10 lines, the
     * limit is 24 × 50 = 1200. Upward scrolling stops on reaching 0.
     */
    private void scrollText() {
        if (dx > 0) {
            if (LineNumber < GlobalVar.scaleVal(24) * (mTextAgreement.getLineCount() + 40)) {
                ++LineNumber;
                mTextAgreement.scrollTo(0, LineNumber);
            }
            else dx = 0;
        }
        if (dx < 0) {
            --LineNumber;
            if (LineNumber < 0) LineNumber = 0;
            mTextAgreement.scrollTo(0, LineNumber);
            if (LineNumber == 0)
                dx = 0;
        }
        // Once dx is 0 nothing is reposted, so the loop ends until a D-pad press starts it again.
        if (dx != 0) {
            mScrollHandler.removeCallbacks(mScrollRunnable);
            mScrollHandler.postDelayed(mScrollRunnable, 50);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean explore = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // Pressing against the current direction stops scrolling. Any other press
                    // starts this direction. Each press also calls scrollText, which replaces any
                    // pending callback, so only one loop runs.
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
            // Back is checked on every key-down, apart from the D-pad switch, and is consumed
            // after asking the app to confirm exit.
            if (GlobalVar.isBack(event)) {
                GlobalVar.GlobalVars().app().exitConfirm();
                explore = true;
            }
        }
        // Only unhandled keys reach the default dispatch, so consumed D-pad presses do not move
        // focus between the buttons.
        return explore || super.dispatchKeyEvent(event);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focus returns to the back button every time the activity resumes.
        findViewById(R.id.btnBack).requestFocus();
    }

}
