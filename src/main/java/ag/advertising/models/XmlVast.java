package ag.advertising.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A VAST document as read with the root kept (setSkipRoot(false)): the VAST element itself.
 */
public class XmlVast implements Serializable {
    @SerializedName("VAST")
    public XmlData vast;
}
