/*
 * Gson model of a tariff packet, with two loaders that request "packets" or "packets/{id}" through
 * DataSource.call, parse the JSON body with Gson and pass the result to the caller's Loader or
 * LoaderOne. packets() also stores the parsed array in the static packets field, replacing the
 * previous list on each successful parse. A JsonSyntaxException becomes onError with code -1 and
 * the exception text, while request errors are passed through unchanged. Both loaders accept a
 * null loader and then only parse.
 */
package ag.a24h.api.models;

import ag.a24h.api.Message;
import ag.a24h.api.models.system.Period;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

/**
 * A tariff packet (base or additional): price, period, channels and VOD sources it opens.
 */
public class Packet extends DataObject {
    /**
     * Last list loaded by packets().
     */
    public static Packet[] packets;

    @SerializedName("id")
    public int id;
    @SerializedName("name")
    public String name;
    @SerializedName("description")
    public String description;
    @SerializedName("price")
    public float price;
    /**
     * Boxed Boolean, so it stays null when the JSON has no "base" key, unlike a primitive that
     * would read false.
     */
    @SerializedName("base")
    public Boolean base;
    // период {d-m-y}
    @SerializedName("period")
    public String period = "0-1-0";
    // URL текста оферты
    @SerializedName("agreement")
    public String agreement;
    @SerializedName("channels")
    public Channel[] channels;
    @SerializedName("videos")
    public Subscription.Video[] videos;
    // пакеты, доступные для этого базового тарифа
    @SerializedName("available")
    public Packet[] available;

    @Override
    public long getId() {
        return id;
    }

    /**
     * Passes the period string as is to Period, so a packet whose JSON has no "period" key is
     * formatted from the default "0-1-0".
     */
    public String getPeriodTime() {
        return new Period(period).timeString();
    }

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(Packet[] packets);
    }

    public interface LoaderOne extends ResponseObject.LoaderResult {
        void onLoad(Packet packet);
    }

    /**
     * Returns nothing, unlike packetsOne, so callers get no handle to the request and learn of the
     * result only through loader.
     */
    public static void packets(final Loader loader) {
        DataSource.call(new String[]{"packets"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String json) {
                try {
                    // The static list is assigned before the callback runs, so the loader may read
                    // either its argument or Packet.packets; if parsing throws, the earlier list
                    // stays.
                    packets = new Gson().fromJson(json, Packet[].class);
                    if (loader != null) loader.onLoad(packets);
                } catch (JsonSyntaxException e) {
                    // -1 marks a local parse failure rather than a code returned by the server.
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        }, null);
    }

    /**
     * Returns the DataSource client of the request so the caller keeps a handle to it.
     */
    public static DataSource.dataClient packetsOne(long id, final LoaderOne loader) {
        return DataSource.call(new String[]{"packets", String.valueOf(id)}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String json) {
                try {
                    Packet packet = new Gson().fromJson(json, Packet.class);
                    if (loader != null) loader.onLoad(packet);
                } catch (JsonSyntaxException e) {
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        }, null);
    }
}
