/*
 * Shows a promotion passed as a Destination in the "promo" extra: a title and trimmed description
 * when its type is "text", or a clickable image loaded with Glide when it is "image"; other types
 * make neither visible. Without the extra the activity finishes at once. Nothing schedules a
 * scroll step at creation, so the description scrolls only after a D-pad press, one unit every 50
 * ms, with fideUp and fideDown toggled on each step. onDestroy removes any step still pending.
 */
package ag.a24h.views;

import ag.a24h.R;
import ag.a24h.api.models.system.Destination;
import ag.a24h.common.EventsActivity;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

public class PromoActivity extends EventsActivity {
    private static final String TAG = PromoActivity.class.getSimpleName();

    private TextView mTextAgreement;
    /**
     * Overlays shown while more of the description lies above or below the visible part.
     */
    private RelativeLayout fideUp, fideDown;

    private int LineNumber = 0;
    /**
     * Direction: 1 down, -1 up, 0 stopped; because it starts at 1, a first UP press only sets it
     * to 0.
     */
    private int dx = 1;

    private final Handler mScrollHandler = new Handler();
    private final Runnable mScrollRunnable = this::scrollText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promo);
        Metrics.page("promo", String.valueOf(init_count++));

        ImageButton imageButton = findViewById(R.id.imageMain);
        mTextAgreement = findViewById(R.id.description);
        fideUp = findViewById(R.id.fideUp);
        fideDown = findViewById(R.id.fideDown);

        Destination promo = (Destination) getIntent().getSerializableExtra("promo");
        // With no promotion there is nothing to show; the return stops onCreate before promo.type
        // is read.
        if (promo == null) {
            finish();
            return;
        }
        Log.i(TAG, "promotion.type: " + promo.type);
        // Any other type leaves both the text block and the image at their layout visibility.
        switch (promo.type) {
            case "text":
                findViewById(R.id.textMain).setVisibility(View.VISIBLE);
                TextView tv = findViewById(R.id.description);
                // The description is trimmed of leading and trailing whitespace before display.
                tv.setText(promo.description.trim());
                tv = findViewById(R.id.title);
                tv.setText(promo.title);
                break;
            case "image":
                imageButton.setVisibility(View.VISIBLE);
                // Clicking the image closes the activity.
                imageButton.setOnClickListener(v -> finish());
                // Glide loads src as a bitmap into the button, tying the request to the button's
                // context.
                Glide.with(imageButton.getContext())
                        .asBitmap().load(promo.src)
                        .into(imageButton);
                break;
        }
    }

    @Override
    public void call(String action, long id, JObject obj) {
        super.call(action, id, obj);
    }

    @Override
    public void onDestroy() {
        // Removes any pending scroll step so it cannot run after destruction.
        mScrollHandler.removeCallbacks(mScrollRunnable);
        super.onDestroy();
    }

    private void scrollText() {
        if (dx > 0) {
            // The downward limit is line count × 24; e.g. 10 lines stop at offset 240.
            if (LineNumber < mTextAgreement.getLineCount() * 24) {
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
        // The queued step is cleared before deciding whether to post another, so at most one is
        // pending.
        mScrollHandler.removeCallbacks(mScrollRunnable);
        if (dx != 0) {
            mScrollHandler.postDelayed(mScrollRunnable, 50);
        }
        // fideUp shows once the offset reaches scaleVal(50); fideDown hides when less than
        // scaleVal(50) remains before the line count × 24 limit.
        fideUp.setVisibility((LineNumber < GlobalVar.scaleVal(50)) ? View.GONE : View.VISIBLE);
        fideDown.setVisibility((mTextAgreement.getLineCount() * 24 - LineNumber < GlobalVar.scaleVal(50)) ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean explore = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // Pressing against the running direction stops scrolling; otherwise this
                    // direction starts, and scrollText runs at once.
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
        }
        // Consumed D-pad presses skip the default dispatch; every other key falls through to it.
        return explore || super.dispatchKeyEvent(event);
    }

}
