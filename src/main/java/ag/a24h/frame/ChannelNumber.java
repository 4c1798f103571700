/*
 * Lets a remote control switch channels in two ways. Typing up to four digits previews the
 * matching channel and plays it after three seconds or on Enter. The up and down keys step through
 * the current catalog. dispatchKeyEvent handles the keys; playBack announces a new channel at once
 * but defers the actual playback. A scheduled task sends a message to monitorHandler every 100 ms,
 * and its playTimer starts playback once a second passes without another step. nCurrentChannel,
 * nStartTime and the cached list are shared between these paths, and onEvent clears the cache when
 * the channel changes.
 */
package ag.a24h.frame;

import ag.a24h.R;
import ag.a24h.api.models.Categorie;
import ag.a24h.api.models.Channel;
import ag.a24h.common.Base24hFragment;
import ag.a24h.tools.DataMain;
import ag.common.tools.GlobalVar;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ChannelNumber extends Base24hFragment {
    private static final String TAG = ChannelNumber.class.getSimpleName();
    /**
     * Milliseconds after the last accepted key before mHideRunnable plays the typed channel and
     * clears the display.
     */
    private static final int UI_ANIMATION_DELAY = 3000;
    private TextView textNumber;
    private TextView textName;
    private ImageView mCnlImage;
    /**
     * Channel matched by the digits currently typed. It is null when nothing is typed or no
     * channel has that number; Enter and mHideRunnable read it.
     */
    private Channel mSelectChannel;
    private ScheduledExecutorService executor;
    private Target mBgTarget;

    /**
     * A Handler built with no looper argument runs on the looper of the thread that created the
     * fragment. Each message from the executor therefore calls playTimer on that thread, not on
     * the executor thread.
     */
    private final Handler monitorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            playTimer();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_channel_number, container, false);
        init();
        mMainView.setVisibility(View.GONE);
        textNumber = mMainView.findViewById(R.id.textNumber);
        textName = mMainView.findViewById(R.id.textName);
        mCnlImage = mMainView.findViewById(R.id.cnlImage);
        // периодически проверяем не надо ли переключить на выбранный канал
        executor = Executors.newScheduledThreadPool(1);
        // A single scheduler thread sends a message every 100 ms, starting at once. onDestroyView
        // shuts it down, so playTimer is polled only while the view exists.
        executor.scheduleWithFixedDelay(() -> {
            Handler handler = monitorHandler;
            Message msg = handler.obtainMessage();
            handler.sendMessage(msg);
        }, 0, 100, TimeUnit.MILLISECONDS);

         return mMainView;
    }

    @Override
    public void onDestroyView() {
        if (executor != null) {
            // shutdownNow stops further ticks, and clearing the field makes a later onDestroyView
            // skip the shutdown.
            executor.shutdownNow();
            executor = null;
        }
        super.onDestroyView();
    }

    private void updateNameChannels() {
        // The selection is reset first, so empty input or a failed lookup leaves nothing selected
        // for Enter or the timer.
        mSelectChannel = null;
        if(textNumber.getText().length()==0 | textNumber.getText().equals("")){
            textName.setText("");
            mCnlImage.setImageBitmap(null);
        }else {
            mCnlImage.setImageBitmap(null);
            // Only digits are appended, at most four, so the parse gets only digit strings of up
            // to four characters. For example, typing 1, 0, 5 gives 105, which is looked up with
            // getNumber.
            int iChannels = Integer.valueOf((String) textNumber.getText());
            Channel ch = DataMain.instance().getNumber(iChannels);
            mSelectChannel = ch;
            if (ch != null) {
                drawIcon(ch);
                textName.setText(mSelectChannel.name);// show name channels
            } else {
                textName.setText(textName.getContext().getString(R.string.not_found));
                mCnlImage.setImageBitmap(null);
                mCnlImage.setBackground(null);
            }
        }
        // The panel is visible only while digits are shown, and it is raised above its sibling
        // views.
        mMainView.setVisibility(textNumber.getText().length()==0 ? View.GONE : View.VISIBLE);
        mMainView.bringToFront();
    }

    private void drawIcon(Channel ch) {

        int fullWidth = GlobalVar.scaleVal(380);
        int fullHeight = GlobalVar.scaleVal(228);
        try {
            // With cover.color_bg the icon has two layers: Glide loads color_bg into the ImageView
            // and Picasso sets cover.bg as its background. Otherwise the "blackback" image is
            // drawn over a grey fill.
            if (ch.cover != null && ch.cover.color_bg != null) {
                String url = ch.cover.color_bg + "?w=" + fullWidth + "&h=" + fullHeight;
                Log.i(TAG, "cinema img:" + url);
                // Returning here when there is no context skips the Glide call and also leaves the
                // icon's visibility unchanged.
                if (getContext() == null) return;
                Glide.with(getContext()).asBitmap().load(url).into(mCnlImage);
                String bg = ch.cover.bg + "?w=" + fullWidth + "&h=" + fullHeight;
                Log.i(TAG, "cinema img:" + bg);
                mBgTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                        // The background load finishes asynchronously, so the callback drops the
                        // bitmap if the fragment has lost its context in the meantime.
                        if (ChannelNumber.this.getContext() == null) return;
                        Drawable drawable =  new BitmapDrawable(mCnlImage.getContext().getResources(), bitmap);
                        mCnlImage.setBackground(drawable);
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) { }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {  }
                };
                Picasso.get().load(bg).into(mBgTarget);
            } else {
                String url = ch.getImage("blackback");
                url += "?w=" + fullWidth + "&h=" + fullHeight;
                Log.i(TAG, "cinema img:" + url);

                if (getContext() == null) return;
                Glide.with(getContext()).asBitmap().load(url).into(mCnlImage);
                mCnlImage.setBackgroundColor(Color.parseColor("#cccccc"));
            }
        } catch (Exception e) {
            // Any exception while building or starting the loads is printed and ignored, and the
            // icon is still made visible.
            e.printStackTrace();
        }
        mCnlImage.setVisibility(View.VISIBLE);
    }

    private final Handler mHideHandler = new Handler();
    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // getText() returns a CharSequence; if the cast to String fails, the catch below
                // skips the whole run.
                String str = (String) textNumber.getText();
                Log.i(TAG, "mHideRunnable:" + str.length());
                // Acts only while digits remain. It plays the matched channel directly, bypassing
                // playBack's one-second deferral, then clears the digits, which hides the panel
                // through updateNameChannels.
                if (str.length() > 0) {
                    if(mSelectChannel != null) {
                        mSelectChannel.playBack(0,false,true,true);
                    }
                    Log.i(TAG, "mHideRunnable: " + str);
                    textNumber.setText("");
                    mCnlImage.setImageBitmap(null);
                    updateNameChannels();
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }
    };

    private void updateTimer() {
        // Removing the pending run first restarts the three-second window, so each accepted key
        // pushes the automatic switch back.
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, UI_ANIMATION_DELAY);
        Log.i(TAG, "updateTimer");
    }

    /**
     * Removes the last typed digit. It returns false when nothing is typed, so the back key is
     * left for other handlers.
     */
    private boolean onBackPressedState() {
        String str = (String) textNumber.getText();
        if (str.length() > 0) {
            textNumber.setText(str.substring(0, str.length() - 1));
            updateNameChannels();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    @Override
    protected void onEvent(String event, long id, Intent intent) {
        // A channel change refreshes nCurrentChannel and drops the cached list, so the next step
        // rebuilds it from the catalog now selected.
        if ("channel".equals(event)) {
            nCurrentChannel = DataMain.instance().getChannel();
            list = null;
        }
    }

    /**
     * Builds the step list once and caches it in list. It uses the catalog at the saved
     * "selectCatalog" position. When that catalog is missing or lacks the current channel, it uses
     * the catalog found by searching for the current channel's id.
     */
    private Channel[] getCurrentList(){
        if( list != null){
            return list;
        }
        int position = GlobalVar.GlobalVars().getPrefInt("selectCatalog");
        Log.i(TAG, "selectCategorie:" + position);
        Categorie catalog = DataMain.instance().getCatalog(position);

        nCurrentChannel = DataMain.instance().getChannel();

        if (nCurrentChannel != null && catalog == null) {
            catalog = Categorie.Search((int) nCurrentChannel.getId());
        }

        // check that the selected channel is found in this catalog
        if (nCurrentChannel != null && (catalog == null || !catalog.existChannel(nCurrentChannel.getId()))) {
            catalog = Categorie.Search((int) nCurrentChannel.getId());
        }

        // With no catalog, the result falls back to DataMain.accessChannels or to an empty array;
        // neither is cached.
        if (catalog == null) {
            if( DataMain.instance() != null && DataMain.accessChannels != null) {
                return DataMain.accessChannels;
            }else {
                return new Channel[0];
            }
        }

        // Works in two passes. The first counts the catalog entries that DataMain resolves by id,
        // to size the array exactly. The second copies those same catalog entries and skips
        // unknown ones. For example, a catalog of 5 with 2 unknown ids yields a 3-element list.
        int num = 0;
        for (Channel channel1: catalog.channels) {
            Channel tmp = DataMain.instance().get(channel1.getId());
            if( tmp != null){ num++; };
        }
        list = new Channel[num]; num = 0;
        for (Channel channel1: catalog.channels) {
            Channel tmp = DataMain.instance().get(channel1.getId());
            if( tmp != null){ list[num++] = channel1; };
        }

        return list;
    }

    private long lastTime = 0;
    private int lastKeyCode = 0;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP) {
            return super.dispatchKeyEvent(event);
        }

        // A repeat of the same one of these four key codes within 200 ms is swallowed, so a held
        // or bouncing key does not skip several channels.
        if (event.getKeyCode() == lastKeyCode &&
                (lastKeyCode == 166 ||
                        lastKeyCode == 92 ||
                        lastKeyCode == 167 ||
                        lastKeyCode == 93) && (System.currentTimeMillis() - lastTime) < 200) {
            return true;
        }
        // Time and code are recorded for every key-down event, including keys that are not handled
        // below.
        lastTime = System.currentTimeMillis();
        lastKeyCode = event.getKeyCode();
        boolean succes = false;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_9: {// создаем номер на табло
                String str = (String) textNumber.getText();
                // Input is capped at four digits. A fifth digit is ignored and not reported as
                // handled, so it does not restart the timer.
                if (str.length() < 4) {
                    str += (char) (event.getKeyCode() - KeyEvent.KEYCODE_0 + '0');
                    textNumber.setText(str);
                    succes = true;
                    updateNameChannels();
                }
                break;
            }
            case KeyEvent.KEYCODE_ESCAPE:
            case KeyEvent.KEYCODE_BACK:// удаляем последнюю цифру
                succes = onBackPressedState();
                break;

            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                // Unless an activity is attached and the using_play_button_forChannels resource is
                // true, these keys are left unhandled.
                if(getActivity() == null || !getResources().getBoolean(R.bool.using_play_button_forChannels)){
                    return false;
                }
                // media keys switch channels when enabled
            case KeyEvent.KEYCODE_PAGE_UP:
            case KeyEvent.KEYCODE_CHANNEL_UP:
                {
                    Channel[] list = getCurrentList();
                    if (list == null || list.length == 0) return false;
                    Channel after = null;
                    Channel before = null;
                    if (nCurrentChannel == null) nCurrentChannel = DataMain.instance().getChannel();
                    if (nCurrentChannel == null) nCurrentChannel = list[0];
                    // Picks the entry after the current channel and wraps to the first. after
                    // starts as the first entry and is replaced by the entry that follows a match.
                    // For example, in [A,B,C] current B gives C, current C gives A, and a current
                    // channel missing from the list gives A.
                    for (Channel channel : list) {
                        if (after == null) {
                            after = channel;
                        }
                        if (before != null && before.id == nCurrentChannel.id) { // take next to current
                            after = channel;
                            break;
                        }
                        before = channel;
                    }
                    if (after != null) Log.i(TAG, "CHANNEL_UP:" + after.name);

                    if (after != null)
                        playBack(after);
                }
                // Returns handled without restarting the hide timer, even when nothing was played.
                return true;

            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                if(getActivity() == null || !getResources().getBoolean(R.bool.using_play_button_forChannels)){
                    return false;
                }
                // media keys switch channels when enabled
            case KeyEvent.KEYCODE_PAGE_DOWN:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                {
                    Channel[] list = getCurrentList();
                    if (list == null || list.length == 0) return false;
                    // Starts with the last entry and walks up to the current channel, so the
                    // result is the entry before it, wrapping to the last. For example, in [A,B,C]
                    // current B gives A, current A gives C, and a current channel missing from the
                    // list gives C.
                    Channel before = list[list.length - 1];
                    if (nCurrentChannel == null) nCurrentChannel = DataMain.instance().getChannel();
                    if (nCurrentChannel == null) return false;

                    for (Channel channel : list) {
                        if (channel.id == nCurrentChannel.id) {
                            break;
                        }
                        before = channel;
                    }
                    Log.i(TAG, "CHANNEL_UP:" + before.name);
                    playBack(before);
                }
                return true;

            // Unlisted keys return false at once and skip the hide timer.
            default:
                return false;

            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // Enter without a matched number does nothing and returns false. With a match,
                // Channel.current and the "channel" preference are updated, the choice is
                // announced, and the display is cleared.
                if(mSelectChannel != null) {
                    Channel.current = mSelectChannel;
                    playBack(mSelectChannel);
                    GlobalVar.GlobalVars().setPrefInt("channel", (int)mSelectChannel.getId());
                    Log.i(TAG, "view_channels:" + mSelectChannel.getId());
                    this.action("view_channels", mSelectChannel.getId());//inform main
                    textNumber.setText("");
                    mCnlImage.setImageBitmap(null);
                    updateNameChannels();
                    succes = true;
                }
        }
        // Only accepted digit, back and Enter keys reach this point, and each restarts the
        // three-second hide timer.
        if (succes) updateTimer();

        return succes;
    }

    /**
     * Time of the last playBack step, or -1 when no deferred playback is pending; shared with
     * playTimer.
     */
    private long nStartTime = -1;
    private Channel nCurrentChannel = null;
    private Channel[] list = null;

    private void playTimer() {
        // Runs every 100 ms. Once more than 1000 ms have passed since the last step, it resets
        // nStartTime so it fires only once, then plays nCurrentChannel. If playback starts, it
        // hides the catalog and shows the player, then shows the player controls 100 ms later.
        if (nStartTime == -1 ) return;
        if (System.currentTimeMillis() - nStartTime > 1000) {
            nStartTime = -1;

            Log.i(TAG, "play: " + nCurrentChannel.name);
            if (nCurrentChannel.playBack(0,false,true, true)) { // hide fragments
                action("hideCatalog", 0);
                action("showPlayer", 0);
                new Handler().postDelayed(() -> {
                    action("showPlayerControls", 0);
                }, 100);
            }
        }
    }

    private void playBack(Channel next) {
        nCurrentChannel = next;
        // The catalog is hidden only on the first step of a burst; later steps inside the second
        // only move nCurrentChannel and reset the start time. For example, three quick channel-ups
        // play only the third channel, one second after the last press.
        if (nStartTime == -1) {
            action("hideCatalog", 0);
        }
        nStartTime = System.currentTimeMillis();
        action("view_channels", next.getId());
        action("showPlayer", 0);
    }

    /**
     * Actions go to the global dispatcher in GlobalVar instead of being handled in this fragment.
     */
    @Override
    public void action(String action, long id) {
        GlobalVar.GlobalVars().action(action, id);
    }

}
