/*
 * Shows playback progress as a bar plus elapsed and duration labels. "duration" sets the bar
 * maximum and the duration label, "vodProgress" moves the bar and stores nProgress, and
 * "seekChanged" stores the seek target in nSeekPosition. showSeek reads the seek mode held in
 * DataMain to choose which stored position the elapsed label shows: the target while seeking,
 * playback otherwise.
 */
package ag.a24h.v4.vod;

import ag.a24h.R;
import ag.a24h.common.Base24hFragment;
import ag.a24h.tools.DataMain;
import ag.common.tools.TimeFunc;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Date;
import java.util.TimeZone;

public class VodProgressFragment extends  Base24hFragment {

    private static final String TAG = VodProgressFragment.class.getSimpleName();

    private ProgressBar mProgress;
    private TextView mStart;
    private TextView mDuration;

    /**
     * Held in milliseconds after conversion, even when the stream addresses frames by index.
     */
    private long nSeekPosition = 0;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_v4_vod_progress, container, false);
        init();
        mProgress = mMainView.findViewById(R.id.progress);
        mStart = mMainView.findViewById(R.id.start);
        mDuration = mMainView.findViewById(R.id.duration);
        return mMainView;
    }

    @Override
    protected void onEvent(String TypeEvent, long nGlobalID, Intent intent) {
        super.onEvent(TypeEvent, nGlobalID, intent);
        switch (TypeEvent) {
            case "vodProgress":
                mProgress.setProgress( (int) nGlobalID );
                nProgress = nGlobalID;
                showSeek();
                break;
            case "duration":
                Log.i(TAG,"duration:" + nGlobalID);
                mProgress.setMax( (int) nGlobalID);
                // Subtracting the default zone's raw offset cancels the shift a local-time
                // formatter adds, so a duration in milliseconds prints as elapsed time.
                mDuration.setText(
                        TimeFunc.timeShort3().format(
                                nGlobalID - TimeZone.getDefault().getRawOffset()) );
                break;
            case "seekChanged":
                nSeekPosition = nGlobalID;

                // With frame positions the event carries an index; it is clamped to the last frame
                // and turned into milliseconds, e.g. an img_times entry "30.5" gives 30500.
                if (VodPlayerFragment.stream != null && VodPlayerFragment.stream.withPosition()  ) {
                    if (nSeekPosition >= VodPlayerFragment.stream.img_times.length) nSeekPosition = VodPlayerFragment.stream.img_times.length - 1;
                    nSeekPosition = Math.round(
                            Double.parseDouble(
                                    VodPlayerFragment.stream.img_times[
                                            (int) nSeekPosition ]) * 1000);
                }
                showSeek();
                break;
        }
    }

    private long nProgress = 0;
    private void showSeek() {


        // A non-zero mode means the user is scrubbing, so the label follows the target instead of
        // playback.
        if ( DataMain.instance().getSeekMode() != 0 ) {
            mStart.setText(
                    TimeFunc.timeShort3().format(
                            new Date(nSeekPosition - TimeZone.getDefault().getRawOffset())));
        }
        else {
            mStart.setText(
                    TimeFunc.timeShort3().format(
                            new Date(nProgress - TimeZone.getDefault().getRawOffset())));
        }
    }
}
