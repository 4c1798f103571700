/*
 * Turns one VAST ad into tracking URLs and a chosen media file, then fires those URLs as player
 * events arrive through onEvent. Tracking URLs go into two maps: aCounters is keyed by playback
 * percentage and aEvents by tracking event name. Each EventCall's use flag makes its URL fire at
 * most once. preparePlay must find a media file before play can broadcast ad_play; if the ad has
 * none, it follows VASTAdTagURI, replaces ad, re-runs init and tries again. Progress updates drive
 * the percentage trackers and the countdown actions, and click skips only once the skip time has
 * passed.
 */
package ag.advertising;

import ag.a24h.api.Message;
import ag.a24h.api.models.AdLinks;
import ag.a24h.common.EventsActivity;
import ag.advertising.common.Events;
import ag.advertising.models.XMLVastModels;
import ag.advertising.models.XmlData;
import ag.advertising.unique.UniqueManager;
import ag.advertising.utils.XMLTransport;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Map;

public class AdPlay extends Events {

    protected static final String TAG = AdPlay.class.getSimpleName();

    /**
     * One tracking request: name is reported to metrics, url is requested, and use is cleared on
     * the first fire so the URL is never sent twice.
     */
    protected class EventCall {
        public String name;
        public String url;
        public boolean use = true;

        EventCall(String name, String url) {
            this.name = name;
            this.url = url;
        }
    }

    /**
     * Keyed by 0, 25, 50, 75 or 100; doTracker looks up only the exact rounded percentage, so a
     * quartile fires only when progress rounds to exactly that number.
     */
    private Map<Integer, ArrayList<EventCall> > aCounters = new HashMap<>();
    /**
     * Keyed by VAST tracking event names such as pause, resume or skip, plus "error" for the
     * InLine Error URL.
     */
    private Map<String, ArrayList<EventCall> > aEvents = new HashMap<>();
    private boolean isComplete = false;
    /**
     * Skip offset in seconds, set by extension only when positive; -1 means the ad cannot be
     * skipped.
     */
    private int skipTime = -1;
    /**
     * Compared with skipTime*1000, so duration and progressMs are treated as milliseconds.
     */
    private long duration = 0;
    private long progressMs = 0;
    private XMLVastModels.InLine inLine;
    private XMLVastModels.MediaFile mediaFile;
    /**
     * Event names already reported through collMetrics; doEventsName uses it to report each name
     * once.
     */
    private ArrayList<String> aCallEvents;
    private long object_id;
    private AdLinks.Banner banner;
    private XMLVastModels.Ad ad;

    public AdPlay(XMLVastModels.Ad ad, AdLinks.Banner banner, EventsActivity e, long object_id) {
        super(e);
        this.ad = ad;
        this.object_id = object_id;
        // collMetrics reads ad, so ad must be assigned first; banner is not used there.
        collMetrics("load");
        this.banner = banner;
        aCallEvents = new ArrayList<>();
        init();
    }

    /**
     * Appends the shared rand to the query, e.g. rand 42 gives "&rand=42" if the URL already has
     * "?", else "?rand=42".
     */
    protected void addEvent(int val, String url, long rand, String name) {
        if (aCounters.get(val) == null) {
            aCounters.put(val, new ArrayList<EventCall>() );
        }
        url += (url.contains("?") ? "&" : "?") + "rand=" + rand;
        ArrayList<EventCall> ev = aCounters.get(val);
        if (ev!=null)ev.add(new EventCall(name, url));
        Log.i(TAG, "addEvent:"+val+" name:"+name+"  url:"+url);
    }

    /**
     * Unlike the percentage overload, this one ignores rand and stores the URL unchanged.
     */
    protected void addEvent(String event, String url, long rand, String name) {
        if (aEvents.get(event) == null) {
            aEvents.put(event, new ArrayList<EventCall>() );
        }
        ArrayList<EventCall> ev = aEvents.get(event);
        if (ev!=null)ev.add(new EventCall(name, url));
    }

    protected void collMetrics(String event) {
        // The metrics label is the InLine's AdSystem when present, otherwise the ad id.
        String name = ad.id;
        if (ad.getInLine() != null) name = ad.getInLine().getAdSystem();
        Metrics.advertisement(ad.getInLine() != null?ad.getInLine().getAdSystem():name, event, AdManager.getCurrentPlace(), AdManager.getAdsIndex(), object_id);
    }

    /**
     * Requires ad to have an InLine, because the steps that follow dereference it without a check.
     * Because init adds to the maps without clearing them, trackers from an earlier call stay in
     * place.
     */
    private void init() {
        skipTime = -1;
        Log.i(TAG, "Ad id:" + ad.id);
        inLine = ad.getInLine();
        if (ad.getInLine() != null) inLine = ad.getInLine();
        Log.i(TAG, "AdSystem:" + inLine.getAdSystem());
        Log.i(TAG, "Error:" + inLine.getError());
        Log.i(TAG, "Ad Impression:" + inLine.getImpression().length);
        // One random value from 0 to 1000 is shared by every percentage tracker of this ad.
        long rand = Math.round(Math.random()*1000);

        XMLVastModels.Impression[] imp = inLine.getImpression();
        for (XMLVastModels.Impression anImp : imp) {
            // Impressions go under key 0, so they fire together with start and creativeView.
            addEvent(0, anImp.getUrl(), rand, "Impression");
        }

        for (XMLVastModels.Creative creative : inLine.getCreatives().getCreative()) {
            initCreative(creative.getLinear(), rand);
            XMLVastModels.MediaFile[] mediaFiles = creative.getLinear().getMediaFiles().getMediaFile();
            // Reset for each creative, so a later creative's mp4 with any positive bitrate
            // replaces an earlier choice; file order also matters, since any later text/html file
            // overrides it.
            int bitrate = 0;
            // keep the mp4 with the highest bitrate; an html (mraid) file wins over it
            for (XMLVastModels.MediaFile file : mediaFiles) {
                if (file.getType().toLowerCase().equals("video/mp4")) {
                    if (file.getBitrate() > bitrate) {
                        bitrate = file.getBitrate();
                        mediaFile = file;
                    }
                }
                if (file.getType().toLowerCase().equals("text/html")) {
                    mediaFile = file;
                    collMetrics("mraid");
                }
            }
        }
        // Skip extensions count only when the ad was not reached through a wrapper.
        extension(inLine.getExtensions().getExtension(), ad.wrapper != null);
        if (!inLine.getError().isEmpty()) {
            addEvent("error", inLine.getError(), rand, "error");
        }
    }

    /**
     * Converts colon-separated time to seconds, e.g. "00:05" becomes 5 and "1:30" becomes 1*60+30
     * = 90. A result of 0 leaves skipTime unchanged. A non-numeric part throws
     * NumberFormatException.
     */
    protected void extension(XMLVastModels.Extension[] ex, boolean wrapper) {
        for (XMLVastModels.Extension anEx : ex) {
            switch (anEx.type) {
                case "skipTime":
                case "skipTime2":
                    if (!wrapper) {
                        String[] time = anEx.getData().split(":");
                        int val = 0;
                        for (String aTime : time) {
                            val = val * 60 + Integer.parseInt(aTime.trim());
                        }
                        if (val > 0) {
                            skipTime = val;
                            Log.i(TAG, "skipTime:"+skipTime+" extension: "+anEx.getData()+"  "+anEx.type);
                        }
                    }
                    break;
            }
        }
    }


    private void initCreative(XMLVastModels.Linear linear, long rand) {
        for (XMLVastModels.Tracking tracking : linear.getTrackingEvents().getTracking()) {
            String event = tracking.getEvent();
            // creativeView and start share key 0, and quartiles map to 25, 50, 75 and 100; any
            // other event is stored by name for doTrackerEvent.
            switch (event) {
                case "creativeView":
                case "start":
                    addEvent(0, tracking.getValue(), rand, event);
                    break;
                case "firstQuartile":
                    addEvent(25, tracking.getValue(), rand, event);
                    break;
                case "midpoint":
                    addEvent(50, tracking.getValue(), rand, event);
                    break;
                case "thirdQuartile":
                    addEvent(75, tracking.getValue(), rand, event);
                    break;
                case "complete":
                    addEvent(100, tracking.getValue(), rand, event);
                    break;
                default:
                    addEvent(event, tracking.getValue(), rand, event);
                    break;
            }
        }
    }

    @Override
    protected void onEvent(String event, long data, Intent intent) {
        super.onEvent(event, data, intent);
        switch (event) {
            case "ad_start":
                doTracker(0);
                break;
            case "ad_duration":
                duration = data;
                break;
            case "ad_progress":
                progressMs = data;
                progress();
                break;
            case "ad_click":
                click();
                break;
            case "ad_complete":
                doTracker(100);
                complete(false);
                break;
            case "ad_pause":
                doTrackerEvent("pause");
                break;
            case "ad_resume":
                doTrackerEvent("resume");
                break;
            case "ad_error":
                error();
                break;
            case "ad_empty":
                empty();
                break;
        }
    }

    /**
     * Ends playback without firing completion trackers.
     */
    protected void empty() {
        complete(true);
    }

    /**
     * Fires the error trackers, then finishes without the 100% trackers.
     */
    protected void error() {
        doTrackerEvent("error");
        complete(true);
    }

    /**
     * isComplete guards only the 100% trackers; ad_finish is broadcast on every call.
     */
    private void complete(boolean skipTracker) {
        if (!isComplete) {
            isComplete = true;
            if (!skipTracker) doTracker(100);
        }
        Log.i(TAG,"ad_finish");
        action("ad_finish", 0, null);
    }

    /**
     * Skips only when a skip time exists and lies both behind the current position and before the
     * end. For example, with skipTime 5, progress 6000 and duration 30000 the ad skips; at
     * progress 4000 the click is ignored. Skip trackers fire only before completion, and
     * complete(true) keeps the completion trackers from firing.
     */
    private void click() {
        Log.i(TAG, "skipTime: "+skipTime*1000+" progress:"+progressMs);
        if (skipTime > 0 &&  skipTime*1000 < progressMs && skipTime*1000 < duration) {
            if (!isComplete) {
                doTrackerEvent("skip");
            }
            Log.i(TAG, "skip");
            action("ad_stop", 0, null);
            complete(true);
        }
    }


    /**
     * With progressMs 7500 and duration 30000, progress is 25 (firing firstQuartile) and diff is
     * 22 seconds left. With skipTime 5, 5000 < 7500 gives ad_skip(22); at 3000 ms it gives
     * ad_till_skip(5-3=2). Without a usable skip time it gives ad_till_end(diff). Nothing is
     * broadcast once less than a second remains.
     */
    private void progress() {
        int progress = Math.round((duration != 0 ? progressMs * 100.f / duration : 0.f));
        doTracker(progress);
        long diff = (duration - progressMs)/1000;
        if (duration > 0 && progressMs > 0 && diff > 0) {
            if (skipTime > 0 && skipTime*1000 < duration) {
                if (skipTime*1000 > progressMs) {
                    action("ad_till_skip", skipTime - progressMs / 1000, null);
                } else {
                    action("ad_skip", diff, null);
                }
            }
            else {
                action("ad_till_end", diff, null);
            }
        }
    }

    /**
     * Re-entry guard: a call that arrives while it is set retries after 10 ms. The flag covers
     * only handing the work to the UI thread, so off the UI thread the loop may run after it has
     * been cleared again.
     */
    private boolean isDoTrackerEvent = false;
    private void doTrackerEvent(final String event) {
        Log.i(TAG,"isDoTrackerEvent:"+isDoTrackerEvent);
        if (isDoTrackerEvent) {
            new Handler().postDelayed(() -> {
                doTrackerEvent(event);
            }, 10);
            return;
        }
        isDoTrackerEvent = true;
            WinTools.getActivity().runOnUiThread(()-> {
                try {
                    for (Map.Entry<String,ArrayList<EventCall>> en : aEvents.entrySet()) {
                        if (en.getKey().equals(event)) {
                            for (final EventCall e : en.getValue()) {
                                if (e.use) {
                                    doEventsName(e.name);
                                    e.use = false;
                                    final String url = e.url;
                                    // The request is posted rather than sent inline, so all
                                    // matching entries are marked used before any request goes
                                    // out.
                                    new Handler().postDelayed(() -> {
                                        XMLTransport.getInstance().api(url, null);
                                    },0);
                                    Log.i(TAG, "call: "+e.name+"  url:"+e.url);
                                }
                            }
                        }
                    }
                    // Reported once per doTrackerEvent call, even when no URL matched the event.
                    collMetrics(event);
                } catch (ConcurrentModificationException e) {
                    e.printStackTrace();
                }
            });
        isDoTrackerEvent = false;
    }

    /**
     * Reports each tracker name to metrics only the first time it fires for this AdPlay.
     */
    private void doEventsName(String event) {
        int index = aCallEvents.indexOf(event);
        if (index == -1) {
            aCallEvents.add(event);
            collMetrics(event);
            Log.i(TAG, "ads index: "+AdManager.getAdsIndex()+" call events: "+event);
        }
    }

    /**
     * Fires every unused URL under the exact percentage key. It then drops any named-event list
     * whose name is that number as text, e.g. "25".
     */
    private void doTracker(final int key) {
        if(aCounters.get(key) == null) {
            return;
        }
        {
            ArrayList<EventCall> events = aCounters.get(key);
            if (events != null) {
                for (EventCall e : events) {
                    if (e.use) {
                        e.use = false;
                        doEventsName(e.name);
                        XMLTransport.getInstance().api(e.url, null);
                        Log.i(TAG, "call: "+e.name+"  url:" + e.url);
                    }
                }
            }
        }
        aEvents.remove(String.valueOf(key));
    }


    public interface PreparePlayListener {
        void onComplete(boolean prepare);
    }
    /**
     * Reports true as soon as a media file is known. Otherwise it loads the wrapped tag, keeps
     * only the first returned ad and recurses, so nested wrappers are followed until one yields
     * media or none remain. On a load error only adv_error_load is broadcast, and the listener is
     * not called.
     */
    public void preparePlay(PreparePlayListener listener) {
        if (mediaFile == null) {
            if (inLine.VASTAdTagURI != null) {
                Log.i(TAG, "AdPlayDialog VASTAdTagURI:" + inLine.VASTAdTagURI);
                // The tag URI is trimmed, turned into a request URL by the banner, then passed
                // through UniqueManager.updateUrl before loading.
                String loadUrl = banner.getUrl(inLine.VASTAdTagURI.trim());
                loadUrl = UniqueManager.updateUrl(loadUrl);
                VastLoader.getInstance().load(loadUrl, new VastLoader.LoadVast() {
                    @Override
                    public void onLoad(XmlData data) {
                        if (data == null) {
                            Log.i(TAG, "AdPlayDialog  ads: "+0);
                        } else {
                            Log.i(TAG, "AdPlayDialog  ads: "+data.getAds().length);
                            XMLVastModels.Ad[] ads = data.getAds();
                            if (ads.length > 0) {
                                ad = ads[0];
                                AdPlay.this.init();
                                preparePlay(listener);
                                return;
                            }
                        }
                        listener.onComplete(false);
                    }

                    @Override
                    public void onError(int error, Message msg) {
                        Log.i(TAG, "AdPlayDialog onError:"+error);
                        action("adv_error_load", 0, null);
                    }
                });
            } else {
                listener.onComplete(false);
            }
        } else  {
            listener.onComplete(true);
        }
    }

    /**
     * Reports the chosen media type to metrics and hands the file to the player via ad_play; if
     * there is no media, it broadcasts ad_empty instead.
     */
    public void play() {
        preparePlay(new PreparePlayListener() {
            @Override
            public void onComplete(boolean prepare) {
                if (prepare) {
                    collMetrics(mediaFile.getType());
                    Log.i(TAG,"VastLoader AdPlayDialog:"+mediaFile.getValue()+" type:"+mediaFile.getType());
                    action("ad_play", 0, mediaFile);
                } else {
                    Log.i(TAG,"AdPlayDialog:empty");
                    action("ad_empty", 0, null);
                    collMetrics("empty");
                }
            }
        });
    }

    public void cancel() {

    }

}
