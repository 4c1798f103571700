/*
 * Drives the focusable seek bar that lets the user scrub through a video and restart playback from
 * a new point. User moves set the DataMain seek mode to -2 and are broadcast as "seekChanged" for
 * the preview and progress fragments, while "vodProgress" moves the bar only in mode 0. A
 * "previewSeek" event records the frame the preview showed, and playNew starts playback there
 * through a "seek" event, falling back to the bar position. Back cancels seeking, enter confirms
 * it or toggles play, and down broadcasts "needSelectList".
 */
package ag.a24h.v4.vod;

import ag.a24h.R;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.PlayState;
import ag.a24h.tools.DataMain;
import ag.common.widget.TextSeekBar;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

/**
 * Контроль прогресса
 */
public class VodSeekBarFragment extends Base24hFragment {

   private static final String TAG = VodSeekBarFragment.class.getSimpleName();

    private TextSeekBar mSeekBar;
    /**
     * Set when a seek is issued and cleared once the player reports PLAYING.
     */
    private boolean bSeek = false;
    /**
     * Id carried by the last "vodVideo" event; zero makes the down key do nothing.
     */
    private long nVodVideo = 0L;
    /**
     * False between "hideSeek" and "showSeekLine"; while false dispatchKeyEvent handles no keys.
     */
    private boolean bShow = true;
    private long storePosition = 0L;
    /**
     * Position of the last frame the preview showed, reset to 0 each time the view is created; 0
     * means there is no preview frame.
     */
    private long nPreviewSeek;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        nPreviewSeek = 0;
        mMainView = inflater.inflate(R.layout.fragment_v4_vod_seek_bar, container, false);
        mSeekBar = mMainView.findViewById(R.id.vodSeekBar);
        init();
        mSeekBar.requestFocus();
        return mMainView;
    }

    @Override
    protected void init() {
        super.init();
        // The thumb stays invisible until the bar has focus, and a key press moves one unit until
        // "duration" sets the real step.
        mSeekBar.getSeekBarThumb().setAlpha(0);
        mSeekBar.setKeyProgressIncrement(1);
        mSeekBar.setOnFocusChangeListener( (view, b) -> {
            mSeekBar.getSeekBarThumb().setAlpha(b ? 255 : 0);

            if (b) {
                action("focusSeek", 0);
            } else {
                // Потеря фокуса, сбрасываем в позицию предпросмотра
                updateProgress();
                // возвращаемся в обычный режим
            }

            // updateProgress ran before this reset, so on focus loss the bar snaps back to
            // playback only if the mode was already 0; an unfinished scrub is simply dropped to
            // mode 0.
            if (!b) {
                DataMain.instance().setSeekMode(0);
            }

        });

        mSeekBar.setOnKeyListener( (view, i, keyEvent) -> {
            switch (i) {
                // Consuming the key at either end keeps the press from moving focus off the bar;
                // seekPosition then applies nPosition if it changed.
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // На самом левом- выходим
                    if (mSeekBar.getProgress() == 0) {
                        // уходим стрелкой влево, сбрасываем скроллинг,  запускаем видео
                        seekPosition();
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // На самом правом Выходим
                    if (mSeekBar.getMax() == mSeekBar.getProgress()) {
                        // уходим стрелкой вправо, сбрасываем скроллинг,  запускаем видео
                        Log.i(TAG, "SEEK RIGHT");
                        seekPosition();
                        return true;
                    }
                    break;
            }
            return false;
        });

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic changes come from seekPosition's own setProgress; nLastSeekPosition
                // already equals nPosition by then, so the nested call returns at once and the two
                // cannot loop.
                if (fromUser) {
                    seekChange(progress);
                } else {
                    seekPosition();
                }
            }

            @Override
            public void onStartTrackingTouch( SeekBar seekBar) {
                // -2 marks a touch drag so playback updates stop moving the bar under the finger.
                DataMain.instance().setSeekMode(-2);
            }

            @Override
            public void onStopTrackingTouch( SeekBar seekBar) {
                DataMain.instance().setSeekMode(0);
                Log.i(TAG, "onStopTrackingTouch:");
                playNew();
            }

        });
        mSeekBar.setOnClickListener(view -> {
            // A click only confirms a seek in progress; in normal mode it does nothing.
            if (DataMain.instance().getSeekMode() == 0) return;
            playNew();
        });
    }

    private void playNew() {/* запуск видео по новой */
        // Integer division floors before Math.round sees the value: progress 12345 gives 12300.
        long nSeek = Math.round( mSeekBar.getProgress()/100 ) * 100;
        // A preview frame takes priority so playback starts on the frame the user saw; with
        // positions its index is turned into milliseconds through img_times, e.g. "30.5" becomes
        // 30500.
        if (nPreviewSeek > 0 ) {
            if ( VodPlayerFragment.stream.withPosition()) {
                nSeek = Math.round(Double.parseDouble(VodPlayerFragment.stream.img_times[(int) nPreviewSeek]) * 1000);
            } else
                nSeek =  nPreviewSeek;
        }
        Log.i(TAG, "SeekImage:Play:" + nPreviewSeek);
        action("seek" ,nSeek);
        bSeek = true;
        // Returning to mode 0 lets the following "vodProgress" events move the bar again.
        DataMain.instance().setSeekMode(0);
    }

    private void seekChange(int progress) {/* пользовательские события скроллинга   */
        // Setting the mode first makes seekPosition broadcast the target instead of moving the
        // bar.
        DataMain.instance().setSeekMode(-2);
        nPosition = progress;
        seekPosition();
    }

    private boolean isNative() {
        return false;
    }


    @Override
    protected void onEvent(String TypeEvent, long nGlobalID, Intent intent) {
        super.onEvent(TypeEvent, nGlobalID, intent);
        switch (TypeEvent) {
            case "vodVideo":
                nVodVideo = nGlobalID;
                break;
            case "focusPlayerControls":
            case "showPlayerControls":
                mSeekBar.requestFocus();
                break;
            case "previewSeek":
                nPreviewSeek = nGlobalID;
                break;
            case "seekFocus":
                Log.i(TAG, "storePosition: lastFocus: " + nGlobalID);
                break;
            case "seekChanged":
                if ( VodPlayerFragment.stream == null ) return;
                if ( isNative())  {
                    Log.i(TAG, "previewSeek:" + nGlobalID);
                    action("previewTempSeek", nGlobalID);
                }
                break;
            case "hideSeek":
                // Hiding mid-seek cancels the seek and hides the preview; in normal mode it only
                // switches key handling off.
                if ( DataMain.instance().getSeekMode() != 0) restoreState();
                bShow = false;
                break;
            case "showSeekLine":
                bShow = true;
                break;
            case "duration":
                if ( nGlobalID == 0) break;
                Log.i(TAG,"duration:" + nGlobalID);
                // With frame positions the bar counts frames, one per key press; otherwise it
                // counts milliseconds.
                if ( VodPlayerFragment.stream != null && VodPlayerFragment.stream.withPosition()) {
                    mSeekBar.setMax(VodPlayerFragment.stream.img_times.length);
                    mSeekBar.setKeyProgressIncrement(1);
                }
                else {
                    mSeekBar.setMax((int) nGlobalID);
                    mSeekBar.setKeyProgressIncrement(10000); // по десять секунд
                }
                break;
            case "vodProgress":
                storePosition = nGlobalID;
                if ( VodPlayerFragment.stream.withPosition() ) {
                    // nPosition becomes the first frame whose time (seconds times 1000) is past
                    // playback. For example, times 0, 10, 20 at 15000 ms give 2. Past the last
                    // frame it stays at the frame count, the end of the bar.
                    nPosition = VodPlayerFragment.stream.img_times.length;
                    int i = 0;
                    for ( String s : VodPlayerFragment.stream.img_times) {
                        if ( Double.parseDouble(s) * 1000 > nGlobalID ) {
                            nPosition = i;
                            break;
                        }
                        i++;
                    }

                }
                else nPosition = (int) nGlobalID;
                // Moves the bar only in normal mode, so during a scrub the user's target wins;
                // storePosition keeps the raw playback time.
                updateProgress();
                break;
            case "playState":
                if (bSeek && PlayState.fromString( nGlobalID ) == PlayState.PLAYING)
                    bSeek = false;
                break;

        }
    }

    private void updateProgress() {
        if ( DataMain.instance().getSeekMode() == 0)
            seekPosition();
    }

    private long nLastSeekPosition;
    private long nPosition;
    private void seekPosition() {
        // nLastSeekPosition is shared by both branches, so a value already broadcast during a
        // scrub will not later move the bar, and the reverse, until nPosition changes.
        if (nLastSeekPosition == nPosition) {
            return;
        }
        nLastSeekPosition = nPosition;
        if ( DataMain.instance().getSeekMode() != 0)
            action("seekChanged", nPosition);
        else {
            mSeekBar.setProgress((int) nPosition);
        }
    }

    private void restoreState() {/* сброс состояния перемотки */
        action("hidePreview", 0);

        if ( isNative() ) action("continuePlaySeek", storePosition);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are handled; key-up events always pass through.
        if (event.getAction() != KeyEvent.ACTION_DOWN)
            return false;
        if ( !bShow ) return false;

        if (mSeekBar.isFocused()) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_ESCAPE:
                case KeyEvent.KEYCODE_BACK:
                    // Back first ends a seek in progress; only a back in normal mode broadcasts
                    // "hideSeek".
                    if (DataMain.instance().getSeekMode() != 0) {
                        DataMain.instance().setSeekMode( 0 );
                        restoreState();
                    } else action("hideSeek", 0);
                    return true;
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    Log.i(TAG, "VodPlayerEXOFragment:" + DataMain.instance().getSeekMode());
                    // Outside seek mode enter toggles playback; inside it the target is confirmed
                    // through playNew.
                    if (DataMain.instance().getSeekMode() == 0) {
                        action("togglePlay", 0);
                        return true;
                    }
                    if (isNative()) action("continuePlaySeek", nPosition);
                    else playNew();
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // The down key is consumed even when nothing is sent, so it never moves focus
                    // off the bar.
                    if ( nVodVideo == 0) return true;
                    action("needSelectList", 0);
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    @Override
    public boolean focus() {
        return mSeekBar.requestFocus();
    }
}
