/*
 * Fades a pause icon in or out as playState events arrive. "progress" and "loadTime" events keep
 * currentTime and loadTime up to date. On pause, it raises "startTime" with the current position
 * rounded down to a ten-second step. Menu, archive and search events hide the preview image view.
 */
package ag.a24h.v4.player;

import ag.a24h.R;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.PlayState;
import ag.a24h.tools.DataMain;
import ag.common.tools.TimeFunc;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class PauseFragment extends Base24hFragment {

    private static final String TAG = PauseFragment.class.getSimpleName();
    private ImageView pauseView;
    private long nLast = 0;
    private ImageView mImage;
    private long currentTime;
    private long loadTime;
    /**
     * Counts repeated imageLoad calls for the same time; it is reset when the time changes.
     */
    private long n = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            mMainView = inflater.inflate(R.layout.fragment_pause, container, false);
            init();

            pauseView = (ImageView) mMainView.findViewById(R.id.pauseView);
            mImage = (ImageView) mMainView.findViewById(R.id.PreView);
            // The pause icon starts faded out.
            pauseView.animate().alpha(0).setDuration(500);
        } catch (RuntimeException |
                OutOfMemoryError e) {
            // If inflating or binding fails, the activity is finished and mMainView is returned as
            // it stands, possibly null.
            if (getActivity() != null) getActivity().finish();
        }
        return mMainView;
    }


    private void playState(long value) {
        try {
            PlayState state = PlayState.fromString(value);
            if (state == PlayState.PAUSED) {
                // A pause within one second of the last loadTime event is ignored and leaves the
                // icon as it is.
                if (System.currentTimeMillis() - loadTime < 1000) {
                    Log.i(TAG, "seek hide:");
                    return;
                }
                // Integer division drops the remainder, for example currentTime 123456 gives 12,
                // then 120, and "startTime" receives 120000.
                long time = currentTime / 10000; // сколько десятков секунд
                time = time * 10; // вернуть секунды в рамках десятка
                Log.i(TAG, "time:" + TimeFunc.dateFormat().format(time * 1000) + " tm:" + time);
                action("startTime", time * 1000);

                imageLoad(time);
                pauseView.animate().alpha(1).setDuration(500);
            } else {
                pauseView.animate().alpha(0).setDuration(500);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onEvent(String event, long value, Intent data) {
        switch (event) {
            case "playState":
                playState(value);
                break;
            case "progress":
                currentTime = value;
                break;
            case "showMenu":
            case "showArchive":
            case "showSearch":
                mImage.setVisibility(View.GONE);
                break;
            case "loadTime":
                loadTime = value;
                break;
            case "channel":
                // A non-zero "value" extra in the intent takes priority over the event value as
                // the channel id.
                long c_id = data.getLongExtra("value", 0) == 0 ? value : data.getLongExtra("value", 0);
                DataMain.instance().get((int) c_id);
                break;
            case "guideUpdate":
                break;
        }
    }

    /**
     * Zero times are ignored. A new time resets n to 0, and the same time repeated adds 1.
     */
    private void imageLoad(long nTm) {
        if (nTm == 0) return;
        {
            if (nLast != nTm) {
                nLast = nTm;
                n = 0;
            } else
                n += 1;
        }
    }
}
