/*
 * Sends viewing-measurement pings to an external counter. A lazily created singleton holds the
 * playback parameters given to setParams. Each call(vts) builds a GET URL from the current
 * wall-clock time, the viewing timestamp and device identifiers, and AsyncHttpClient sends it with
 * a shared persistent cookie store. The static call methods read counter directly, so init or
 * setParams must run first. The advertising ID is filled in by a background thread, so pings sent
 * before that thread finishes leave it out.
 */
package ag.counters;

import ag.a24h.R;
import ag.a24h.a24hApplication;
import ag.a24h.api.Device;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;

import android.os.Looper;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.cookie.Cookie;

import java.util.Calendar;
import java.util.Map;

public class TNSCounter {

	/**
	 * Single shared instance, created by init or setParams, whichever runs first; later calls
	 * reuse it.
	 */
	private static TNSCounter counter = null;
    /**
     * Static and created on the first callUrl, then reused, so cookies carry over between pings
     * for the life of the process.
     */
    private static PersistentCookieStore cookieStore;

	private Map<String, String> params;
	private String AccountName;
	private String TmsecName;
	private String CatID;
	private String VcID;
	
	private String VcVersion;
	private String EventType;
	private String DeviceType = a24hApplication.getSelf().getResources()
			.getString(R.string.TNSDeviceType);

	private int timeOut = WinTools.getContext().getResources()
			.getInteger(R.integer.TNSTimeOut);

	private String AndroidDeviceID = Device.getAndroidDeviceID();
    /**
     * Volatile because the constructor's background thread writes it while internalCall reads it
     * on another thread; it stays null until that lookup returns.
     */
    private volatile String AdvertisingID;
	/**
	 * Separators are stripped, so "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF".
	 */
	private String MacAddress = Device.getMac().replace(":", "").replace("-","");
	private String ApplicationID = a24hApplication.getSelf().getPackageName();

	private static final String TAG = TNSCounter.class
			.getSimpleName();

	/**
	 * Last viewing timestamp, in seconds, that passed the throttle in call.
	 */
	private long lastVTS;

	private TNSCounter(){
        // рекламный идентификатор получаем в фоновом потоке
        new Thread(() -> {
            Looper.prepare();
            AdvertisingID = Device.getAdvertisingID();
            Log.i(TAG,"AdvertisingID: " + AdvertisingID);
        }).start();

        Log.i(TAG, "init:Ok");
	}
	/**
	 * Есть проверка на повторную инициализацию
	 */
	public static void init(){
		if(counter==null)
			counter = new TNSCounter();
	}	
	/**
	 * A null map leaves the earlier field values in place, but internalCall then returns without
	 * sending. A missing VcVersion defaults to "0", and isLive picks the live or the catch-up
	 * event type string.
	 */
	public static void setParams(Map<String, String> params, boolean isLive) {
		if(counter==null)
			counter = new TNSCounter();
		counter.params = params;

		if (counter.params != null) {
			counter.AccountName = params.get("Account");
			counter.CatID = params.get("CatID");
			counter.VcID = params.get("VcID");
			counter.VcVersion = params.get("VcVersion");
			counter.TmsecName = params.get("Tmsec");
            if(counter.VcVersion==null)
            	counter.VcVersion = "0";
            	

			counter.EventType = a24hApplication
					.getSelf()
					.getResources()
					.getString(
							isLive ? R.string.TNSEventTypeLive
									: R.string.TNSEventTypeCatchUP);

		}
	}
	
	public static void call(long vts){
		call(vts, true);
	}
	public static void call(long vts, boolean limit){
		// Throttle: with lastVTS 1000, a vts of 1020 is skipped, while 1030 or 990 (a jump
		// backwards) is sent; limit=false bypasses the check.
		if(limit && vts>=counter.lastVTS && vts-counter.lastVTS<30) return;
		
		// Updated before internalCall, so a call made while params is null still resets the
		// 30-second window.
		counter.lastVTS = vts;
		
		Log.i(TAG, "VTS: " + TimeFunc.fullDate().format(vts * 1000L));
		
		 counter.internalCall(vts);
	}

	private void internalCall(long vts) {	
			
		if (params == null) {
			return;
		}
		// Wall-clock seconds, sent as fts next to the player's vts.
		long ts = Calendar.getInstance().getTime().getTime() / 1000;
		Log.i(TAG, "fts: " + ts + "("
				+ TimeFunc.fullDate().format(ts * 1000L) + ") vts: " + vts
				+ "(" + TimeFunc.fullDate().format(vts * 1000L) + ") diff:"
				+ (vts - ts));

		// This local builder shadows the params field; the field was already checked above.
		StringBuilder params = new StringBuilder();
		params.append("http://www.tns-counter.ru/V13a**");
		// Each optional part is appended only when it is non-null. With no CatID, the next
		// segment's leading colon follows "**" directly.
		if (CatID != null) {
			params.append("catid:");
			params.append(CatID);
		}
		if (VcID != null) {
			params.append(":vcid:");
			params.append(String.valueOf(VcID));
		}
		if (VcVersion != null) {
			params.append(":vcver:");
			params.append(VcVersion);
		}
		params.append(":fts:");
		params.append(ts);
		params.append(":vts:");
		params.append(vts);
		params.append(':');
		params.append("evtp:");
		params.append(EventType);
		params.append(":dvtp:");
		params.append(DeviceType);

		if (AndroidDeviceID != null) {
			params.append(":adid:");
			params.append(AndroidDeviceID);
		}

		if (AdvertisingID!= null) {
			params.append(":advid:");
			params.append(AdvertisingID);
		}

		

		params.append(":mac:");
		params.append(MacAddress);
		params.append(":app:");
		params.append(ApplicationID);

		// After "**" come the account name and the tmsec path segment; null values are appended as
		// the text "null".
		params.append("**");
		params.append(AccountName);
		params.append("/ru/UTF-8/tmsec=");
		params.append(TmsecName);
		params.append("/");
		callUrl(params.toString());

	}


	private void callUrl(String url) {
		Log.i(TAG, "url:" + url);
		try {
			final long tm = System.currentTimeMillis();
			AsyncHttpClient client = new AsyncHttpClient();

			if (cookieStore == null) {
				cookieStore = new PersistentCookieStore(
						GlobalVar.GlobalVars().app());
			}

			client.setUserAgent(a24hApplication.getSelf().getResources()
					.getString(R.string.TNSUserAgent));

			client.setCookieStore(cookieStore);
			client.setLoggingEnabled(false);
			client.setTimeout(timeOut);

			// URL encoding is off, so the colons and asterisks reach the server exactly as built.
			client.setURLEncodingEnabled(false);

			// Asynchronous request; both callbacks only log the status and the elapsed
			// milliseconds since tm.
			client.get(url,
					new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode,
								Header[] headers, byte[] responseBody) {
							Log.i(TAG, "url:" + url + " status: "
									+ statusCode + " time:"
									+ (System.currentTimeMillis() - tm));

							for (Cookie cookie : cookieStore.getCookies()) {

							}

						}

						@Override
						public void onFailure(int statusCode,
								Header[] headers, byte[] responseBody,
								Throwable error) {
							Log.i(TAG, "url:" + url + " status: "
									+ statusCode + " time:"
									+ (System.currentTimeMillis() - tm));

						}

					});

		} catch (NoSuchMethodError e) {
			// Only these two errors are caught, and only while the client is set up and the
			// request is started; in that case no ping is sent.
			e.printStackTrace();
		} catch (OutOfMemoryError er) {
			er.printStackTrace();
		}
	}

}
