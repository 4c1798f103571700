/*
 * Turns the player's seek button into a remote-controlled time cursor. While the controls are
 * visible, left and right keys move nProgressTime in steps that grow the longer one key is
 * repeated, and each move is broadcast as "seekChanged" and "showGuide" in seconds. The first move
 * snaps to a 10 s boundary and switches DataMain's seek mode from 0 to -2. A click then either
 * toggles play in mode 0 or restarts playback at the time last reported by "previewTime". Focus on
 * the button, Back and a playback restart return seek mode to 0, after which "progress" events
 * again drive nProgressTime.
 */
package ag.a24h.v4.player;

import ag.a24h.R;
import ag.a24h.api.models.Channel;
import ag.a24h.common.Base24hFragment;
import ag.a24h.tools.DataMain;
import ag.common.tools.TimeFunc;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

public class SeekBarFragment2 extends Base24hFragment {

    private static final String TAG = SeekBarFragment2.class.getSimpleName();
    private Channel mChannel;
    private Button mSeekBar;
    /**
     * Seek cursor in milliseconds; it follows "progress" in seek mode 0 and is moved by keys
     * otherwise.
     */
    private long nProgressTime = 0;
    /**
     * Whether the player controls are showing, from "seek_bar_state"; keys and clicks are ignored
     * while it is false.
     */
    private boolean contortsIsVisible = false;
    /**
     * Start time in seconds for playNew, taken from "previewTime".
     */
    private long nPlayTime = 0;
    /**
     * Milliseconds when the controls last changed visibility; clicks within the next 500 ms are
     * dropped.
     */
    private long visibleTime = 0;
    /**
     * Current seek step in seconds, set by initDx.
     */
    private int dx = 10;
    /**
     * Key-repeat state for initDx: the last key code, the start of the current run of presses and
     * the time of the last press, the last two in milliseconds.
     */
    private int lastKey = 0;
    private long intLastTime = 0;
    private long lastTimeClick = 0;
    /**
     * Time of the last no-archive toast, which limits it to one per 5 s.
     */
    private long showErrors = 0;


    public SeekBarFragment2() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_v4_seek_bar, container, false);
        mSeekBar = mMainView.findViewById(R.id.seekBar);
        // A long press is consumed and broadcast as "seek_bar_long".
        mSeekBar.setOnLongClickListener(view -> {
            Log.i(TAG, "onLongClick");
            action("seek_bar_long", 0);
            return true;
        });
        mSeekBar.setOnClickListener(view -> seekClick());
        init();
        return mMainView;
    }

    /**
     * Действие при щелчке по сикбару
     */
    private void seekClick() {
        // Any click ends the current step acceleration.
        intLastTime = 0;
        if (errorShow()) return;
        if (!contortsIsVisible) return;
        if (System.currentTimeMillis() - visibleTime < 500) return;
        // With no seek in progress the click toggles play; after a seek the step resets and
        // playback restarts at the previewed time.
        if (DataMain.instance().getSeekMode() == 0) {
            Log.i(TAG, "togglePlay contortsIsVisible:" + contortsIsVisible +
                    " time:" + (System.currentTimeMillis() - visibleTime));
            action("togglePlay", 0);
        } else {
            dx = 10;
            playNew();
        }
    }

    @Override
    protected void init() {
        super.init();
        // Gaining focus sets seek mode back to 0.
        mSeekBar.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                DataMain.instance().setSeekMode(0);
            }
        });
    }

    /**
     * обработчик событий
     *
     * @param event событие
     * @param v     переданное целочисленное значение, если такое предусмотрено
     * @param data  переданное объект, если такое предусмотрено
     */
    @Override
    protected void onEvent(String event, long v, Intent data) {
        super.onEvent(event, v, data);
        switch (event) {
            case "seek_bar_state":
                // A non-zero v means the controls are shown, and focus is pulled to the seek bar.
                contortsIsVisible = (v != 0);
                if (contortsIsVisible) action("focusSeek", 0);
                Log.i(TAG, "contortsIsVisible:" + contortsIsVisible);
                visibleTime = System.currentTimeMillis();
                Log.i(TAG, "visibleTime:" + visibleTime);
                break;
            case "seek_bar_long":
                break;
            case "channel":
                // A channel change also ends step acceleration.
                mChannel = DataMain.instance().get(v);
                intLastTime = 0;
                break;
            case "showPlayerControls":
            case "showPlayerControlsSeek":
                // Retries focus every 100 ms, counting v up; a retry is posted only while v is
                // below 10, so at most ten follow the first try, and a v of 20 skips focusing
                // entirely.
                if (v == 20) break;
                if (!(mSeekBar.requestFocus() && mSeekBar.isFocused())) {
                    if (v < 10)
                        new Handler().postDelayed(() -> action("showPlayerControlsSeek", v + 1), 100);
                }
                break;
            case "hideViewControls":
                break;
            case "hideCatalog":
                mSeekBar.requestFocus();
                break;
            case "focusVideo":
                // Retries every 50 ms, with no limit, until requestFocus succeeds.
                if (!mSeekBar.requestFocus())
                    new Handler().postDelayed(() -> action("focusVideo", 0), 50);
                break;
            case "previewTime":
                nPlayTime = v;
                break;
            case "focusSeek":
                // Retries every 10 ms until the bar takes focus or already holds it.
                if (!(mSeekBar.requestFocus() || mSeekBar.isFocused())) {
                    new Handler().postDelayed(() -> action("focusSeek", 0), 10);
                }
                break;
            case "progress":
                // Playback progress is tracked only while not seeking, so it does not overwrite
                // positions set by keys.
                if (DataMain.instance().getSeekMode() == 0)
                    nProgressTime = v;
                break;
        }
    }

    /**
     *   Включить просмотр по перемотки
     */
    private void playNew() {
        // Pauses, leaves seek mode, clears the guide selection and shows loading before starting
        // playback.
        action("pause", 0);
        DataMain.instance().setSeekMode(0);
        DataMain.instance().setGuide(null);
        action("guideUpdate", 0);
        action("pbLoading", 1);
        // An nPlayTime within 40 s of now is treated as live and played with position 0; otherwise
        // the live flags are cleared and playback starts at nPlayTime.
        if (System.currentTimeMillis() / 1000 - nPlayTime < 40) {
            mChannel.playBack(0, Channel.bPlaybackGuideLive, true, false);
        } else {
            Channel.bPlaybackLive = false;
            Channel.bPlaybackGuideLive = false;
            mChannel.playBack(nPlayTime, true, false, false);
        }
    }

    /**
     * Установить шаг для перемотки на сколько секунд
     *
     * @param event событие с кнопки
     */
    private void initDx(KeyEvent event) {
        long nCurrent = System.currentTimeMillis();
        // A different key, or more than 1 s since the previous press, starts a new run with a 10 s
        // step.
        if (lastKey != event.getKeyCode()) {
            lastKey = event.getKeyCode();
            dx = 10;
            intLastTime = 0;
        } else {
            if ((nCurrent - lastTimeClick) > 1000) {
                dx = 10;
                intLastTime = 0;
            }
        }

        lastTimeClick = nCurrent;
        // The first press of a run records when the run began.
        if (intLastTime == 0) {
            intLastTime = nCurrent;
        }

        // The step grows with the run's length: over 20 s gives 20, over 50 s 30, over 70 s 40,
        // over 80 s 50 and over 100 s 60; holding right for 60 s gives a diff of 60000 and a dx of
        // 30.
        long diff = nCurrent - intLastTime;
        if (diff > 20000) dx = 10 * 2;
        if (diff > 50000) dx = 10 * 3;
        if (diff > 70000) dx = 10 * 4;
        if (diff > 80000) dx = 10 * 5;
        if (diff > 100000) dx = 10 * 6;
        Log.i(TAG, "diff time:" + diff + " seek dx:" + dx);
    }

    /**
     * Обработка нажатия кнопок листания
     *
     * @param event object
     * @return true, если событие обработано
     */
    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // Only key-down events are handled, and none while the controls are hidden.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        if (!contortsIsVisible) return false;
        Log.i(TAG, "dispatchKeyEvent");

        initDx(event);

        if (mSeekBar.isFocused()) {
            boolean mRet = true;
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_ESCAPE:
                    intLastTime = 0;
                    // Back leaves seek mode and is consumed; in mode 0 it is passed on.
                    if (DataMain.instance().getSeekMode() != 0) {
                        DataMain.instance().setSeekMode(0);
                        action("endSeek", 0);
                        return true;
                    }
                    return false;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    // Enter and centre are left unconsumed.
                    mRet = false;
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    intLastTime = 0;
                    // Down asks for more guide and is left unconsumed.
                    action("mooreGuide", 1);
                    mRet = false;
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    intLastTime = 0;
                    mRet = true;
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    // When the resource flag assigns these media keys to channels they are
                    // returned unhandled; otherwise they seek like the D-pad.
                    if (getActivity() != null && getResources().getBoolean(R.bool.using_play_button_forChannels))
                        return false;
                    // fall through
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (mChannel == null) return false;
                    if (errorShow()) return true;
                    if (DataMain.instance().getSeekMode() == 0) {
                        // The first press snaps down to a whole 10 s, so 1700000123456 ms becomes
                        // 1700000120000, and mode -2 makes later presses step by dx.
                        long snapped = nProgressTime / 1000 / 10 * 10000;
                        if (snapped > nProgressTime) snapped -= 10000;
                        nProgressTime = snapped;
                        DataMain.instance().setSeekMode(-2);
                    } else {
                        // Later presses move back dx seconds.
                        nProgressTime -= dx * 1000;
                    }
                    Log.i(TAG, "seekChanged:" + nProgressTime + " date:" + TimeFunc.timeShort().format(nProgressTime));
                    // Listeners receive seconds.
                    action("seekChanged", nProgressTime / 1000);
                    action("showGuide", nProgressTime / 1000);
                    return true;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    if (getActivity() != null && getResources().getBoolean(R.bool.using_play_button_forChannels))
                        return false;
                    // fall through
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (mChannel == null) return false;
                    if (errorShow()) return true;
                    Log.i(TAG, "Diff:" + Math.abs(nProgressTime - System.currentTimeMillis()));
                    // Within 5 s of now the cursor is already at live, and right does nothing.
                    if (Math.abs(nProgressTime - System.currentTimeMillis()) < 5000) return true; // уже на живом эфире
                    if (DataMain.instance().getSeekMode() == 0) {
                        // The first press snaps up to the next 10 s, so 123456 becomes 130000.
                        long snapped = nProgressTime / 10000 * 10000;
                        if (snapped < nProgressTime) snapped += 10000;
                        nProgressTime = snapped;
                        Log.i(TAG, "Right:" + TimeFunc.dateFormat().format(nProgressTime));
                        DataMain.instance().setSeekMode(-2);
                    } else {
                        nProgressTime += dx * 1000;
                    }
                    // The cursor never moves past the current time.
                    if (nProgressTime > System.currentTimeMillis()) nProgressTime = System.currentTimeMillis();
                    Log.i(TAG, "seekChanged:" + nProgressTime + " date:" + TimeFunc.timeShort().format(nProgressTime));
                    action("seekChanged", nProgressTime / 1000);
                    action("showGuide", nProgressTime / 1000);
                    return true;
                default:
                    intLastTime = 0;
                    return false;
            }
            return mRet;
        }
        // If the bar lacks focus, the key only moves focus to it and is consumed.
        mSeekBar.requestFocus();
        return true;
    }

    /**
     * Returns true for a channel with no archive days, which blocks seeks and clicks, and shows a
     * toast at most every 5 s; a null channel returns false.
     */
    private boolean errorShow() {
        if (mChannel != null && mChannel.archived_days == 0) {
            if (System.currentTimeMillis() - showErrors > 5000)
                if (getContext() != null) {
                    Toasty.info(getContext(), getString(R.string.no_archive), Toast.LENGTH_LONG).show();
                    showErrors = System.currentTimeMillis();
                }
            return true;
        }
        return false;
    }
}
