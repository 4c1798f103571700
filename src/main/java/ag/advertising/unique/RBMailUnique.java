package ag.advertising.unique;

import ag.a24h.a24hApplication;
import ag.a24h.api.Device;
import ag.common.tools.GlobalVar;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Adds device parameters to ad URLs for one ad host and keeps the identifiers they use in static
 * fields.
 */
public class RBMailUnique {
    private static final String TAG = AdFoxUnique.class.getCanonicalName();
    private static String SmartId;
    private static String AndroidID;

    public static String updateUrl(String url) {
        if(url.contains("ad.mail.ru")) {
            init();
            // A URL without a query gets "?os=Android&…", and one with a query gets
            // "&os=Android&…"; every parameter ends with '&'.
            String prefix = url.contains("?") ? "&" : "?";
            url += prefix + "os=Android&";
            url += "device=AndroidTV&";
            try {
                url += "manufacture=" + URLEncoder.encode(a24hApplication.getBrand(), "UTF-8") + "&";
            } catch (UnsupportedEncodingException e) {
                // If encoding fails, the manufacture parameter is left out and the rest is still
                // appended.
                e.printStackTrace();
            }
            url += "smart_id=" + SmartId + "&";
        }
        return url;
    }

    public static void init() {
        // SmartId doubles as the run-once flag, so later calls skip the MAC lookup and the
        // preference read.
        if(SmartId != null)
            return;
        SmartId = Device.getMac();

        AndroidID = GlobalVar.GlobalVars().getPrefStr("RBMailAndroidID");
        // Generated once as the hex form of a random non-negative long, then kept in preferences
        // so later runs reuse it.
        if(AndroidID.isEmpty()){
            AndroidID = Long.toHexString(Math.round(Math.random() * Long.MAX_VALUE));
            GlobalVar.GlobalVars().setPrefStr("RBMailAndroidID", AndroidID);
        }
    }

}
