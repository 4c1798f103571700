/*
 * Shows the current time as formatted text and refreshes it from a background Timer. The timer
 * ticks after 1 s and then every 5 s, and each tick posts a message to mHandler, which runs
 * showDate on the handler's thread. showDate writes only when the formatted text changes, and it
 * mirrors the text into the activity's timerChannel view when that view exists. "previewTime"
 * events also refresh the text, but only while seeking. onDestroyView stops the timer and drops
 * queued messages, so no update reaches a destroyed view.
 */
package ag.a24h.frame;

import ag.a24h.R;
import ag.a24h.common.Base24hFragment;
import ag.a24h.tools.DataMain;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Fragment view text timer
 */

public class TimerView extends Base24hFragment {

    /**
     * Bound to the looper of the thread that constructs it. The timer thread posts here so that
     * views are touched on that thread, not the timer's.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            showDate();
        }
    };

    private TextView timerText;
    private Timer mTimer;
    /**
     * Holds the last text written; identical text is not written again.
     */
    private String LastStr ="";

    private void showDate() {
        try {
            String s = TimeFunc.dataShort().format(System.currentTimeMillis());
            if(!LastStr.equals(s) ) {
                timerText.setText(s);
                LastStr = s;
                if(getActivity() != null && getActivity().findViewById(R.id.timerChannel)!= null)
                    ((TextView) getActivity().findViewById(R.id.timerChannel)).setText(s);
            }
        } catch (IllegalArgumentException | OutOfMemoryError | ArrayIndexOutOfBoundsException e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onEvent( String name, long value, Intent data) {
        switch (name){
            case "previewTime":
                // The refresh happens only for a nonzero value while seek mode is not 0.
                if(value != 0 && DataMain.instance().getSeekMode() != 0 )
                    showDate();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate( R.layout.fragment_timer_view, container, false);

        timerText = (TextView)rootView.findViewById(R.id.timerView);
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    // msg.what is ignored by the handler; any message triggers showDate.
                    mHandler.obtainMessage(1).sendToTarget();
                }
                catch (OutOfMemoryError e)
                {
                    // On memory exhaustion, the current activity is asked to free memory and the
                    // tick is skipped.
                    if(WinTools.getActivity() != null )
                        WinTools.getActivity().freeMemory();
                }
            }
        }, 1000, 5000 );

        return rootView;
    }

    @Override
    public void onDestroyView() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        // Clears messages that were posted before the cancel but not yet handled.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

}
