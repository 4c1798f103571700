/*
 * Collects analytics for page events, channel playback and ad impressions, and sends each one to a
 * configured metrics server as a signed GET request. All public entry points are static and share
 * one lazily created instance plus static counters and page state; init() creates the instance on
 * first use and re-runs initData() until resources have been available once. Each call_* method
 * fills a parameter map, computes an MD5 signature over a fixed-order concatenation that begins
 * with the configured key, adds it as 'sig' and hands the URL to call(). call() sends an
 * asynchronous request only when metrics are enabled in resources. initState() resets the page and
 * starts a new session.
 */
package ag.counters;

import ag.a24h.R;
import ag.a24h.api.Device;
import ag.a24h.api.Profiles;
import ag.a24h.api.Users;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.util.Base64;
import android.util.Log;

import com.jaredrummler.android.device.DeviceName;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import io.sentry.Sentry;
import io.sentry.event.BreadcrumbBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Metrics {
    private static final String TAG = Metrics.class.getSimpleName();
    /**
     * Single instance created by init(); its instance fields are filled only once initData() has
     * run with a context.
     */
    private static Metrics self = null;
    /**
     * currentPage and lastPage are sent as 'p' and 'pp'; call_event moves currentPage into
     * lastPage whenever a different page is reported.
     */
    private static String currentPage = "start";
    /**
     * Sequence number of page events in the session; page, back and backPage increment it,
     * event(metric, ...) does not, and initStatProp resets it to 0.
     */
    private static long nCounter = 0;
    private static String lastPage = "start";
    private static long app_version = 0;
    private static long currentChannel = 0;
    /**
     * playback() increments this only when the channel differs from currentChannel, so repeated
     * reports for one channel share one counter value.
     */
    private static long nPlaybackCounter = 0;
    /**
     * Incremented when advertisement() receives an ad id different from lastAd.
     */
    private static long nAdvertisementCounter = 0;
    protected static String lastAd = "";
    private String baseUrl;
    private int timeOut;
    private String Version;
    private String metrics_key;
    private String device_serials, device_serials_value;
    private String session;
    private String userAgent;
    private String vendor = "androidSTB";
    /**
     * When false, call() drops every request, although URLs and signatures are still built.
     */
    private boolean useMetrics = false;   // по умолчанию не используется

    // нужна обновление данных
    protected boolean needInitData = true;

    /**
     * Private so that instances come only from init().
     */
    private Metrics(){
        initData();
    }

    private void initStatProp(){
        nCounter = 0;
        // Each reset creates a new session id: the 32-character MD5 hex of a random fraction of
        // the current time.
        session = md5( String.valueOf( Math.random() * System.currentTimeMillis() ) );
    }

    /**
     * начальная инициализация
     */
    protected void initData(){
        // Skipped after a completed run, and also while no context or resources exist; in that
        // second case needInitData stays true, so the next init() tries again.
        if( !needInitData || WinTools.getContext()==null || WinTools.getContext().getResources()==null )
            return;


        useMetrics = WinTools.getContext().getResources().getBoolean(R.bool.metrics_use);
        baseUrl = WinTools.getContext().getResources().getString(R.string.metrics_url);
        app_version = WinTools.getContext().getResources().getInteger(R.integer.ver);
        Version = String.valueOf(WinTools.getContext().getResources().getInteger(R.integer.metrics_version));
        timeOut = WinTools.getContext().getResources().getInteger(R.integer.metrics_timeout);
        metrics_key = WinTools.getContext().getResources().getString(R.string.metrics_key);
        vendor = WinTools.getContext().getResources().getString(R.string.application_type);

        device_serials = Device.getUniqueID();

        try {
            // The URL-encoded serial goes into the 'did' parameter, while the raw serial is used
            // in signatures and breadcrumbs; if encoding fails, device_serials_value is left
            // unset.
            device_serials_value = URLEncoder.encode(device_serials, "UTF-8");
        }catch ( UnsupportedEncodingException | NoSuchFieldError | NoSuchMethodError e){
            e.printStackTrace();
        }

        initStatProp();

        if( GlobalVar.GlobalVars().app()!=null ) {
            try {
                // The user agent is the device name followed by ' v:' and the app version; if the
                // lookup throws, it stays as it was.
                userAgent = " v:" + GlobalVar.GlobalVars().app().getResources().getInteger(R.integer.ver);
                userAgent =   DeviceName.getDeviceName() +userAgent ;
            } catch (RuntimeException | NoSuchFieldError | NoSuchMethodError e) {
                e.printStackTrace();
            }
        }

        // Records the session, serial and version as Sentry breadcrumbs, so later Sentry reports
        // carry them.
        Sentry.getContext().recordBreadcrumb(
                new BreadcrumbBuilder().setMessage("session: " + session).build()
        );

        Map<String, String> m = new HashMap<>();
        m.put("session", session);
        m.put("serials", device_serials);

        Sentry.getContext().recordBreadcrumb(
                new BreadcrumbBuilder().setData(m).build()
        );

        Sentry.getContext().recordBreadcrumb(
                new BreadcrumbBuilder().setMessage("device_serials:" + device_serials).build()
        );

        if( GlobalVar.GlobalVars().app()!=null )
            Sentry.getContext().recordBreadcrumb(
                    new BreadcrumbBuilder().setMessage("version:" + GlobalVar.GlobalVars().app().getResources().getInteger(R.integer.ver)).build()
            );

        // Reached only when the context check passed; later init() calls then skip initialization.
        needInitData = false;
    }


    /**
     * Forces initialization, so a session exists even before any event is sent.
     */
    public static String getSession(){
        init();
        return self.session;
    }


    /**
     * Creates the instance lazily; later calls re-run initData(), which returns at once after its
     * first full run.
     */
    private static void init(){
        if( self==null )
            self = new Metrics();
        else
            self.initData();
    }


    public static void page(String page, long event){
        page(page, String.valueOf(event));
    }



    /**
     * Marks a page entry: bumps the counter and reports metric 'init' for that page, which also
     * makes it the current page.
     */
    public static void page(String page, String event){
        nCounter += 1;
        event(page, "init", event);
    }




    public static void back(String page, String event){
        nCounter += 1;
        event(page, "back", event);
    }




    /**
     * сброс по вниманию активности
     */
    public static void initState(){
        // Resets the page to 'start' and starts a new session with counter 0, unless the current
        // page is 'widget', in which case the page and session are kept.
        if( !currentPage.equals("widget")) {
            currentPage = "start";
            self.initStatProp();
        }
    }


    /**
     * Reports 'back' against the previous page; with current B and last A, call_event then sets
     * lastPage to B and currentPage to A.
     */
    public static void backPage(long event){
        nCounter += 1;
        event(lastPage, "back", String.valueOf(event));
    }



    /**
     * отчет по теукущей странице
     * */
    public static void event(String metric, long event){
        // Reports against the current page without changing the counter or the page pair.
        event(currentPage, metric, String.valueOf(event));
    }



    public static void event(String metric, String event) {
        event(currentPage, metric, event);
    }



    public static String getCurrentPage() {
        return currentPage;
    }


    /**
     * основной метод
     *
     * */
    private static void event(String child, String metric, String event){
        // Shared path for all page events; it makes sure the instance is initialized before the
        // request is built.
        init();

        self.call_event(child, metric, event);
    }



    private void call_event(String page, String metric, String event){

        // Example: with current 'start' and a report for 'tv', lastPage becomes 'start' and
        // currentPage becomes 'tv'; a second report for 'tv' leaves both unchanged.
        if( !currentPage.equals(page)) {
            // отмечаем новое состояние как текущее стартовое
            lastPage = currentPage;
            currentPage = page;
        }


        Log.i(TAG, String.format("metrics coll: count:%d  last_page:%s\t=>\tpage:%s\t\tevent:%s\tvalue:%s", nCounter, lastPage, currentPage, metric, event));

        // отчет по теукущей странице
        Map m = new HashMap();
        m.put("a", String.valueOf(app_version));
        m.put("did", device_serials_value);
        m.put("sid", session );
        m.put("p", page);
        m.put("t", metric);
        m.put("v", event);
        m.put("c", String.valueOf(nCounter));
        m.put( "pp", lastPage);
        m.put("vd", vendor);

        String profile_id = "";
        String profile_type_id = "";

        // Profile id and type are sent only when a current profile exists; otherwise they are left
        // out of the map and add empty strings to the signature.
        if( Profiles.current!=null ) {
            profile_id = Profiles.current.id;
            m.put("pf", profile_id);

            profile_type_id = String.valueOf(Profiles.current.profile.id);
            m.put("pt", profile_type_id);
        }

        String id = "0";
        // 'u' defaults to "0" when no user is logged in, and that same value enters the signature.
        if( Users.user!=null )
            id = String.valueOf(Users.user.id);

        m.put("prv", String.valueOf(Users.getCurrentProvider()) );
        m.put("u", id);
        m.put("us", Users.getCurrentUserStatus() );

        m.put("ver", Version);


        // android_key32 + versionDict["prog_android"]+ str(serial) + t + p + pp + pf + pt + str(nProvider) + sid + str(c) + u + us + v + vd + ver
        String url = metrics_key + app_version + device_serials + metric + page + lastPage + profile_id + profile_type_id + Users.getCurrentProvider()
                + session + nCounter + id + Users.getCurrentUserStatus() + event + vendor + Version;

        // The signature is the lowercase MD5 hex of the concatenation, whose values are joined
        // without separators, so its field order must stay exactly as it is when parameters
        // change.
        String md5 = md5(url);
        m.put("sig", md5);


        // Each parameter is appended as key=value& with the value as is, leaving a trailing '&';
        // only the device id and ad id are URL-encoded beforehand, and call() turns off the
        // client's own URL encoding.
        StringBuilder s = new StringBuilder(baseUrl+"event?");
        Set<Map.Entry> set = m.entrySet();
        Iterator<Map.Entry> itr = set.iterator();
        Map.Entry entry;
        while (itr.hasNext()) {
            entry = itr.next();

            s.append((String) entry.getKey());
            s.append("=");
            s.append((String) entry.getValue());
            s.append("&");
        }

        call(s.toString());
    }





    /**
     * Counts a new playback only when the channel changes, then reports it; position and group are
     * sent as given.
     */
    public static void playback( long channel, long position, long group,  boolean child){
        init();

        if( currentChannel!=channel ){
            nPlaybackCounter += 1;
            currentChannel = channel;
        }


        self.call_playback(channel, position, group, child);
    }



    /**
     * Builds the 'playback' request the same way as call_event; 'st' and the signature both carry
     * the child flag as 1 or 0, and 'pt' is added only when a current profile exists.
     */
    private void call_playback(long channel, long position, long group,  boolean child){
        // отчет по воспроизведению канала
        Map m = new HashMap();
        m.put("a", String.valueOf(app_version));
        m.put("did", device_serials_value);
        m.put("sid", session );
        m.put("cn", String.valueOf(channel));
        m.put("ps", String.valueOf(position));
        m.put("g", String.valueOf(group));
        m.put("c", String.valueOf(nPlaybackCounter));
        m.put("vd", vendor);
        m.put("st", child? "1":"0");    // был запущен из детского профиля 1/0

        String profile_type_id = "";
        if( Profiles.current!=null ) {
            profile_type_id = String.valueOf(Profiles.current.profile.id);
            m.put("pt", profile_type_id);
        }

        String id = "0";
        if( Users.user!=null )
            id = String.valueOf(Users.user.id);

        m.put("prv", String.valueOf(Users.getCurrentProvider()) );
        m.put("u", id);
        m.put("us", Users.getCurrentUserStatus() );

        m.put("ver", Version);

        String url = metrics_key + app_version + device_serials + channel + position + profile_type_id + group
                + Users.getCurrentProvider() + session + nPlaybackCounter + (child?1:0) + id + Users.getCurrentUserStatus() + vendor + Version;
        String md5 = md5(url);
        Log.i(TAG, "/metrics:"+md5 );
        m.put("sig", md5);

        StringBuilder s = new StringBuilder(baseUrl+"playback?");
        Set<Map.Entry> set = m.entrySet();
        Iterator<Map.Entry> itr = set.iterator();
        Map.Entry entry;
        while (itr.hasNext()) {
            entry = itr.next();

            s.append((String) entry.getKey());
            s.append("=");
            s.append((String) entry.getValue());
            s.append("&");
        }

        call(s.toString());
    }



    /**
     *
     * @param ad_id - id рекламы
     * @param event - событие
     * @param place - место показа id
     * @param number - порядковый номер показа
     * @param origin - источник
     */
    public static void advertisement(String ad_id, String event, String place, int number, long origin){
        init();


        // The impression counter moves only when a different ad id arrives, so several events for
        // one ad share one count.
        if( !lastAd.equals(ad_id) ) {
            nAdvertisementCounter += 1;
            lastAd = ad_id;
        }


        self.call_advertisement(ad_id, event, place, number, origin);
    }


    private void call_advertisement(String ad_id, String event, String place, int number, long origin){

        Log.i(TAG, "call advertisement  number: "+number+" event:"+event);

        String ad;
        try {
            // The ad id is URL-encoded for the 'ad' parameter, falling back to an empty string,
            // while the signature uses the raw id.
            ad = URLEncoder.encode(ad_id, "UTF-8");
        }catch (UnsupportedEncodingException e){
            e.printStackTrace();
            ad = "";
        }

        Map m = new HashMap();
        m.put("did", device_serials_value);
        m.put("sid", session );
        m.put("ad", ad);
        m.put("e", event);
        m.put( "o", String.valueOf(origin));
        m.put("p", place);
        m.put("prv", String.valueOf(Users.getCurrentProvider()) );
        m.put( "n", String.valueOf(number));
        m.put("c", String.valueOf(nAdvertisementCounter));
        m.put("vd", vendor);
        m.put( "o", String.valueOf(origin));

        m.put("ver", Version);


        String url = metrics_key + ad_id + event + device_serials + (number) + origin + place+ Users.getCurrentProvider()+ session+ nAdvertisementCounter + vendor + Version;
        String sig = md5(url);
        Log.i(TAG, "sig: "+sig);
        m.put("sig", sig );

        StringBuilder s = new StringBuilder(baseUrl+"impression?");
        Set<Map.Entry> set = m.entrySet();
        Iterator<Map.Entry> itr = set.iterator();
        Map.Entry entry;
        while (itr.hasNext()) {
            entry = itr.next();

            s.append((String) entry.getKey());
            s.append("=");
            s.append((String) entry.getValue());
            s.append("&");
        }

        call( s.toString() );
    }






    private void call(final String url){
        // A new client is created for each request, with the configured timeout and the device
        // user agent; URL encoding is turned off because the query string is assembled by hand.
        if( !useMetrics )
            return;

        try {
            AsyncHttpClient client = new AsyncHttpClient();
            client.setLoggingEnabled(false);
            client.setUserAgent(userAgent);

            client.setTimeout(timeOut);
            client.setURLEncodingEnabled(false);
            final long i = System.currentTimeMillis();
            // The response is only logged with its status and elapsed milliseconds, for success
            // and failure alike.
            client.get(url, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    Log.i(TAG, "url:" + url + " status: " + statusCode + " time:" + (System.currentTimeMillis()-i));
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Log.i(TAG, "url:" + url + " status: " + statusCode + " time:" + (System.currentTimeMillis()-i));
                }
            });
        }catch (NoSuchMethodError | ClassCircularityError | NoClassDefFoundError | ArrayIndexOutOfBoundsException | OutOfMemoryError e){
            e.printStackTrace();
        }
    }







    /**
     * генератор md5
     * */
    public static String md5(String s) {
        // Hashes the string's bytes in the platform default charset; on failure the empty string
        // is returned.
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Each byte becomes two lowercase hex digits with zero padding: byte 0x0A gives
                // "a", which is padded to "0a", so a full digest yields 32 characters.
                StringBuilder h = new StringBuilder(Integer.toHexString(0xFF & aMessageDigest));
                while (h.length() < 2)
                    h.insert(0, "0");
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException | NoSuchMethodError | NoSuchFieldError e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * Returns the SHA-256 digest as Base64 with the DEFAULT flag, which appends a line break; if
     * SHA-256 is unavailable it falls back to MD5 hex, so callers can receive either format.
     */
    public static String SHA256(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(input.getBytes());
            return Base64.encodeToString( digest.digest(), Base64.DEFAULT);
        } catch (NoSuchAlgorithmException e) {
            return md5(input);
        }
    }


}
