/*
 * Plays one VAST media file full screen, either as an mp4 through an ExoPlayer instance or as an
 * HTML creative inside a WebView, and reports its progress as named actions. onCreate builds the
 * player and the WebView, then starts playback if a media file was set beforehand with
 * setMediaFile; play(MediaFile) can switch to another file later from any thread. A one-thread
 * scheduler posts a message every 10 ms to a static Handler, which calls updateTimer on the dialog
 * held in the static self field, and that emits ad_duration, ad_progress and ad_complete. Events
 * arriving through onEvent drive the countdown label, pause, resume, stop and dismissal, and
 * onDetachedFromWindow stops the scheduler and releases the player.
 */
package ag.advertising;

import ag.a24h.R;
import ag.a24h.api.models.Channel;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.EventDialog;
import ag.advertising.models.XMLVastModels;
import ag.advertising.utils.XMLTransport;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AdPlayDialog extends EventDialog  implements Player.EventListener {

    protected static final String TAG = AdPlayDialog.class.getSimpleName();

    private  DefaultTrackSelector trackSelector;
    private SimpleExoPlayer player;

    private PlayerView mVideo;
    private WebView webView;
    private MraidWebInterface mraidWeb;

    private TextView timeView;
    /**
     * Makes ad_complete fire once per playVideo call; updateTimer and onPlayerStateChanged both
     * check and set it, and playVideo resets it.
     */
    private boolean AdComplete = false;
    /**
     * Starts at -1 so the first position read, even 0, differs from it and produces an ad_progress
     * action.
     */
    private long positionPlayback = -1;
    /**
     * While the player does not yet know the length it returns a negative value, so duration stays
     * at or below 0 and ad_duration is sent on every tick until a real length arrives.
     */
    private long duration = 0;

    private ScheduledExecutorService myScheduledExecutorService;

    private Channel.QuickPackets[] quickPackets;

    private XMLVastModels.MediaFile mediaFile;
    private boolean allowDisable = false;

    /**
     * Lets the static monitorHandler reach the live dialog; set in onCreate and cleared on detach
     * only if it still points at this instance, so a newer dialog's reference survives an older
     * one's teardown.
     */
    private static AdPlayDialog self;

    AdPlayDialog(EventsActivity activity) {
        super( activity, R.style.full_screen_dialog );
    }

    public void setPackets( Channel.QuickPackets[] quickPackets) {
        this.quickPackets = quickPackets;
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        Log.i(TAG, "create");
        self = this;

        // Create your dialog's content here
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        setContentView( R.layout.dialog_ad_play );

        timeView = findViewById( R.id.time_view );

        // Set the dialog to fill the whole screen
        Window window = getWindow();
        if( window != null ) {
            window.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT );
            window.setBackgroundDrawableResource( R.color.MenuDialogThemeColor );
            window.getAttributes().windowAnimations = R.style.AdDialogAnimation;
        }

        mVideo = findViewById( R.id.Video );
        // initVideo and initWeb need mVideo and webView found first, and play below needs both the
        // player and the WebView to exist.
        initVideo();

        initWeb();

        if( mediaFile != null ) {
            play();
        }
    }

    /**
     * Read by initControls to show and make focusable the payment button, so it only takes effect
     * if set before play runs.
     */
    void setAllowDisable( boolean allow) {
        this.allowDisable = allow;
    }

    /**
     * Only stores the file; playback starts in onCreate. The argument must be non-null because its
     * value is logged here.
     */
    void setMediaFile( XMLVastModels.MediaFile mediaFile) {
        Log.i(TAG, "setMediaFile:" + mediaFile.getValue() );
        this.mediaFile =  mediaFile;
    }

    /**
     * Stores the file, then plays it on the UI thread only if the dialog is still showing; with no
     * owner activity the file is kept but nothing plays.
     */
    public void play(XMLVastModels.MediaFile mediaFile) {
        Log.i(TAG, "play:" + mediaFile.getValue());
        this.mediaFile =  mediaFile;
        if( getOwnerActivity() != null ) {
            getOwnerActivity().runOnUiThread(
                    () -> {
                        if( isShowing() )
                            play();
                    } );
        }
    }

    /**
     * Hides the payment button and the timer label for HTML creatives.
     */
    private void disableControls() {
        findViewById( R.id.payment ).setVisibility( View.GONE );
        findViewById( R.id.time_view ).setVisibility( View.GONE);
        findViewById( R.id.payment ).setVisibility( View.GONE );

    }

    /**
     * The timer label doubles as the click target, sending ad_click with the current content
     * position; focus is moved to it last, which is why play reads the payment focus first.
     */
    private void initControls() {
        if( findViewById( R.id.payment ) != null ) {
            findViewById( R.id.payment ).setVisibility( allowDisable ? View.VISIBLE: View.GONE);
            findViewById( R.id.payment ).setFocusable( allowDisable );
        }
        findViewById( R.id.payment ).setVisibility( allowDisable ? View.VISIBLE: View.GONE);
        findViewById( R.id.payment ).setFocusable( allowDisable );

        findViewById( R.id.time_view ).setVisibility( View.VISIBLE);
        findViewById( R.id.time_view ).setOnClickListener( view -> {
            action(  "ad_click", player.getContentPosition() );
            Log.i(TAG, "ad_click");
        } );
        findViewById( R.id.payment ).setOnClickListener( view -> {
            action(  "ad_payment", player.getContentPosition() );
            Log.i(TAG, "ad_payment");
        } );

        findViewById( R.id.time_view ).requestFocus();
}

    private DataSource.Factory buildDataSourceFactory() {
        return GlobalVar.GlobalVars().app().buildDataSourceFactory();
    }

    /**
     * Fills the payment label with the first quick packet's total price, formatted by the
     * application; with no packets the label keeps its layout text.
     */
    private void showQuickPackets(){
        if( quickPackets != null && quickPackets.length > 0) {
            ((TextView) findViewById(R.id.payment)).setText(activity.getString(R.string.adv_payment, GlobalVar.GlobalVars().app().amount(quickPackets[0].totalPrice)));
        }
    }

    /**
     * Carries focus across a switch of media file so playVideo can put it back on the payment
     * button.
     */
    private boolean paymentFocused;

    /**
     * Chooses the path by MIME type: video/mp4 plays in the PlayerView, text/html in the WebView;
     * any other type changes neither view and plays nothing.
     */
    private void play() {
        // Read before initControls moves the focus to time_view.
        paymentFocused = findViewById( R.id.payment ).isFocused();
        String host_url = mediaFile.getType();

        if( host_url.equals( "video/mp4" )) {
            initControls();
            mVideo.setVisibility( View.VISIBLE );
            webView.setVisibility( View.GONE );
            playVideo();
        }

        if( host_url.equals(  "text/html" )) {
            disableControls();
            mVideo.setVisibility( View.GONE );
            webView.setVisibility( View.VISIBLE );
            if( getOwnerActivity() != null ) {
                getOwnerActivity().runOnUiThread(this::playMRAID);
            }
        }
    }

    /**
     * Exposes a MraidWebInterface to page script as "android", then fetches the creative's HTML;
     * on success the HTML goes into the bridge and the local advertising.html asset is loaded to
     * read it back through getHtml, and on failure ad_error is sent with 0.
     */
    private void playMRAID() {
        if( getOwnerActivity() != null ) {
            Uri htmlVideoUri = Uri.parse(mediaFile.getValue());
            mraidWeb = new MraidWebInterface(getOwnerActivity().getBaseContext(), htmlVideoUri.toString());
            webView.addJavascriptInterface(mraidWeb, "android");
            webView.setBackgroundColor(Color.TRANSPARENT);
            // Focus is requested 100 ms later through a Handler rather than at once.
            new Handler().postDelayed( () -> webView.requestFocus(),100);

            XMLTransport.getInstance().api(htmlVideoUri.toString(), new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String content) {
                    mraidWeb.setData(content);
                    webView.loadUrl("file:///android_asset/html/advertising.html");
                }

                @Override
                public void onError(int code, ag.a24h.api.Message message) {
                    action("ad_error", 0);
                }
            });

            Log.i(TAG, "htmlVideoUri:" + htmlVideoUri.toString());
        }
    }

    /**
     * Restarts the one-shot completion flag, registers the owner activity globally, then prepares
     * a progressive source for the file URL and starts it at once with setPlayWhenReady.
     */
    private void playVideo() {
        initControls();
        AdComplete = false;

        webView.setVisibility( View.GONE );

        if( getOwnerActivity() != null ) {
            GlobalVar.GlobalVars().setActivity(getOwnerActivity());
        }

        Uri htmlVideoUri = Uri.parse(mediaFile.getValue());

        DataSource.Factory dataSourceFactory = buildDataSourceFactory();

        MediaSource videoSource =
                new ProgressiveMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(htmlVideoUri);

        player.prepare(videoSource);
        player.setPlayWhenReady(true);

        showQuickPackets();

        // Puts focus back where it was before play called initControls, which had moved it to the
        // timer label.
        if( paymentFocused ){
            findViewById( R.id.payment).requestFocus();
        } else {
            findViewById( R.id.time_view).requestFocus();
        }
    }

    /**
     * JavaScript is on because the asset page talks to the "android" bridge, and media in it may
     * start without a user gesture.
     */
    private void initWeb() {
        webView =  findViewById( R.id.webView );
        webView.setWebChromeClient( new WebChromeClient () );
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled( true );
        webSettings.setAllowContentAccess( true );
        webSettings.setAllowFileAccess( true );
        webSettings.setAllowUniversalAccessFromFileURLs( false );
        webSettings.setAllowFileAccessFromFileURLs( false );
        webSettings.setDatabaseEnabled( true );
        webSettings.setMediaPlaybackRequiresUserGesture( false );
        webSettings.setSupportZoom( true );

        webView.setBackgroundColor( getContext().getResources().getColor( R.color.activeColor ));

        webView.setPadding(0,0,0,0);
        webView.setInitialScale( getScale() );
    }

    /**
     * Gives the WebView's initial scale in percent against a 1280 px wide layout, e.g. a 1920 px
     * screen gives 1920 / 1280 * 100 = 150 and a 1280 px one gives 100; it returns 1280 when no
     * WindowManager is available.
     */
    private int getScale(){
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if(wm == null) return 1280;
        Display display = wm.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        final int width = point.x;
        Log.i(TAG, "width:" + width);
        // percent scale relative to a 1280px wide layout
        return (int) (width / 1280.0d * 100.0d);
    }

    /**
     * Builds the player with an adaptive track selector and renderers that prefer extension
     * decoders, hides the built-in controller, and registers this dialog for player state and
     * errors.
     */
    private void initVideo() {
        mVideo.setFocusable( false );
        mVideo.setFocusableInTouchMode( false );

        DefaultTrackSelector.Parameters trackSelectorParameters = new DefaultTrackSelector.ParametersBuilder(getContext()).build();
        final ExoTrackSelection.Factory adaptiveTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory();
        trackSelector = new DefaultTrackSelector( getContext(), adaptiveTrackSelectionFactory );
        trackSelector.setParameters( trackSelectorParameters );

        DefaultRenderersFactory renderersFactory =
                new DefaultRenderersFactory(getContext());
        renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);

        player = new SimpleExoPlayer.Builder(getContext(), renderersFactory).build();

        mVideo.setUseController(false);
        mVideo.setPlayer(player);
        player.addListener( this );

        myScheduledExecutorService = Executors.newScheduledThreadPool( 1 );
        // The first run is immediate, then one every 10 ms after the previous one ends; each run
        // only posts a message, so updateTimer runs on the handler's looper thread rather than on
        // the scheduler thread.
        myScheduledExecutorService.scheduleWithFixedDelay(
                () -> {
                    monitorHandler.sendMessage(monitorHandler.obtainMessage() );
                },
                0, 10, TimeUnit.MILLISECONDS );

        action("pause", 0 );
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
         // Covers the case where playback ended before updateTimer saw a position inside the last
         // second.
         if (playbackState == Player.STATE_ENDED && !AdComplete) {
            AdComplete = true;
            action( "ad_complete", 0 );
         }
    }

    /**
     * Every playback error is reported as ad_error with param 0.
     */
    @Override
    public void onPlayerError(ExoPlaybackException error) {
        action("ad_error", 0);
    }

    /**
     * Messages carry no data; each one just triggers updateTimer on whichever dialog self holds at
     * that moment.
     */
    private static final Handler monitorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if( self != null ) self.updateTimer();
        }
    };

    @Override
    protected void onEvent( String event, long param, Intent data ){
        super.onEvent( event, param, data );

        // ad_till_end and ad_till_skip carry seconds for the label; the player null checks are
        // there because releasePlayer clears it on detach. ad_cancel stops the ticker and closes
        // the dialog, while adv_complete only stops the ticker and leaves the dialog open.
        switch ( event ){
            case "ad_till_end":
                show_Time( param );
                break;
            case "ad_till_skip":
                show_skip_time( param );
                 break;
            case "ad_skip":
                show_skip();
                break;
            case "ad_stop":
                Log.i(TAG, "action: " + event );
                if( player != null ){
                    player.setPlayWhenReady( false );
                    player.stop();
                }
                break;
            case "ad_pause":
                if( player != null ){
                    player.setPlayWhenReady( false );
                }
                break;
            case "ad_resume":
                Log.i(TAG, "ad_resume" );
                if( player != null ){
                    player.setPlayWhenReady( true );
                }
                break;
            case "ad_cancel":
                myScheduledExecutorService.shutdown();
                dismiss();
                break;
            case "adv_complete":
                myScheduledExecutorService.shutdown();
                break;
        }
    }

    private void show_skip() {
        timeView.setText( "Пропустить" );
    }

    /**
     * The seconds are put into the adv_skip string through GlobalVar.decline with "sec"; without
     * an owner activity the label is left unchanged.
     */
    private void show_skip_time(long sec) {
        if( getOwnerActivity() != null ) {
            timeView.setText(getOwnerActivity().getResources().getString( R.string.adv_skip,
                    GlobalVar.decline(sec,"sec" )));
        }
    }

    /**
     * Same as show_skip_time but with the adv_remain string.
     */
    private void show_Time(long sec) {
        if( getOwnerActivity() != null ) {
            timeView.setText(getOwnerActivity().getResources().getString( R.string.adv_remain,
                    GlobalVar.decline(sec, "sec")));
        }
    }

    /**
     * Does nothing while hidden or after playback ended. ad_progress is sent only when the
     * position moved, so a paused player sends none; with a 15000 ms ad, ad_complete goes out at
     * the first tick where the position reaches 14000, before STATE_ENDED, and AdComplete then
     * stops onPlayerStateChanged from sending it again.
     */
    protected void updateTimer() {
        if( !isShowing() ) return;
        if( player.getPlaybackState() == Player.STATE_ENDED ) return;
        if(  duration <= 0 || ( duration != player.getDuration()) ) {
            duration = player.getDuration();
            action("ad_duration", duration );
        }
        if( isPlaying() ) {
            long position = player.getCurrentPosition();
            if( position != positionPlayback ){
                action("ad_progress", position );
                positionPlayback = position;
                if( player.getDuration() > 0 && position >= ( player.getDuration() - 1000 ) ) { // last second
                    if ( !AdComplete ) {
                        AdComplete = true;
                        action("ad_complete", position);
                    }
                }
            }
        }
    }

    /**
     * Counts as playing when set to play and not ended, including while buffering; false once the
     * player is released.
     */
    protected boolean isPlaying(){
        if( player == null ) return false;
        return player.getPlayWhenReady() && player.getPlaybackState() != Player.STATE_ENDED;
    }

    /**
     * A back key press on key down is sent as ad_skip_coll with the playback position and consumed
     * without reaching the dialog's default handling; other keys, and back on key up, go to super.
     * The result is true if either path handled the key.
     */
    @Override
    public boolean dispatchKeyEvent( KeyEvent event ) {
        boolean result = false;
        if( event.getAction() == KeyEvent.ACTION_DOWN ){
            Log.i(TAG, "dispatchKeyEvent: " + event.getKeyCode() );

            if( GlobalVar.isBack( event ) ){
                action("ad_skip_coll", player == null ? 0 : player.getContentPosition());
                result = true;
            }
        }

        if( result == false && !super.dispatchKeyEvent( event )){
            return false;
        }
        return true;
    }

    @Override
    public void show(){
        Log.i(TAG,"show()");
        super.show();
    }

    @Override
    public void dismiss(){
        Log.i(TAG,"dismiss" );
        // Gives the global activity reference back to the owner activity before the dialog closes.
        if( getOwnerActivity() !=  null ) {
            GlobalVar.GlobalVars().setActivity(getOwnerActivity());
        }
        super.dismiss();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The user is navigating away from this dialog, release the player.
        if( myScheduledExecutorService != null ) {
            myScheduledExecutorService.shutdown();
        }
        // Drops ticks that were posted but not yet handled so none reaches updateTimer after
        // release.
        monitorHandler.removeCallbacksAndMessages( null );
        if( self == this ) {
            self = null;
        }
        releasePlayer();
    }

    /**
     * Safe to call twice because player is nulled after release, which also makes the null checks
     * in onEvent and isPlaying see it as gone.
     */
    private void releasePlayer() {
        Log.i( TAG,"releasePlayer" );
        if (player != null) {
            player.release();
            player = null;
            trackSelector = null;
        }
    }
}
