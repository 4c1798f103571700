/*
 * Shows a still frame for the position the user is seeking to, fetched over HTTP from the stream's
 * image base URL, and hides it once playback has moved past that frame. A "seekChanged" event
 * stores the target in nLastUpdate and posts mSeekRunnable, which calls imageLoad. imageLoad keeps
 * at most one request in flight and queues only the newest later position in nextTime. Each
 * fetched frame's time is broadcast as "previewSeek", which this fragment keeps in
 * previewSeekStart and compares against "vodProgress" to decide when to hide. The "seek" and
 * "seekData" events set the flags that gate that hide.
 */
package ag.a24h.v4.vod;

import ag.a24h.R;
import ag.a24h.common.Base24hFragment;
import ag.common.tools.GlobalVar;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

public class VodPreviewFragment extends Base24hFragment {

    private static final String TAG = VodPreviewFragment.class.getSimpleName();
    private ImageView mImage;

    private final Handler mSeekHandler = new Handler();

    private long nLastUpdate = 0;
    /**
     * Reads nLastUpdate when it runs, not when it is posted, so every delayed run loads the latest
     * target rather than the one current at posting time.
     */
    private final Runnable mSeekRunnable = () -> imageLoad(nLastUpdate);


    private final AsyncHttpClient client = new AsyncHttpClient();

    private boolean isLoading = false;
    private long nextTime = 0L;

    /**
     * Set by "seek" and cleared when the preview hides after playback passes the previewed frame,
     * so that hide happens once per seek.
     */
    private boolean isSeeked = false;

    private long previewSeekStart = 0;
    /**
     * Last "seekFocus" value; a loaded frame makes the view visible only when this equals 1.
     */
    private long nSeekFocus = 00;
    private boolean bSeekPlayData = false;

    /**
     * In position mode nTime is a frame index into img_times, otherwise milliseconds. Zero is
     * treated as nothing to load, so the very start of the video never gets a preview.
     */
    private void imageLoad(long nTime) {/* Загрузка изображения*/
        if (nTime == 0 ) return;
        String sTime;
        // Without positions the milliseconds become whole seconds by rounding twice: 125400 gives
        // 1254 tenths, then 125, so the file requested is "125.jpg".
        if ( VodPlayerFragment.stream.withPosition() ) {
            // Indexes past the end of img_times are dropped without a request.
            if ( nTime >= VodPlayerFragment.stream.img_times.length ) return;
            // Позиция — индекс кадра, берём его метку времени из списка
            sTime = String.valueOf(VodPlayerFragment.stream.img_times[(int)nTime]);
        } else {
            // номер кадра по времени в секундах
            sTime = String.valueOf(
                    Math.round(Math.round(nTime / 100f) / 10f)
            );
        }


        // With no image base URL no frame can be fetched, so "previewSeek" 0 is broadcast; that
        // clears previewSeekStart here and makes the seek bar's playNew fall back to its own
        // progress.
        if ( VodPlayerFragment.stream.img == null || VodPlayerFragment.stream.img.isEmpty()) {
            action("previewSeek", 0);
            return;
        }
        final String sUrl = VodPlayerFragment.stream.img;
        // The request itself uses this URL; the sized variant built next appears only in log
        // lines.
        String sImgUrl = sUrl + sTime + ".jpg";
        final String sImgUrl2 = sImgUrl +
                "?w=" + GlobalVar.scaleVal(1280) +
                "&h=" + GlobalVar.scaleVal(720);

        Log.i(TAG, sTime + "   SeekImage:" + sImgUrl2);
        // While a request is pending only the newest position is kept and earlier ones are
        // dropped, so rapid seeking costs one request per completion rather than one per event.
        if ( isLoading ) {
            // Если запрос в работе обновляем позицию последнего запроса
            nextTime = nTime;
            return;
        }//if
        // флаг загрузки
        isLoading = true;
        // Clearing the queue before starting means a completion handler reloads only positions
        // that arrived during this request.
        nextTime = 0;

        Log.i(TAG, "Preview url:" + sImgUrl2);
        try {
            client.get(getContext(), sImgUrl,
                    null, "image/jpeg", new AsyncHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            try {
                                if (nSeekFocus == 1) mMainView.setVisibility(View.VISIBLE);
                                Bitmap bmp = BitmapFactory.decodeByteArray(responseBody, 0, responseBody.length);
                                Log.i(TAG, "Preview image url: " + sImgUrl2 + " time:" + nTime );
                                mImage.setImageBitmap(bmp);
                                // Broadcasting the shown frame's time lets the seek bar restart
                                // playback on exactly the frame the user saw rather than at the
                                // raw bar position.
                                action("previewSeek", nTime);
                            } catch (OutOfMemoryError e) {
                                Log.i(TAG, "OutOfMemoryError");
                                // On low memory the retry after 50 ms uses nLastUpdate, the latest
                                // requested target, not this frame's time.
                                new android.os.Handler().postDelayed(() -> imageLoad(nLastUpdate),50);
                            }
                            // Cleared before the queued position is checked, so the call below
                            // starts a fresh request instead of being queued again.
                            isLoading = false;
                            if (nextTime != 0) imageLoad(nextTime);
                            Log.i(TAG, "Preview url:" + sImgUrl2 + " OK");
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            Log.i(TAG, "Preview: error " + statusCode);

                            Log.i(TAG, "SeekImage:null url:" + sImgUrl2);
                            isLoading = false;
                            // A newer queued position takes priority over error handling; the
                            // failed frame itself is not retried.
                            if ( nextTime != 0 )
                                imageLoad(nextTime);
                            else {
                                // 404 and 415 stop here. Any other status retries the newest
                                // position one second later.
                                switch (statusCode) {
                                    case 404:
                                        Log.i(TAG, "Preview url:" + sImgUrl2 + " error: " + statusCode);
                                        break;
                                    case 415:
                                        break;
                                    default:
                                        // Removing first keeps a single pending retry, and since
                                        // the runnable reads nLastUpdate the retry follows the
                                        // newest seek target.
                                        mSeekHandler.removeCallbacks(mSeekRunnable);
                                        mSeekHandler.postDelayed(mSeekRunnable, 1000);
                                }
                                Log.i(TAG, "Preview url:" + sImgUrl2 + " error: " + statusCode);
                            }
                        }

                    });
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            // Resetting the flag lets later positions still issue requests; nextTime is left as it
            // was.
            isLoading = false;
        }

    }


    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_v4_vod_preview, container, false);
        init();
        // One-second timeouts keep a stalled frame from blocking the queue for long, since nothing
        // else loads until the current request ends.
        client.setTimeout(1000);
        client.setConnectTimeout(1000);
        client.setResponseTimeout(1000);

        mImage = mMainView.findViewById(R.id.preview);

        return mMainView;
    }

    @Override
    public void onDestroyView() {
        // Drops a pending retry or reload so imageLoad cannot run against a destroyed view.
        mSeekHandler.removeCallbacks(mSeekRunnable);
        super.onDestroyView();
    }

    @Override
    protected void onEvent(String TypeEvent, long nGlobalID, Intent intent) {
        super.onEvent(TypeEvent, nGlobalID, intent);

        switch (TypeEvent) {
            case "vodVideo":
                hide();
                break;
            case "resize":/* изменение размеров окна просмотра */
                Log.i(TAG, "Resize:" + nGlobalID);
                // nGlobalID is the player's width-to-height ratio times 1000, and the margins
                // letterbox the 1280x720 image to it. Above 1600: 2000 gives a height of 640 and
                // (720-640)/2 = 40 top and bottom. Below: 1333 gives a width of 960 and
                // (1280-960)/2 = 160 left and right. Exactly 1600 gets no margins; each margin
                // passes through GlobalVar.scaleVal.
                FrameLayout.LayoutParams par = (FrameLayout.LayoutParams) mImage.getLayoutParams();
                    if (nGlobalID > 1600) {
                        Float fY = 1280F * 1000 / nGlobalID;
                        int nY = GlobalVar.scaleVal( (720 - Math.round(fY)) / 2);
                        par.setMargins(0, nY, 0, nY);
                    } else
                    if (nGlobalID < 1600) {
                        Float fX = 720F * nGlobalID / 1000;
                        int nX = GlobalVar.scaleVal((1280 - Math.round(fX)) / 2);
                        Log.i(TAG, "margin:" + nX);
                        par.setMargins(nX, 0, nX, 0);
                    } else
                        par.setMargins(0, 0, 0, 0);
                    break;
                case "hideSeek":
                case "hidePreview":
                    Log.i(TAG, "hidePreview");
                    hide();
                    break;
                case "showIdle":
                    break;
                case "seekFocus":
                    nSeekFocus = nGlobalID;
                    break;
                case "seek":
                    isSeeked = true;
                    bSeekPlayData = true;
                    break;
                case "seekData":
                    bSeekPlayData = false;
                    break;
                case "previewSeek":/* запоминаем позицию показанного кадра */
                    previewSeekStart = nGlobalID;
                    break;
                case "seekChanged":
                    if ( VodPlayerFragment.stream == null ) break;
                    // Не чаще чем по 1 секунде вызываем, затем запоминаем позицию
                    if (Math.round(nGlobalID / 1000) == nLastUpdate/1000 && !VodPlayerFragment.stream.withPosition())
                        break;
                    // Integer division floors, so 127500 / 10000 is 12 and nLastUpdate becomes
                    // 120000; frames are fetched on a 10-second grid. The skip above compares
                    // whole seconds with this floored value, so after 120000 a value of 120400 is
                    // skipped but 125000 passes and reposts the same 120000 frame.
                    if ( !VodPlayerFragment.stream.withPosition()) {
                        //  Запоминаем позицию перемотки время  с точностью 10сек (10 * 1000)
                           nLastUpdate = Math.round( nGlobalID / 10000 ) * 10000;
                    }
                    else nLastUpdate = nGlobalID;
                    // перезапускаем загрузку кадра
                    mSeekHandler.removeCallbacks(mSeekRunnable);
                    // A zero delay still defers the load to the handler queue, and removing the
                    // previous post first collapses a burst of seek events into one imageLoad.
                    mSeekHandler.postDelayed(mSeekRunnable, 00);
                    break;
                case "vodProgress":  // игрок перемотал далеко вперёд
                    // 1 условие видимость включена
                    // 2 видео началось с перемотки
                    // 3 случилась перемотка
                    // 4 текущая позиция продолжается выше предыдущей искомой позиции
                    if (mMainView.getVisibility() == View.VISIBLE //1
                            && !bSeekPlayData
                            && isSeeked //3
                            && nGlobalID > VodPlayerFragment.stream.getPosition(previewSeekStart) ) {//4
                            Log.i(TAG, "vod preview: 0 play:" + nGlobalID + "  diff:" + (previewSeekStart - nGlobalID));
                            isSeeked =false;
                            // The 200 ms delay leaves the frame up briefly after playback passes
                            // it; once posted, the hide runs whatever events follow.
                            new Handler().postDelayed( () -> hide(), 200);
                    }
                    break;
        }
    }

    private void hide() {
        Log.i(TAG, "hide");
        mMainView.setVisibility(View.GONE);
        // Clearing the drawable drops the decoded bitmap while hidden and keeps a stale frame from
        // showing when the view becomes visible again.
        mImage.setImageDrawable(null);
    }
}
