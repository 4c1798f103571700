package ag.a24h.api.models.system;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

/**
 * One picture of a program or video: its URL, aspect ratio ("16:9", "2:3", "4:3") and role
 * ("wide", "cover", "poster").
 */
public class Image extends DataObject {
    @SerializedName("src")
    public String src;
    @SerializedName("ar")
    public String ar;
    @SerializedName("type")
    public String type;
}
