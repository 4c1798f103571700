/*
 * Hosts ad playback and turns its events into an activity result. onCreate sets the default result
 * ad_return_empty and starts a 10 ms ticker that reaches the current instance through a static
 * handler to broadcast update_timer_action. About 50 ms later it reads the stream from the intent
 * and hands it to AdManager. Events arriving through call then load the video or MRAID fragment,
 * push packets and the allow-disable flag, record the result and stop the ticker. Once isFinish is
 * set, finish and setActivityResult do nothing more.
 */
package ag.advertising;

import ag.a24h.R;
import ag.a24h.api.models.Channel;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.tools.DataMain;
import ag.advertising.models.XMLVastModels;
import ag.advertising.player.AdMraidFragment;
import ag.advertising.player.AdPlayerFragment;
import ag.advertising.player.AdVideoFragment;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentTransaction;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AdPlayActivity extends EventsActivity {

    protected static final String TAG = AdPlayActivity.class.getSimpleName();
    /**
     * Static handler reaching the activity through self, which onCreate sets, so ticks always go
     * to the most recently created instance.
     */
    private static final Handler monitorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            self.updateTimer();
        }
    };
    private static AdPlayActivity self;
    protected AdPlayerFragment adPlayerFragment;
    protected XMLVastModels.MediaFile mediaFile;
    /**
     * Set by the first finish(); after that the activity result is frozen and finish does nothing.
     */
    boolean isFinish = false;
    private ScheduledExecutorService myScheduledExecutorService;
    private Channel.QuickPackets[] quickPackets;
    private boolean allowDisable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdPlayActivity.self = this;
        setContentView(R.layout.activity_ad_play);
        Metrics.page("advertising", 0);
        Log.i(TAG, "onCreate");
        setActivityResult(ActivityResult.ad_return_empty.index());
        myScheduledExecutorService = Executors.newScheduledThreadPool(1);
        // Ticks every 10 ms until ad_cancel, adv_complete, adv_cancel or onDestroy shuts the
        // scheduler down.
        myScheduledExecutorService.scheduleWithFixedDelay(() -> {
                Message message = monitorHandler.obtainMessage();
                monitorHandler.sendMessage(message);
        }, 0,10, TimeUnit.MILLISECONDS);
        // Playback setup runs 50 ms after onCreate rather than inside it.
        new Handler().postDelayed(() -> {
            startPlay();
        }, 50);
    }

    public void setActivityResult(int res) {
        if (!isFinish) {
            Log.i(TAG, "ActivityResult:" + res);
            setResult(res);
        }
    }

    /**
     * Leaving the screen before finishing counts as a skip.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (!isFinish) {
            setResult(ActivityResult.ad_return_skip.index());
            finish();
        }
    }

    /**
     * A position of 0 means a live stream, any other value an archive one. With no stream in the
     * intent, the activity closes at once. AdManager's callback closes it whatever status it
     * reports.
     */
    private void startPlay() {
        Channel channel;
        Channel.Stream stream;
        long object_id = getIntent().getLongExtra("channel_id", 0);
        Log.i(TAG, "channel_id: "+object_id);
        channel = DataMain.instance().get(object_id);
        String type;
        long position = getIntent().getLongExtra("position", 0);
        XMLVastModels.Ad[] ads = AdStarter.preoladsAds;
        stream = (Channel.Stream) getIntent().getSerializableExtra("stream");
        if (stream == null) finishAdvertising();
        else {
            if (stream.adLinks != null) allowDisable = stream.adLinks.allow_disable;
            type = position == 0 ? "live" : "archive";
            Log.i(TAG, "this.allowDisable:" + this.allowDisable);
            AdManager.instance(this).play(channel, stream, type, ads, status -> {
                finishAdvertising();
            });
        }
    }

    /**
     * Reuses the current fragment when it is the same kind and only swaps the media file;
     * otherwise it creates a new fragment with the current packets and flag and puts it in
     * videoHolder. commitAllowingStateLoss lets the swap go through even after state has been
     * saved.
     */
    private void play() {
        String type = mediaFile.getType();
        Log.i(TAG,"play .allowDisable: "+allowDisable);

        if (type.equals("video/mp4")) {
            if (adPlayerFragment != null && adPlayerFragment instanceof AdVideoFragment) {
                adPlayerFragment.play(mediaFile);
                return;
            } else {
                adPlayerFragment = AdVideoFragment.newInstance(mediaFile, quickPackets, allowDisable);
            }
        }
        if (type.equals("text/html")) {
            if (adPlayerFragment != null && adPlayerFragment instanceof AdMraidFragment) {
                adPlayerFragment.play(mediaFile);
                return;
            } else {
                adPlayerFragment = AdMraidFragment.newInstance(mediaFile, quickPackets, allowDisable);
            }
        }
        FragmentTransaction ftx = getSupportFragmentManager().beginTransaction();
        ftx.replace(R.id.videoHolder, adPlayerFragment);
        ftx.commitAllowingStateLoss();
    }

    void setMediaFile(XMLVastModels.MediaFile mediaFile) {
        Log.i(TAG, "setMediaFile:" + mediaFile.value);
        this.mediaFile = mediaFile;
    }

    /**
     * Kept for fragments created later and pushed to the current one, if any.
     */
    public void setPackets(Channel.QuickPackets[] quickPackets) {
        this.quickPackets = quickPackets;
        if (adPlayerFragment != null) adPlayerFragment.setPackets(quickPackets);
    }

    public void setAllowDisable(boolean allowDisable) {
        Log.i(TAG, "setAllowDisable allowDisable:" + allowDisable);
        this.allowDisable = allowDisable;
        if (adPlayerFragment != null) {
            Log.i(TAG,"allow_disable:"+allowDisable);
            adPlayerFragment.setAllowDisable(this.allowDisable);
        }
    }

    /**
     * allow_disable is true only when data equals 1. play_quick_packets wraps a single packet in
     * an array. ad_cancel only stops the ticker. adv_complete records success but leaves the
     * activity open. adv_cancel records a skip and closes.
     */
    @Override
    public void call(String event, long data, JObject data2) {
        super.call(event, data, data2);
        switch (event) {
            case "play_file":
                if (data2 instanceof XMLVastModels.MediaFile) {
                    setMediaFile((XMLVastModels.MediaFile) data2);
                    play();
                }
                break;
            case "play_quick_packets":
                if (data2 instanceof Channel.QuickPackets) {
                    setPackets(new Channel.QuickPackets[]{(Channel.QuickPackets) data2});
                }
                break;
            case "allow_disable":
                this.setAllowDisable(data == 1);
                break;
            case "ad_play_complete":
                Log.i(TAG,"ad_play_complete");
                setActivityResult(ActivityResult.ad_return.index());
                break;
            case "ad_cancel":
                Log.i(TAG,"ad_cancel");
                myScheduledExecutorService.shutdown();
                break;
            case "adv_complete":
                myScheduledExecutorService.shutdown();
                setActivityResult(ActivityResult.ad_return.index());
                break;
            case "adv_cancel":
                Log.i(TAG,"adv_cancel");
                myScheduledExecutorService.shutdown();
                setActivityResult(ActivityResult.ad_return_skip.index());
                finish();
                break;
        }
    }

    /**
     * Ticks can still arrive after destruction because the handler is static; this check drops
     * them.
     */
    protected void updateTimer() {
        if (isDestroyed()) return;
        action("update_timer_action", 0);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Log.i(TAG, ">>>onBackPressed");
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean dispatchKey = false;
        if (adPlayerFragment != null) {
            dispatchKey = adPlayerFragment.dispatchKeyEvent(event);
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (!dispatchKey) {
                Log.i(TAG, ">>>dispatchKeyEvent: " + event.getKeyCode());
                if (GlobalVar.isBack(event)) {
                    dispatchKey = true;
                    Metrics.event("skip", 0);
                    action("ad_skip_coll_start", 0);
                }
            }
        }
        return dispatchKey || super.dispatchKeyEvent(event);
    }


    @Override
    public void finish() {
        if (!isFinish) {
            isFinish = true;
            Log.i(TAG,"dismiss");
            super.finish();
        }
    }


    /**
     * Calls super.finish directly, bypassing isFinish, so a later setActivityResult still changes
     * the result.
     */
    public void finishAdvertising() {
        Log.i(TAG,"finishAdvertising");
        super.finish();
    }

    @Override
    public void onDestroy() {
        myScheduledExecutorService.shutdown();
        super.onDestroy();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG,"onActivityResult:"+requestCode);
        setActivityResult(ActivityResult.ad_return_skip.index());
        finish();
    }
}
