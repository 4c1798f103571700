/*
 * Gson model of a user's subscription, linking it to its Packet, and the nested Video model that
 * Packet.videos is parsed into. The subscription id is a string, so it is read through
 * getStringId; getId is not overridden here.
 */
package ag.a24h.api.models;

import ag.common.data.DataObject;
import ag.common.data.ResponseObject;

import com.google.gson.annotations.SerializedName;

/**
 * A current subscription of the user to a packet.
 */
public class Subscription extends DataObject {
    @SerializedName("id")
    public String id;
    @SerializedName("packet")
    public Packet packet;
    // продлевать автоматически
    @SerializedName("renew")
    public boolean renew;
    @SerializedName("is_paused")
    public boolean isPaused;
    // окончание, "yyyy-MM-dd'T'HH:mm:ss..."
    @SerializedName("end_at")
    public String endAt;

    public String getStringId() {
        return id;
    }

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(Subscription[] subscriptions);
    }

    /**
     * A VOD provider that a packet opens.
     */
    public static class Video extends DataObject {
        @SerializedName("id")
        public int id;
        @SerializedName("title")
        public String title;
        @SerializedName("img")
        public String img;

        @Override
        public long getId() {
            return id;
        }

        /**
         * Returns the img URL unchanged.
         */
        public String getPacketImage() {
            return img;
        }
    }
}
