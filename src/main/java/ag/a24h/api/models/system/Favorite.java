/*
 * Gson model of one favorites entry, holding program, video and channel fields. Its id is a
 * string, and getId is not overridden here.
 */
package ag.a24h.api.models.system;

import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Video;
import ag.common.data.DataObject;
import ag.common.data.ResponseObject;

import com.google.gson.annotations.SerializedName;

/**
 * An entry of users/self/favorites: its id and the program, video or channel it marks.
 */
public class Favorite extends DataObject {
    @SerializedName("id")
    public String id;
    @SerializedName("created_at")
    public String created_at;
    @SerializedName("program")
    public Program program;
    @SerializedName("video")
    public Video video;
    @SerializedName("channel")
    public Channel channel;

    /**
     * Callback for one parsed entry; errors arrive through onError from LoaderResult.
     */
    public interface LoaderOne extends ResponseObject.LoaderResult {
        void onLoad(Favorite favorite);
    }
}
