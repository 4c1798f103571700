package ag.advertising.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Content of the VAST root element: its ads, or the error trackers a VAST answer without ads
 * carries.
 */
public class XmlData implements Serializable {
    @SerializedName("Ad")
    public XMLVastModels.Ad[] ads;

    @SerializedName("Error")
    public XMLVastModels.Tracker[] error;

    public XMLVastModels.Ad[] getAds() { return ads==null?new XMLVastModels.Ad[0]:ads; }
    public XMLVastModels.Tracker[] getError() { return error==null?new XMLVastModels.Tracker[0]:error; }
}
