/*
 * Creates and stores the identifiers that ad requests use, and holds the cookie store that
 * XMLTransport shares. init reuses a stored id or fetches a new one, then hashes the device id
 * into a key and sends a request whose response is ignored. md5 turns any string into a lowercase
 * hex digest.
 */
package ag.advertising.unique;

import ag.a24h.api.Device;
import ag.a24h.api.Message;
import ag.advertising.utils.XMLTransport;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.loopj.android.http.PersistentCookieStore;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AdFoxUnique {
    private static final String TAG = AdFoxUnique.class.getCanonicalName();
    private static String adfox;
    private static String yandexKey;

    private static PersistentCookieStore cookieStore;
    /**
     * Created on first use and returned to every XMLTransport request, so cookies are kept across
     * requests.
     */
    public static PersistentCookieStore getCookieStore(){
        if(cookieStore == null)
            cookieStore = new PersistentCookieStore(GlobalVar.GlobalVars().app());

        return cookieStore;
    }

    public static String md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
            // Hashes the bytes in the platform default charset.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF stops negative bytes from sign-extending; the loop then pads
                // to two digits, so byte 0x0A becomes "0a" and the result is 32 characters long.
                StringBuilder h = new StringBuilder(Integer.toHexString(0xFF & aMessageDigest));
                while (h.length() < 2)
                    h.insert(0, "0");
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Returned only when the runtime has no MD5 digest.
        return "";
    }

    public static String getYandexKey() {
        return yandexKey;
    }

    public static void init() {
        adfoxOld();

        yandexKey = md5(Device.getAndroidDeviceID());
        // The response is discarded. The request still goes through XMLTransport, which attaches
        // the shared cookie store.
        String url = "https://an.yandex.ru/mapuid/adfox/" + yandexKey + "?&jsredir=1";
        new XMLTransport().api(url, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String text) {
                // N/A
            }

            @Override
            public void onError(int error, Message message) {
                // N/A
            }
        });
    }

    /**
     * Gson target for the JSON reply, mapping "lpd_id" to lpdID.
     */
    static class lpdId implements Serializable {
        @SerializedName("lpd_id")
        public String lpdID;
    }

    public static void adfoxOld() {
        adfox = GlobalVar.GlobalVars().getPrefStr("adfox");
        // A stored id is reused; only an empty preference triggers a network request.
        if (adfox.isEmpty()){
            // pr is a random number from 0 to 10000 inclusive.
            String url = "http://ads.adfox.ru/ADFOX_OWNER_ID/getid?pr=" + Math.round(Math.random() * 10000) + "&t=json";
            new XMLTransport().api(url,  new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String text) {
                    Gson gson = new Gson();
                    try {
                        lpdId id = gson.fromJson(text, lpdId.class);
                        // A null parse result, such as from an empty reply, leaves the stored id
                        // unchanged.
                        if (id == null)
                            return;
                        adfox = id.lpdID;
                        Log.i(TAG, "adfox:"+adfox);
                        GlobalVar.GlobalVars().setPrefStr("adfox", adfox);
                    }catch (JsonSyntaxException e){
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(int error, Message message) {

                }
            });
        }else{
            Log.i(TAG, "adfox: "+adfox);
        }
    }

    /**
     * Returns the URL unchanged.
     */
    public static String updateUrl(String url) {
        return url;
    }
}
