/*
 * JavaScript bridge for the HTML ad page: methods marked JavascriptInterface are callable from
 * page script, which reads the creative URL and fetched HTML, logs, shows toasts and reports close
 * and events. close and a "ready" event become global ad_complete and ad_start actions. setData
 * must run before the page calls getHtml, or it gets null.
 */
package ag.advertising;

import ag.common.tools.GlobalVar;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

public class MraidWebInterface {
    Context mContext;

    private String mraidHtml;
    private String url;

    public MraidWebInterface(Context c, String url ) {
        mContext = c;
        this.url = url;
    }

    /**
     * Not exposed to script; the dialog calls it once the HTML has loaded.
     */
    public void setData( String html ){
        mraidHtml = html;
    }

    @JavascriptInterface
    public void showToast(String mes ) {
        Toast.makeText(mContext, mes, Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public void log( String mes ) {
        Log.i("JavaScript", mes );
    }

    @JavascriptInterface
    public String getUrl() {
        return url;
    }

    @JavascriptInterface
    public String getHtml() {
        return mraidHtml;
    }

    @JavascriptInterface
    public void close() {
        Log.i("JavaScript", "close" );
        // Reports completion through the global action bus rather than closing anything itself.
        GlobalVar.GlobalVars().action("ad_complete", 0 );
        Log.i("JavaScript", "ad_complete" );
    }

    @JavascriptInterface
    public void event( String eventName,  String eventValue) {
        Log.i("JavaScript",  "eventName:" + eventName + " eventValue:" + eventValue );
        // Only "ready" is acted on; other event names are just logged.
        switch ( eventName ){
            case "ready":
                GlobalVar.GlobalVars().action("ad_start", 0 );
                break;
        }
    }
}
