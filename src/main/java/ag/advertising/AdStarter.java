/*
 * Runs the pre-roll chain before a channel stream plays. play records the stream and position,
 * resets the shared index and walks stream.adLinks.pre_roll one banner at a time, loading each
 * banner's URL as VAST. The first banner whose first ad prepares successfully starts
 * AdPlayActivity, handing over the prepared AdPlay and the leftover ads through static fields and
 * rewriting pre_roll to the banners not yet tried. When every banner fails or returns nothing, the
 * stream plays directly, and the activity result, arriving as on_activity_result, decides between
 * playing the stream and showing the EPG.
 */
package ag.advertising;

import ag.a24h.api.Message;
import ag.a24h.api.models.AdLinks;
import ag.a24h.api.models.Channel;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.events.ActivityResult;
import ag.advertising.common.Events;
import ag.advertising.models.XMLVastModels;
import ag.advertising.models.XmlData;
import ag.advertising.unique.UniqueManager;
import ag.counters.Metrics;

import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

public class AdStarter extends Events {
    protected static final String TAG = AdStarter.class.getSimpleName();

    /**
     * Index of the next banner to try; it is incremented before the request, so during checkPlay
     * getAdsIndex gives the current banner's 1-based position, e.g. 1 for the first.
     */
    private static int adsIndex = 0;

    private Channel.Stream stream;
    private String currentPlace = null; // live/archive
    private long position;
    private Channel channel;
    private long program_id;

    private ArrayList<AdLinks.Banner> adsList;
    private AdPlay adPlayCurrent;
    private AdLinks.Banner currentBanner;

    /**
     * Ads after the first one from the VAST response, kept static together with the prepared
     * AdPlay so they outlive this object.
     */
    protected static XMLVastModels.Ad[] preoladsAds;
    protected static AdPlay preoladsAdPlay;

    private static AdStarter adStarter = null;

    public AdStarter( EventsActivity activity ) {
        super( activity );
    }

    /**
     * Keeps one starter per activity: the same activity gets the existing instance re-initialised
     * through onCreate, a different one destroys it and builds a new one.
     */
    public static AdStarter instance(EventsActivity activity) {
        if (adStarter == null || activity != adStarter.getEventsActivity()) {
            if ( adStarter != null ) {
                adStarter.destroy();
            }
            adStarter = new AdStarter( activity );
        } else {
            adStarter.onCreate(activity);
        }
        return adStarter;
    }

    /**
     * A position of 0 means live, anything else archive. stream.adLinks.pre_roll must be non-null,
     * as checkExist wraps it with Arrays.asList.
     */
    public void play( Channel channel, Channel.Stream stream, long position, long program_id ) {
        Log.i(TAG, "play?");
        this.channel = channel;
        this.stream =  stream;
        this.currentPlace = position == 0 ? "live" : "archive";
        this.position = position;
        this.program_id = program_id;
        adsIndex = 0;
        checkExist( stream.adLinks.pre_roll );
    }

    private String getCurrentPlace(){
        return currentPlace;
    }

    protected void checkExist( AdLinks.Banner[] pre_roll ){
        adsList = new ArrayList<>( Arrays.asList( pre_roll ) );
        checkNext();
    }

    /**
     * Advances through the banners via the load callbacks; an empty pre_roll list goes straight to
     * stream playback.
     */
    private void checkNext(){
        Log.i( TAG, "checkExist: adsIndex = " + adsIndex + " size: " + adsList.size() );
        if( adsIndex < adsList.size() ){
            currentBanner = adsList.get( adsIndex++ );
            checkPlay( currentBanner );
        } else {
            playbackVideo();
        }
    }

    public static int getAdsIndex() {
        return adsIndex;
    }

    /**
     * The banner URL first passes through UniqueManager.updateUrl, and a request metric is logged
     * with the channel id, so channel must be set.
     */
    private void checkPlay( AdLinks.Banner banner ){

        String url = UniqueManager.updateUrl( banner.url );

        Log.i( TAG, "AdPlayDialog  play  : " +  url  );
        Metrics.advertisement("0", "request", getCurrentPlace(),  getAdsIndex(), channel.id );

        VastLoader.getInstance().load( url, new VastLoader.LoadVast() {

            @Override
            public void onLoad(XmlData data) {
                if (data == null) {
                    Log.i(TAG, "AdPlayDialog  ads: 0");
                    checkNext();
                } else {
                    Log.i(TAG, "AdPlayDialog  ads: " + data.getAds().length );

                    if( data.getAds().length > 0 ) {
                        XMLVastModels.Ad[] ads = data.getAds();
                        // Only the first ad is prepared; e.g. with three ads, ads[0] plays and
                        // newAds holds ads[1] and ads[2].
                        adPlayCurrent = new AdPlay( ads[0], currentBanner, eventsActivity, channel == null ? 0 : channel.id  );

                        adPlayCurrent.preparePlay( success -> {
                            if( success ) {
                                Log.i(TAG, "AdPlayDialog  ads: " + success );

                                if( ads.length > 1 ) {
                                    XMLVastModels.Ad[] newAds = new XMLVastModels.Ad[ ads.length - 1 ];
                                    System.arraycopy(ads, 1, newAds, 0, ads.length - 1);
                                    Start( adPlayCurrent, newAds );
                                } else {
                                    Log.i(TAG, "AdPlayDialog  Start ");
                                    Start( adPlayCurrent, new XMLVastModels.Ad[0] );
                                }
                            } else {
                                checkNext();
                            }
                        } );
                    } else {
                        checkNext();
                    }
                }
            }

            @Override
            public void onError(int code, Message message) {
                Log.i(TAG, "error: " + code);
                // Codes from 300 to 399 end handling here; any other code moves on to the next
                // banner.
                if( !( code >= 300 && code < 400 )) {
                    checkNext();
                }
            }
        } );
    }

    public static AdPlay getPreoladsAdPlay() {
        return preoladsAdPlay;
    }

    /**
     * Copies the banners after adsIndex into a new pre_roll; e.g. with four banners and an ad
     * found on the second, adsIndex is 2 and the last two are kept.
     */
    protected void Start( AdPlay adPlay, XMLVastModels.Ad[] ads ) {
        action( "pbLoading", 1 ); // show progress bar while preparing ads

        AdLinks.Banner[] newBanners = new AdLinks.Banner[ adsList.size() - adsIndex ];
        for( int i = adsIndex; i < adsList.size(); i++ ){
            newBanners[ i - adsIndex ] = adsList.get( i );
        }

        preoladsAdPlay = adPlay;
        preoladsAds = ads;
        stream.adLinks.pre_roll = newBanners;

        // clear current
        Channel.current = null;

        Log.i( TAG, "AdPlayActivity start" );
        Intent intent = new Intent(eventsActivity, AdPlayActivity.class);
        intent.putExtra("stream", stream);
        intent.putExtra("channel_id", (long) channel.id );
        intent.putExtra("position", position);
        intent.putExtra("placement", currentPlace );
        eventsActivity.startActivityForResult( intent, 1);
    }

    @Override
    protected void onEvent( String event, long param, Intent data ) {
        super.onEvent( event, param, data );

        if( "on_activity_result".equals( event )) {
            Log.i(TAG, "on_activity_result:" + param);
            // ad_return records when an ad last played and then plays the stream, ad_return_empty
            // only plays it, and ad_return_skip clears the current channel and asks for the EPG
            // instead.
            switch (ActivityResult.getValue(((int) param))) {
                case ad_return:
                    Log.i( TAG, "ad_return");
                    AdManager.setLastTimeAdvertising( System.currentTimeMillis() );
                    Log.i( TAG, "ad_return_empty");
                    playbackVideo();
                    break;

                case ad_return_empty:
                    Log.i( TAG, "ad_return_empty");
                    playbackVideo();
                    break;

                case ad_return_skip:
                    Log.i(TAG, "ad_return_skip");
                    // clear current
                    Channel.current = null;
                    action("showEPG", 0  );

                    break;
            }
        }
    }

    /**
     * Hands control back to the channel with the saved stream, position and program id, with
     * status none and the flag false.
     */
    private void playbackVideo(){
        channel.playbackStream( stream, position, program_id, false,  AdManager.AdvertisingStatus.none  );
    }
}
