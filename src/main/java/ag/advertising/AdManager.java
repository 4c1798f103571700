package ag.advertising;

import ag.a24h.Login2Activity;
import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.AdLinks;
import ag.a24h.api.models.Channel;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.dialog.DialogTools;
import ag.a24h.dialog.NumbersDialog;
import ag.a24h.settings2.Settings2Activity;
import ag.advertising.common.Events;
import ag.advertising.models.XMLVastModels;
import ag.advertising.models.XmlData;
import ag.advertising.unique.UniqueManager;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import es.dmoral.toasty.Toasty;

/**
 * Runs one pre-roll ad session. Parsed VAST ads queued in adsListLoad play first. Then each
 * pre_roll banner URL is loaded in turn, and its ads are appended to the queue. The result is
 * reported once through AdvertisingEventsListener.
 */
public class AdManager extends Events {
    protected static final String TAG = AdManager.class.getSimpleName();

    /**
     * Static, so the position in adsListLoad is shared by every instance. Each session resets it.
     */
    private static int adsIndexLoad = 0;

    public enum AdvertisingStatus {ok, empty, none, field, skip}

    /**
     * Position in the banner list adsList. It is static because getAdsIndex() reads it for
     * metrics.
     */
    private static int adsIndex = 0;

    private ArrayList<AdLinks.Banner> adsList;
    private AdvertisingEventsListener advertisingEventsListener;
    private AdvertisingStatus advertisingStatus;
    private ArrayList<XMLVastModels.Ad> adsListLoad = new ArrayList<>();
    /**
     * Milliseconds, compared against System.currentTimeMillis() in advertisingTime().
     */
    private static long lastTimeAdvertising = 0;
    private static String currentPlace;
    private AdLinks adLinks;
    private AdPlayDialog adPlayDialog;
    private Channel channel;
    private AdLinks.Banner currentBanner;
    Channel.QuickPackets[] quickPackets;
    private AdPlay adPlayCurrent;
    private static AdManager manager;
    /**
     * Set while a guest or payment dialog is open, so a second payment request is ignored.
     */
    protected boolean isSkip = false;

    @Override
    protected void onEvent(String key, long intVal, Intent intent) {
        switch (key) {
            case "on_activity_result":
                if (intVal == ActivityResult.hide_dialog.index()) {
                    if (channel != null)
                        channel.playBack(0, Channel.bPlaybackLive, true, true);
                }
                break;
            // Any finished ad marks the session ok. The current player is destroyed before the
            // next one starts.
            case "ad_finish":
                advertisingStatus = AdvertisingStatus.ok;
                if (adPlayCurrent != null) {
                    adPlayCurrent.destroy();
                    adPlayCurrent = null;
                }
                playNext();
                break;
            case "ad_skip_coll":
                skip();
                break;
            case "ad_payment":
                payment();
                break;
            case "ad_play":
                play((XMLVastModels.MediaFile) intent.getSerializableExtra("obj"));
                break;
            // With an ad playing, only that ad is cancelled; with none, the session ends at once.
            case "adv_cancel":
                if (adPlayCurrent != null)
                    adPlayCurrent.cancel();
                else
                    complete();
                break;
            // A banner load error ends the whole session with status field instead of moving on to
            // the next banner.
            case "adv_error_load":
                advertisingStatus = AdvertisingStatus.field;
                complete();
                break;
            case "adv_complete":

                WinTools.getActivity().setResult(ActivityResult.ad_return.index());
                Log.i(TAG, "adv_complete: " + ActivityResult.ad_return.index());
                complete();
                break;
        }
    }

    /**
     * Resetting the last ad time to 0 makes advertisingTime() true for any realistic period.
     * complete() is posted 10 ms after the cancel broadcast rather than run inline.
     */
    protected void skip() {
        advertisingStatus = AdvertisingStatus.skip;
        action("adv_cancel", 0L);
        AdManager.setLastTimeAdvertising(0);
        new Handler().postDelayed(() -> complete(), 10);
    }

    /**
     * Pauses the ad and opens the login prompt for guests or the packet picker for users. The ad
     * resumes on refusal or cancel.
     */
    protected void payment() {
        if (isSkip) {
            return;
        }
        isSkip = true;
        action("ad_pause", 0L, null);

        if (Users.isGuest())
            startGuest();
        else
            startPayment();
    }

    /**
     * Choice 0 opens login with request code 100 for this channel; any other choice resumes the
     * ad. Dismissing the dialog re-enables payment.
     */
    private void startGuest() {
        Metrics.event("guest_advertising_register", channel.id);
        DialogTools.confirm(WinTools.getString(R.string.enter_title),
                WinTools.getString(R.string.enter_message),
                WinTools.getString(R.string.enter_message_no_ad),
                WinTools.getString(R.string.enter_message_ok_ad),
                (dialog, which) -> {
                    Activity activity = DialogTools.getActivity();
                    if (activity instanceof EventsActivity)
                        ((EventsActivity) activity).restoreView();
                    if (which == 0) {
                        Metrics.event("guest_advertising_start", channel.id);
                        // Reuses the class of a running Login2Activity when one exists.
                        Class<?> cls = Login2Activity.self != null ? Login2Activity.self.getClass() : Login2Activity.class;
                        Intent intent = new Intent(DialogTools.getActivity(), cls);
                        intent.putExtra("quickPay", true);
                        intent.putExtra("enter_phone", true);
                        intent.setAction("CHANNEL");
                        intent.setData(Uri.parse("content://" + GlobalVar.GlobalVars().app().getPackageName() + "/channel/" + channel.id));
                        DialogTools.getActivity().startActivityForResult(intent, 100);
                    } else {
                        Metrics.event("guest_advertising_register_no", channel.id);
                        action("ad_resume", 0L, null);
                    }
                });
        if (((EventsActivity) DialogTools.getActivity()).alertDialog != null) {
            ((EventsActivity) DialogTools.getActivity()).alertDialog.setOnDismissListener(dialog -> {
                isSkip = false;
            });
            ((EventsActivity) DialogTools.getActivity()).alertDialog.setOnCancelListener(dialog -> {
                Metrics.event("guest_advertising_register_no", channel.id);
                action("ad_resume", 0L, null);
            });
        }
    }

    /**
     * When parental controls and settingsAccess are both on, the packet opens only after the
     * parental code matches. A wrong code returns false and shows an error.
     */
    private void startPayment() {
        String title = WinTools.getActivity().getResources().getString(R.string.new_packets, channel.name);

        DialogTools.selectPacket(channel, title,
                WinTools.getActivity().getResources().getString(R.string.new_packets_description),
                quickPackets,
                (dialog, which) -> {
                    if (GlobalVar.GlobalVars().getPrefBoolean("settings_restrictions_parent_controls")
                            && GlobalVar.GlobalVars().getPrefBoolean("settingsAccess")
                    ) {
                        NumbersDialog.run(WinTools.getActivity(), WinTools.getString(R.string.password_enter_title_dialog),
                                new NumbersDialog.Result() {
                                    @Override
                                    public boolean onSubmit(String value) {
                                        if (Users.user == null) return false;
                                        boolean matches = value.equals(Users.user.parental_code);
                                        if (!matches) {
                                            GlobalVar.GlobalVars().error(new Message(WinTools.getString(R.string.settings_password_error)), 4L);
                                            Toasty.error(WinTools.getActivity(), WinTools.getString(R.string.settings_password_error), Toast.LENGTH_SHORT).show();
                                        }
                                        return matches;
                                    }

                                    @Override
                                    public void onHide() {
                                        dialog.dismiss();
                                        startPayment(quickPackets[which]);
                                    }
                                });
                    } else {
                        dialog.dismiss();
                        startPayment(quickPackets[which]);
                    }
                },
                (dialog, which) -> {
                    isSkip = false;
                    action("ad_resume", 0L, null);
                });
        // Backing out of the picker behaves like the negative button.
        DialogTools.getAlertDialog().setOnCancelListener(dialog -> {
            isSkip = false;
            action("ad_resume", 0L, null);
        });
    }

    /**
     * Ends the ad session with Channel.current cleared. After 100 ms it opens the settings payment
     * page 202 with the chosen packet and request code 100.
     */
    final void startPayment(Channel.QuickPackets pack) {
        isSkip = false;
        action("ad_cancel", 0L);
        if (DialogTools.getAlertDialog() != null)
            DialogTools.getAlertDialog().dismiss();

        Channel.current = null;
        complete();
        new Handler().postDelayed(() -> {
            Intent intent = new Intent(DialogTools.getActivity(), Settings2Activity.class);
            intent.putExtra("quickPay", true);
            intent.putExtra("page", 202);
            intent.putExtra("obj", pack);
            DialogTools.getActivity().startActivityForResult(intent, 100);
        }, 100);
    }

    /**
     * Quick packets load once per session, because the public play methods reset them to null. On
     * error the load retries every second. A null result keeps the field null, so the next call
     * loads again.
     */
    protected void play(XMLVastModels.MediaFile media) {
        if (quickPackets == null) {
            channel.quickPackets(new Channel.QuickPackets.Loader() {
                @Override
                public void onLoad(Channel.QuickPackets[] quickPackets) {
                    AdManager.this.quickPackets = quickPackets;
                    if (quickPackets != null && quickPackets.length > 0)
                        AdManager.this.action("play_quick_packets", 0L, quickPackets[0]);
                    AdManager.this.play(media);
                }

                @Override
                public void onError(int code, Message message) {
                    new Handler().postDelayed(() -> AdManager.this.play(media), 1000);

                }
            });
        } else {
            // Inside AdPlayActivity the file goes out as events; elsewhere it plays in a dialog.
            if (WinTools.getActivity() instanceof AdPlayActivity)
                inner_play(media);
            else
                inner_play_dialog(media);

        }
    }

    protected void inner_play(XMLVastModels.MediaFile media) {
        action("play_file", 0L, media);
        if (quickPackets != null && quickPackets.length > 0)
            action("play_quick_packets", 0L, quickPackets[0]);
    }

    /**
     * One dialog per session. Later ads reuse it, and complete() dismisses it and clears the
     * field.
     */
    protected void inner_play_dialog(XMLVastModels.MediaFile media) {

        if (adPlayDialog == null) {
            adPlayDialog = new AdPlayDialog(eventsActivity);
            adPlayDialog.setMediaFile(media);
            adPlayDialog.setPackets(quickPackets);
            adPlayDialog.setAllowDisable(adLinks.allow_disable);
            adPlayDialog.show();

        } else {
            adPlayDialog.setPackets(quickPackets);
            adPlayDialog.play(media);
        }
    }


    /**
     * Single shared manager. Later calls rebind it to the given activity instead of creating a new
     * one.
     */
    public static AdManager instance(EventsActivity eventsActivity) {
        if (manager == null)
            manager = new AdManager(eventsActivity);
        else
            manager.onCreate(eventsActivity);
        return manager;
    }

    public AdManager(EventsActivity eventsActivity) {
        super(eventsActivity);
    }

    public void play(Channel channel, Channel.Stream stream, String place, AdvertisingEventsListener advertisingEventsListener) {
        Log.i(TAG, "play");
        this.channel = channel;
        this.quickPackets = null;
        this.advertisingEventsListener = advertisingEventsListener;
        advertisingStatus = AdvertisingStatus.empty;
        currentPlace = place;
        adsIndex = 0;
        play(stream.adLinks, new XMLVastModels.Ad[0]);
    }

    public void play(Channel channel, Channel.Stream stream, String place, XMLVastModels.Ad[] ads, AdPlay adPlay, AdvertisingEventsListener advertisingEventsListener) {
        Log.i(TAG, "play");
        this.channel = channel;
        this.quickPackets = null;
        this.advertisingEventsListener = advertisingEventsListener;
        advertisingStatus = AdvertisingStatus.empty;
        currentPlace = place;
        adsIndex = 0;
        play(stream.adLinks, ads, adPlay);
    }


    public void play(Channel channel, Channel.Stream stream, String place, XMLVastModels.Ad[] ads, AdvertisingEventsListener advertisingEventsListener) {
        Log.i(TAG, "play");
        this.channel = channel;
        this.quickPackets = null;
        this.advertisingEventsListener = advertisingEventsListener;
        advertisingStatus = AdvertisingStatus.empty;
        currentPlace = place;
        // A preloaded AdPlay from AdStarter, when present, is started directly and skips the first
        // playNext(). Null ads count as an empty queue.
        this.adPlayCurrent = AdStarter.getPreoladsAdPlay();
        adsIndex = 0;
        if (this.adPlayCurrent != null) {
            this.adPlayCurrent.addCalls(eventsActivity);
            play(stream.adLinks, ads, adPlayCurrent);
        } else {
            if (ads != null)
                play(stream.adLinks, ads);
            else
                play(stream.adLinks, new XMLVastModels.Ad[0]);
        }
    }

    private void complete() {
        action("pbLoading", 0);
        Log.i(TAG, "complete");

        setLastTimeAdvertising(lastTimeAdvertising);
        collBack();

        if (adPlayDialog != null) {
            adPlayDialog.dismiss();
            adPlayDialog = null;
        } else {
            boolean isAdActivity = WinTools.getActivity() instanceof AdPlayActivity;
        }
    }

    /**
     * The listener runs on the UI thread. With no current activity it is never called.
     */
    private void collBack() {
        if (WinTools.getActivity() != null)
            WinTools.getActivity().runOnUiThread(() -> {
                if (advertisingEventsListener != null)
                    advertisingEventsListener.onComplete(advertisingStatus);
            });
    }

    /**
     * Counts across both managers: 2 banners taken here plus 1 from AdStarter gives 3.
     */
    public static int getAdsIndex() {
        return adsIndex + AdStarter.getAdsIndex();
    }

    public static String getCurrentPlace() {
        return currentPlace;
    }


    /**
     * Copies are taken so later ads can be appended. Resetting adsIndexLoad replays the queue from
     * the start.
     */
    private void play(AdLinks adLinks, XMLVastModels.Ad[] ads) {
        this.adLinks = adLinks;
        Log.i(TAG, "allowDisable:" + (adLinks.allow_disable ? 1 : 0));
        action("allow_disable", adLinks.allow_disable ? 1 : 0);
        action("pbLoading", 1);

        adsList = new ArrayList<>(Arrays.asList(adLinks.pre_roll));
        adsListLoad = new ArrayList<>(Arrays.asList(ads));
        adsIndexLoad = 0;
        playNext();
    }

    /**
     * The given player starts at once. playNext() runs on the next ad_finish.
     */
    private void play(AdLinks adLinks, XMLVastModels.Ad[] ads, AdPlay adPlay) {
        this.adLinks = adLinks;
        Log.i(TAG, "allowDisable:" + (adLinks.allow_disable ? 1 : 0));
        action("allow_disable", adLinks.allow_disable ? 1 : 0);
        action("pbLoading", 1);

        adsList = new ArrayList<>(Arrays.asList(adLinks.pre_roll));
        adsListLoad = new ArrayList<>(Arrays.asList(ads));
        adsIndexLoad = 0;
        adPlay.play();
    }

    /**
     * Null VAST data still advances to the next banner with nothing added.
     */
    private void play(AdLinks.Banner banner) {
        Metrics.advertisement("0", "request", getCurrentPlace(), getAdsIndex(), channel.id);
        String url = UniqueManager.updateUrl(banner.url);
        Log.i(TAG, "AdPlayDialog  play  : " + url);
        VastLoader.getInstance().load(url, new VastLoader.LoadVast() {

            @Override
            public void onLoad(XmlData data) {
                if (data == null) {
                    Log.i(TAG, "AdPlayDialog  ads: " + 0);
                } else {
                    Log.i(TAG, "AdPlayDialog  ads: " + data.getAds().length);

                    Collections.addAll(AdManager.this.adsListLoad, data.getAds());
                }
                AdManager.this.playNext();
            }

            @Override
            public void onError(int error, Message message) {
                Log.i(TAG, "AdPlayDialog:  error: " + error);
                GlobalVar.GlobalVars().action("adv_error_load", 1L);
            }
        });
    }

    /**
     * Order: queued ads first, then the next banner. With 2 given ads and 2 banners of 1 ad each,
     * playback runs ad, ad, load 1, ad, load 2, ad, complete.
     */
    private void playNext() {
        if (adsIndexLoad < adsListLoad.size()) {
            XMLVastModels.Ad ad = adsListLoad.get(adsIndexLoad++);
            // currentBanner is null for ads given before any banner loaded. The channel id falls
            // back to 0.
            adPlayCurrent = new AdPlay(ad, currentBanner, eventsActivity, channel != null ? channel.id : 0);
            adPlayCurrent.play();
        } else {
            if (adsIndex < adsList.size()) {
                currentBanner = adsList.get(adsIndex++);
                play(currentBanner);
            } else {
                Log.i(TAG, "adv_complete:" + adsIndex + " of " + adsList.size());
                // The adv_complete handler also sets the activity result to ad_return.
                action("adv_complete", 0L, null);
                new Handler().postDelayed(() -> complete(), 10);
            }
        }
    }

    public interface AdvertisingEventsListener {
        void onComplete(AdvertisingStatus advertisingStatus);
    }

    public static void setLastTimeAdvertising(long lastTimeAdvertising) {
        Log.i(TAG, "pariod: lastTimeAdvertising = " + lastTimeAdvertising);
        AdManager.lastTimeAdvertising = lastTimeAdvertising;
    }

    /**
     * period is in seconds. With period 600 and the last ad 700 000 ms ago, 700000 > 600000 gives
     * true. The comparison is strict.
     */
    public static boolean advertisingTime(long period) {
        Log.i(TAG, "period: diff " + ((System.currentTimeMillis() - lastTimeAdvertising) / 1000) + " lastTimeAdvertising:" + lastTimeAdvertising + " result:" + (System.currentTimeMillis() - lastTimeAdvertising > period * 1000));
        return System.currentTimeMillis() - lastTimeAdvertising > period * 1000;
    }

    public static long getLastTimeAdvertising() {
        return lastTimeAdvertising;
    }

}
