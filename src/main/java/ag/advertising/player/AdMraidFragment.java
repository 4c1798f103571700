/*
 * Shows an MRAID-style ad in a WebView instead of a video player. The media file's URL is fetched
 * through XMLTransport, and the response is handed to a MraidWebInterface that is exposed to page
 * scripts as "android". A bundled local HTML page is then loaded to render it. Playback controls
 * from the base class are kept hidden, and pause, resume and stop do nothing.
 */
package ag.advertising.player;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.Channel;
import ag.advertising.MraidWebInterface;
import ag.advertising.models.XMLVastModels;
import ag.advertising.utils.XMLTransport;
import ag.common.data.ResponseObject;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class AdMraidFragment extends AdPlayerFragment {
    protected static final String TAG = AdMraidFragment.class.getSimpleName();
    private WebView webView;
    private MraidWebInterface mraidWeb;

    /**
     * Arguments go into the Bundle under the base class keys, so AdPlayerFragment.onCreate can
     * restore them when the fragment is recreated.
     */
    static public AdMraidFragment newInstance(final XMLVastModels.MediaFile mediaFile, final Channel.QuickPackets[] packets, boolean allowDisable){
        final AdMraidFragment fragment = new AdMraidFragment();
        final Bundle args = new Bundle();
        args.putSerializable(ARG_URL, mediaFile);
        args.putSerializable(ARG_PACKETS, packets);
        args.putBoolean(ARG_ALLOW_DISABLE, allowDisable);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Order matters: init looks up views in the inflated layout, initWeb needs the WebView
        // from that layout, and playMRAID needs both the configured WebView and the mediaFile
        // restored in onCreate.
        mMainView = inflater.inflate(R.layout.fragment_ad_mraid, container, false);
        init();
        initWeb();
        playMRAID();
        return mMainView;
    }

    @Override
    protected void onEvent(final String type, final long param, final Intent data) {
        // The base class handles the shared ad events first; this override adds only the skip
        // request, which it relays as "ad_skip_coll".
        super.onEvent(type, param, data);
        switch (type){// обработка команд на событие полученные во время выполнения
            case "ad_skip_coll_start":
                action("ad_skip_coll", 0);
                break;
        }
    }

    @Override
    void resume() {}
    @Override
    void stop() {}
    @Override
    void pause() {}

    /**
     * Reached from the base play(mediaFile) after initControls, so playMRAID hides the controls
     * that call just showed and then reloads with the new media file.
     */
    @Override
    void play(){ playMRAID();}
    private void initWeb(){
        webView = mMainView.findViewById(R.id.webView);
        webView.setWebChromeClient(new WebChromeClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setDatabaseEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false); // must enable to play video
        webSettings.setSupportZoom(true);

        // playMRAID later replaces this background with a transparent one.
        webView.setBackgroundColor(getResources().getColor(R.color.activeColor));
        webView.setPadding(0,0,0,0);
        int scale = getScale();
        webView.setInitialScale(scale);
    }
    /**
     * Returns the scale in percent relative to a layout 1280 pixels wide: a 1920-pixel display
     * gives 150, and a 1280-pixel display gives 100. Without a window manager it returns 1280.
     */
    private int getScale() {
        final WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if(wm == null) return 1280 ;
        final Display display = wm.getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);
        int width = size.x;
        Log.i(TAG, "width:" + width);
        return (int) (((double)width / 1280) * 100);
    }
    @Override
    public void setAllowDisable(boolean allow) {
        super.setAllowDisable(allow);
        disableControls();
    }
    private void playMRAID(){
        disableControls();
        final Uri uri = Uri.parse(mediaFile.getValue());
        mraidWeb = new MraidWebInterface(getContext(), uri.toString());
        webView.addJavascriptInterface(mraidWeb, "android");
        webView.setBackgroundColor(Color.TRANSPARENT);
        new Handler().postDelayed(() -> {
            webView.requestFocus();
        }, 100);
        // The page is loaded only after the data arrives, so setData has already run before the
        // WebView starts loading the page.
        XMLTransport.getInstance().api(uri.toString(), new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(final String response) {
                mraidWeb.setData(response);
                webView.loadUrl("file:///android_asset/html/advertising.html");
            }

            @Override
            public void onError(final int code, final Message message) {
                // A failed fetch is reported as "ad_error" with param 0, and the page is not
                // loaded.
                action("ad_error", 0);
            }
        });
        Log.i(TAG, "htmlVideoUri:" + uri.toString());
    }
}
