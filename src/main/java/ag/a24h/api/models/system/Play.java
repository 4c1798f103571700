package ag.a24h.api.models.system;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

/**
 * Common part of a video and an episode: what can be played and resumed.
 */
public class Play extends DataObject {
    @SerializedName("id")
    public int id;
    @SerializedName("description")
    public String description;
    // длительность в секундах
    @SerializedName("duration")
    public long duration;
    @SerializedName("history")
    public History history;

    @Override
    public long getId() {
        return id;
    }
}
