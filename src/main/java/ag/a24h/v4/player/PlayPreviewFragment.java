/*
 * Shows JPEG preview frames of the current stream while the user seeks. A "seekChanged" time in
 * seconds is posted to imageLoad, which fetches Stream.current.img plus the seconds plus ".jpg".
 * imageLoad keeps at most one request running and remembers the newest time asked for meanwhile.
 * Each finished or failed request raises "previewTime" and then starts the remembered time, if
 * any. onEvent also sizes the image from the channel aspect ratio and the display_format
 * preference, and hides the view when seeking ends or playback moves past the shown frame.
 */
package ag.a24h.v4.player;

import ag.a24h.R;
import ag.a24h.api.models.Channel;
import ag.a24h.common.Base24hFragment;
import ag.a24h.tools.DataMain;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;

import cz.msebera.android.httpclient.Header;

public class PlayPreviewFragment extends Base24hFragment {

    /**
     * Handler created with no looper argument, so it uses the looper of the thread that creates
     * the fragment.
     */
    private final Handler mSeekHandler = new Handler();
    private static final String TAG = PlayPreviewFragment.class.getSimpleName();

    /**
     * Latest seek time in seconds from "seekChanged"; mSeekRunnable loads whatever value it holds
     * when it runs.
     */
    private long nLastUpdate = 0;
    private ImageView mImage;
    private final AsyncHttpClient client = new AsyncHttpClient();
    private RequestHandle requestHandle;
    /**
     * True while a request is outstanding. Several events clear it so that the next imageLoad
     * starts at once.
     */
    private boolean isLoad = false;
    /**
     * Time waiting for the running request to end; 0 means nothing is waiting.
     */
    private long nextTime = 0;
    /**
     * Seconds of the last frame whose request finished, whether it succeeded or failed; "progress"
     * compares playback against it.
     */
    private long nShowTime = 0;

    private final Runnable mSeekRunnable = () -> imageLoad(nLastUpdate);
    /**
     * Milliseconds at which the current request started, used for the 500 ms rule in imageLoad.
     */
    private long startTime = 0;

    @Override
    public void onResume() {
        super.onResume();

        if (ag.a24h.api.models.Channel.Stream.current != null) {
            // Requests the frame from 30 seconds before now, in epoch seconds, after raising
            // "pause".
            long l = System.currentTimeMillis() / 1000 - 30;
            action("pause", 0L);
            imageLoad(l);
        }
    }

    private void imageLoad(long nTm) {
        if (nTm == 0) return;
        if (ag.a24h.api.models.Channel.Stream.current == null) return;
        if (ag.a24h.api.models.Channel.Stream.current.img == null) return;

        Log.i(TAG, "Preview url: nTime" + nTm + " view:" + TimeFunc.timeShort().format(nTm * 1000));
        if (isLoad) {
            // a recent request is still running: remember the newest time and load it afterwards
            if (System.currentTimeMillis() - startTime < 500) {
                nextTime = nTm;
                return;
            }
            Log.i(TAG, "previewTime: skip");
            // A request older than 500 ms is cancelled and replaced, for example one started 700
            // ms ago. One started 300 ms ago is kept, and the new time waits in nextTime.
            requestHandle.cancel(true);
        }
        // This request now carries the newest time, so any waiting time is dropped.
        nextTime = 0;
        isLoad = true;

        // The time in seconds becomes the file name, for example nTm 1234 requests img +
        // "1234.jpg".
        String sImgUrl = ag.a24h.api.models.Channel.Stream.current.img + nTm + ".jpg";
        Log.i(TAG, "Preview url:" + sImgUrl);

        Log.i(TAG, "showImage:" + TimeFunc.fullDate().format(nTm * 1000) + ".jpg");
        Log.i(TAG, "previewTime: start");

        // These timeouts of 1001 ms replace the 1000 ms set in onCreateView.
        client.setTimeout(1001);
        client.setResponseTimeout(1001);
        startTime = System.currentTimeMillis();
        requestHandle = client.get(getContext(), sImgUrl, null, "image/jpeg", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.i(TAG, "showImage: ok" + nTm + ".jpg");
                try {
                    Log.i(TAG, "Preview url: seekChanged:" + nTm + " view:" + TimeFunc.timeShort().format(nTm * 1000));
                    // decodeByteArray returns null for bytes it cannot decode, and passing null to
                    // setImageBitmap clears the image.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(responseBody, 0, responseBody.length);
                    mImage.setImageBitmap(bitmap);
                } catch (OutOfMemoryError e) {
                    Log.i(TAG, "Preview url: error" + sImgUrl + " " + e.getMessage());
                }
                nShowTime = nTm;
                action("previewTime", nTm);
                Log.i(TAG, "previewTime:" + nTm + " OK");
                // isLoad is cleared before the waiting time is loaded, so that call starts a
                // request rather than queuing again.
                isLoad = false;
                Log.i(TAG, "Preview url:" + sImgUrl + " OK");

                if (nextTime != 0)
                    imageLoad(nextTime);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A failure also raises "previewTime" and moves on to the waiting time, so seeking
                // does not stall on a missing frame.
                nShowTime = nTm;
                isLoad = false;
                Log.i(TAG, "showImage: err " + nTm + ".jpg");
                action("previewTime", nTm);
                long errorTime = System.currentTimeMillis() - startTime;
                Log.i(TAG, "previewTime:" + nTm + " error: " + statusCode + " url: " + sImgUrl + " errorTime: " + errorTime);
                Log.i(TAG, "Preview url:" + sImgUrl + " error: " + statusCode);
                if (nextTime != 0)
                    imageLoad(nextTime);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_play_preview, container, false);
        init();

        mImage = (ImageView) mMainView.findViewById(R.id.preview);
        client.setTimeout(1000);
        client.setUserAgent("24h");
        return mMainView;
    }

    @Override
    protected void onEvent(String event, long value, Intent data) {
        super.onEvent(event, value, data);
        switch (event) {
            case "seekFocus":
                // Only a non-zero value shows the view; 0 leaves the visibility as it is.
                if (value != 0) {
                    mMainView.setVisibility(View.VISIBLE);
                }
                break;
            case "channel":
                Channel tmp = DataMain.instance().get((int) value);
                if (tmp == null) break;
                // With display_format 1, 16:9 channels are stretched with FIT_XY and other ratios
                // use FIT_CENTER. A null ratio and all other formats use FIT_XY.
                int nScale = GlobalVar.GlobalVars().getPrefInt("display_format");
                if (nScale == 1) {
                    if (tmp.ar != null) {
                        if (tmp.ar.equals("16:9")) {
                            mImage.setScaleType(ImageView.ScaleType.FIT_XY);
                        } else {
                            mImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        }
                    } else {
                        mImage.setScaleType(ImageView.ScaleType.FIT_XY);
                    }
                } else {
                    mImage.setScaleType(ImageView.ScaleType.FIT_XY);
                }

                mImage.setPadding(0, 0, 0, 0);
                // 4:3 channels are 980 scaled units wide under formats 1 and 4. Under other
                // formats they are 1280 wide, and format 2 adds a negative vertical padding of
                // 110. Any other or null ratio gives 1280, and the height is always 720.
                if (tmp.ar != null)
                    if (tmp.ar.equals("4:3")) {
                        if (nScale == 1 || nScale == 4) {
                            mImage.getLayoutParams().width = GlobalVar.scaleVal(980);
                        } else {
                            mImage.getLayoutParams().width = GlobalVar.scaleVal(1280);
                            if (nScale == 2)
                                mImage.setPadding(0, -GlobalVar.scaleVal(110), 0, -GlobalVar.scaleVal(110));
                        }
                    } else {
                        mImage.getLayoutParams().width = GlobalVar.scaleVal(1280);
                    }
                else
                    mImage.getLayoutParams().width = GlobalVar.scaleVal(1280);
                mImage.getLayoutParams().height = GlobalVar.scaleVal(720);
                break;
            case "hidePreview":
            case "endSeek":
                // isLoad is cleared but the running request is not cancelled, so the next seek can
                // start a fresh request at once.
                mMainView.setVisibility(View.GONE);
                mImage.setImageDrawable(null);
                isLoad = false;
                break;
            case "progress":
                if (mMainView.getVisibility() == View.VISIBLE) {
                    if (DataMain.instance().getSeekMode() == 0) {
                        isLoad = false;
                        isLoad = false;
                        // value is in milliseconds and nShowTime in seconds. For example,
                        // nShowTime 100 and value 100600 differ by 600, which is more than 500, so
                        // the preview hides and its image is cleared 100 ms later.
                        if (value - nShowTime * 1000 > 500) {
                            mMainView.setVisibility(View.GONE);
                            new Handler().postDelayed(() -> mImage.setImageDrawable(null), 100);
                        }
                    }
                }
                break;
            case "seekChanged":
                nLastUpdate = value;
                Log.i(TAG, "Preview url: seekChanged: " + value + " value: " + TimeFunc.timeShort().format(value * 1000));
                // Removing then posting means several seekChanged events that arrive before the
                // runnable runs produce one load of the latest nLastUpdate.
                mSeekHandler.removeCallbacks(mSeekRunnable);
                mSeekHandler.postDelayed(mSeekRunnable, 0);
                break;
            case "playUrl":
                isLoad = false;
                break;

            case "guideUpdate":
                break;

            case "hideViewControls":
                mMainView.setVisibility(View.GONE);
                mImage.setImageDrawable(null);
                isLoad = false;
                break;
        }
    }

}
