/*
 * Displays a plain text document fetched from a URL and scrolls it automatically. The URL comes
 * from the "url" argument when arguments exist, else from the url field that a subclass sets
 * before calling onCreateView; an empty URL loads nothing. Five seconds after the view is created,
 * scrollText moves the text one pixel per 50 ms tick, and D-pad up and down keys stop or reverse
 * that motion. The OK button logs a metrics event and closes the activity.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.common.Base24hFragment;
import ag.common.data.HTTPTransport;
import ag.common.data.ResponseObject;
import ag.counters.Metrics;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

public class SettingsTextViewFragment extends Base24hFragment {
    private final static String TAG = SettingsTextViewFragment.class.getSimpleName();
    private ScrollView scrollContainer;
    private TextView mTextAgreement;
    /**
     * Current vertical offset in pixels that scrollText writes to the ScrollView; it never goes
     * below 0.
     */
    private int        LineNumber = 0;
    /**
     * Package-visible so subclasses can preset it; when arguments exist, their "url" entry
     * replaces it even if that entry is missing.
     */
    String              url = null;

    public SettingsTextViewFragment() {

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mMainView = inflater.inflate(R.layout.fragment_settings_text_view, container, false);
        init();

        scrollContainer = mMainView.findViewById(R.id.scrollContainer);

        if(getArguments() != null) {
            url = getArguments().getString("url");
        }

        // Null becomes empty so the load check below skips the request.
        if(url == null || url.isEmpty()) {
            url = "";
            Users.Network network = (Users.network == null) ? null : Users.network;
        }
        Log.i(TAG, "url:" + url);



        mTextAgreement = mMainView.findViewById(R.id.agreements);
        if(url != null && !url.isEmpty())
            new HTTPTransport().get(url, true, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String data) {
                    data = data.trim();
                    mTextAgreement.setText(data);
                }

                @Override
                public void onError(int error, Message message) {
                    // The error text is shown only when the whole message chain is present;
                    // otherwise the view keeps its inflated content.
                    if(message != null && message.error != null && message.error.message != null)
                        mTextAgreement.setText(message.error.message);
                }
            });

        // Start auto-scrolling the text after a delay
        mHandler.postDelayed(scrollRunnable, 5000);
        mMainView.findViewById(R.id.settings_ok).setOnClickListener(v -> {
            Metrics.event("click_exit;", 0L);
            if (getActivity() != null)
                getActivity().finish();
        });
        mMainView.findViewById(R.id.settings_ok).requestFocus();
        return mMainView;
    }


    /**
     * Scroll direction: 1 down, -1 up, 0 stopped; scrollText reschedules itself only while it is
     * non-zero.
     */
    private int dx = 1;

    private final Handler mHandler = new Handler();
    private final Runnable scrollRunnable = this::scrollText;

    private void scrollText() {
        // Removing any pending tick first keeps a single chain running when key presses call
        // scrollText directly, so repeated presses don't multiply the speed.
        mHandler.removeCallbacks(scrollRunnable);
        if (dx > 0) {
            // Each tick moves one pixel, about 20 px per second, until the end of the text
            // is reached.
            if (scrollContainer.canScrollVertically(1)) {
                scrollContainer.scrollTo(0, ++LineNumber);
            }  else {
                dx = 0;
            }
        }
        // Upward scrolling clamps at 0 and stops there; from offset 1, one tick reaches 0 and sets
        // dx to 0.
        if(dx < 0) {
            LineNumber--;
            if (LineNumber < 0) {
                LineNumber = 0;
            }
            scrollContainer.scrollTo(0,LineNumber);
            if (LineNumber == 0) {
                dx = 0;
            }
        }
        if (dx != 0)
            mHandler.postDelayed(scrollRunnable, 50);
    }

    @Override
    public void onDestroyView() {
        // Cancels the pending tick so it cannot scroll a container whose view has been destroyed.
        mHandler.removeCallbacks(scrollRunnable);
        super.onDestroyView();
    }

    /**
     * Pressing up while the text moves down only stops it, and a second press starts upward
     * scrolling; down works the same way in reverse. Handled keys return true, and all others
     * return the parent dispatchKeyEvent result.
     */
    public boolean dispatchKeyEvent(KeyEvent event){

        int keyCode, action;
        boolean consumed = false;
        action = event.getAction();

        if (action == KeyEvent.ACTION_DOWN) {
            keyCode = event.getKeyCode();

            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (dx > 0)
                        dx = 0;
                    else
                        dx = -1;

                    scrollText();
                    consumed = true;
                    break;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (dx < 0) {
                        dx = 0;
                    } else {
                        dx = 1;
                    }
                    scrollText();
                    consumed = true;
                    break;
            }
        }
        if (!consumed && !super.dispatchKeyEvent(event)) {
            return false;
        }
        return true;
    }
}
