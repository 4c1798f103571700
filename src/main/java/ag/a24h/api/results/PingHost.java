/*
 * Measures TCP reachability of a server-supplied host list and reports the figures back. The
 * static load fetches hosts from users/self/maintenance/ping/hosts. For each host, test fires max
 * single-probe TCP pings to port 80. Their callbacks collect results in a shared list, and the one
 * that fills it calls completeTest. That method folds the results into a ServerResult and posts it
 * with save on a dedicated looper thread.
 */
package ag.a24h.api.results;

import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.qiniu.android.netdiag.Output;
import com.qiniu.android.netdiag.TcpPing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;

public class PingHost extends DataObject {

	public static class PingHostResults extends  MainResults<PingHost>{
		public interface loadCallback extends ResponseObject.LoaderResult {
			public void onLoad(PingHostResults list);
		}
	}

	/**
	 * Payload sent to users/self/maintenance/ping; minLatency and maxLatency start at -1, meaning
	 * nothing has been measured yet, and completeTest replaces that value on the first successful
	 * probe.
	 */
	class ServerResult extends DataObject{
		//Максимальное значение пинга
		@SerializedName("max_latency")
		public long maxLatency	;
		//Минимальное значение пинга
		@SerializedName("min_latency")
		public long	minLatency	;

		@SerializedName("median_latency")
		public long medianLatency;

		//# количество пакетов с неудачной доставкой (Из каждых 11-пакетов)
		@SerializedName("packets_dropped")
		public long packetsDropped;
		//# количество пакетов с Успешной доставкой (Из каждых 11-пакетов)
		@SerializedName("packets_sent")
		public long	packetsSent	;
		@SerializedName("cache_ip")
		public String cacheIP;
		@SerializedName("client_ip")
		public String clientIP;
		@SerializedName("local_timestamp") //в секундах
		public long localTimestamp	;

		/**
		 * localTimestamp is whole seconds, because the millisecond clock is divided by 1000.
		 */
		ServerResult(String cacheIP, String clientIP){
			this.cacheIP = cacheIP;
			this.clientIP = clientIP;
			localTimestamp = System.currentTimeMillis()/1000;
			maxLatency = -1;
			minLatency  = -1;
			packetsDropped = 0;
			packetsSent = 0;
		}

		/**
		 * Both callbacks quit the looper of the thread they run on, which ends the Looper.loop
		 * started in completeTest.
		 */
		public void save(){
			DataSource.post(new String[]{"users", "self", "maintenance", "ping"}/*PATH*/,  new ResponseObject.LoaderAll(){

				@Override
				public void onError(int err, Message message) { Looper.myLooper().quit(); }
				@Override
				public void onLoad(String json) { Looper.myLooper().quit(); }

			}, this, false);
		}
	}


	private static final String TAG = PingHost.class.getSimpleName();

	@SerializedName("host")
	public String host;

	/**
	 * Number of probes per host, and the target list size that triggers completeTest.
	 */
	int max = 11;

	/**
	 * A null callback is allowed; every notification is skipped then. Any parse failure, including
	 * runtime errors from Gson, is reported as onError(-1, null), so onLoad never receives a
	 * half-built list.
	 */
	public static void load(final PingHostResults.loadCallback loadCallback){

		HashMap<String, String> hash = new HashMap<String, String>();
		DataSource.call(new String[]{"users", "self", "maintenance", "ping", "hosts"}/*PATH*/, new ResponseObject.LoaderAll(){

			@Override
			public void onError(int err, Message message) {
				if( loadCallback != null ) loadCallback.onError(err, message);
			}

			@Override
			public void onLoad(String json) {
				PingHostResults list = null;
				try {
					list = new Gson().fromJson(json, PingHostResults.class);
				} catch ( JsonSyntaxException | NumberFormatException | NoSuchMethodError e){
					if(loadCallback != null) loadCallback.onError(-1, null);
					return;
				} catch (RuntimeException | NoSuchFieldError e) {
					if(loadCallback != null) loadCallback.onError(-1, null);
					return;
				}
				if( loadCallback != null )loadCallback.onLoad(list);
			}

		}, hash, false);
	}

	class Trace implements Output{

		@Override
		public void write(String line){
			Log.i(TAG, "write:"+line);
		}
	}

	/**
	 * Does nothing without Users.network, since completeTest reads its remote address. The list is
	 * the only state shared by the max asynchronous callbacks.
	 */
	public void test(){

		if( Users.network == null)return;
		Log.i(TAG, "host:"+host);
		ArrayList<TcpPing.Result> list = new ArrayList<>();
		for(int i=0; i<max; i++) {

			TcpPing.start(host, 80, 1, new Trace(), res -> {

				Log.i(TAG, "host:" + list.size());
				// Adding and checking the size under one lock means only the callback that brings
				// the count to exactly max calls completeTest.
				synchronized (list) {
					list.add(res);
					if (list.size() == max) {
						completeTest(list);
					}
				}
			});
		}
	}

	protected void completeTest( ArrayList<TcpPing.Result>  list) {
		try {
			ServerResult res = new ServerResult(host, Users.network.remote);
			Log.i(TAG, "host:"+list.size());
			if (list.size() == 0 ) return;

			// Sorts by avgTime in descending order, so sent keeps the slowest results first.
			Collections.sort(list, (o1, o2) -> {
				return o1.avgTime < o2.avgTime ? 1 : -1;
			});
			ArrayList<TcpPing.Result> sent = new ArrayList<>();
			for (TcpPing.Result l : list) {

				// Any dropped probe counts the whole result as dropped and keeps it out of the
				// latency figures.
				if (l.dropped > 0) {
					res.packetsDropped++;
				} else {

					sent.add(l);
					res.packetsSent++;
					if (res.minLatency == -1 || res.minLatency > l.minTime) {
						res.minLatency = l.minTime;
					}
					if (res.maxLatency == -1 || res.maxLatency < l.maxTime) {
						res.maxLatency = l.maxTime;
					}
				}
			}
			if( sent.size() > 0 ){
				// The middle element of the sorted successes; with 11 successes the index is 11/2
				// = 5, and with 4 it is 2.
				res.medianLatency = sent.get(sent.size()/2).avgTime;
			}

			// Handler() needs a looper on the thread that creates it, so a new thread prepares
			// one, posts save, and loops until save's callback quits it.
			new Thread(()-> {
				Looper.prepare();
				new Handler().post(()->{
					res.save();
				});
				Looper.loop();
			}).start();

		}catch (ConcurrentModificationException e){
			e.printStackTrace();
		}catch (RuntimeException e){
			e.printStackTrace();
		}
	}
}
