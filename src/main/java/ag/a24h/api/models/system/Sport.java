/*
 * Gson model of a sport block; getId reports its numeric id.
 */
package ag.a24h.api.models.system;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

/**
 * Sport block of a program.
 */
public class Sport extends DataObject {
    @SerializedName("id")
    public int id;
    @SerializedName("name")
    public String name;

    @Override
    public long getId() {
        return id;
    }
}
