/*
 * Describes the VAST ad XML as classes that the GsonXml mapper fills: names that start with @ map
 * XML attributes, and $ maps an element's text. Data reaches the player through Ad, then its
 * InLine, Creatives, Creative, Linear, MediaFiles and TrackingEvents. Almost every getter replaces
 * a missing value with an empty array, an empty object, an empty or default string, or zero, and
 * it trims text, so callers can walk the tree without null checks.
 */
package ag.advertising.models;

import ag.common.models.JObject;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Root that holds the parsed Ad elements; the array stays null when the XML has none.
 */
public class XMLVastModels implements Serializable {
    @SerializedName("Ad")
    public Ad[] Ad;
    public class Ad {
        @SerializedName("@id")
        public String id;

        @SerializedName("InLine")
        public InLine inLine;

        @SerializedName("Wrapper")
        public InLine wrapper;// прокладка - обертка при VAST тэге

        /**
         * A Wrapper takes priority over InLine; when neither is present, an empty InLine is
         * returned and its getters give defaults.
         */
        public InLine getInLine(){
            if(wrapper!=null) return wrapper;
            return inLine==null?new InLine():inLine;
        }
    }
    public class ClickThrough implements Serializable {
        @SerializedName("@id")
        public String id;
        @SerializedName("$")
        public String value;
        /**
         * Text getters in these classes return "" for a missing value and trim the whitespace
         * around ids and URLs in the XML.
         */
        public String getId() { return id==null?"":id.trim(); }
        public String getValue() { return value==null?"":value.trim(); }
    }
    public class VideoClicks implements Serializable {
        @SerializedName("ClickThrough")
        public ClickThrough clickThrough;

        /**
         * Turns the single ClickThrough element into an array: none gives length 0, and one gives
         * length 1.
         */
        public ClickThrough[] getClickThrough(){
            return clickThrough==null?new ClickThrough[0]:new ClickThrough[]{clickThrough};
        }
    }

    public class Creative implements Serializable {
        @SerializedName("Linear")
        public Linear linear;
        public Linear getLinear() { return linear==null?new Linear():linear; }
    }
    public class Creatives implements Serializable {
        @SerializedName("Creative")
        public Creative creative;
        /**
         * Uses the same single-to-array wrapping as VideoClicks: one Creative element yields an
         * array with one item.
         */
        public Creative[] getCreative() { return creative==null?new Creative[0]:new Creative[]{creative}; }
    }

    /**
     * Extends JObject, unlike the other node classes; the numeric id from JObject is fixed at 0,
     * and the XML id attribute is read through getStringId.
     */
    public static class MediaFile extends JObject {
        @SerializedName("@id")
        public String id;
        public String getStringId() { return id==null?"":id.trim(); }
        @Override
        public long getId(){ return 0; }

        @SerializedName("@type")
        public String type;
        public String getType() { return type==null?"":type.trim(); }

        @SerializedName("@width")
        public String width;
        /**
         * The attribute text is trimmed and parsed as a decimal int: " 720 " gives 720, while
         * null, "" or "abc" give 0, and the last two also print the stack trace.
         */
        public int getWidth(){
            int result = 0;
            try {
                if(width!=null) result = Integer.parseInt(width.trim());
            } catch (NumberFormatException e) {
                e.printStackTrace();
                result = 0;
            }
            return result;
        }

        @SerializedName("@height")
        public String height;
        /**
         * Uses the same parsing rule as getWidth, applied to the height attribute.
         */
        public int getHeight(){
            int result = 0;
            try {
                if(height!=null) result = Integer.parseInt(height.trim());
            } catch (NumberFormatException e) {
                e.printStackTrace();
                result = 0;
            }
            return result;
        }
        @SerializedName("@bitrate") // битрэйд и пр.
        public String bitrate;
        /**
         * Uses the same rule for bitrate; a value such as "1500.5" is not an int and yields 0.
         */
        public int getBitrate(){
            int result = 0;
            try {
                if(bitrate!=null) result = Integer.parseInt(bitrate.trim());
            } catch (NumberFormatException e) {
                e.printStackTrace();
                result = 0;
            }
            return result;
        }

        @SerializedName("$")
        public String value;// URL файла
        public String getValue() { return value==null?"":value.trim(); }
    }

    public class MediaFiles implements Serializable {
        @SerializedName("MediaFile")
        public MediaFile[] mediaFile;
        public MediaFile[] getMediaFile() { return mediaFile==null?new MediaFile[0]:mediaFile; }
    }
    public class Tracking implements Serializable {
        @SerializedName("@event")
        public String event;
        @SerializedName("$")
        public String value;

        public String getEvent(){ return event==null?"":event.trim(); }
        public String getValue(){ return value==null?"":value.trim(); }
    }

    public class TrackingEvents implements Serializable {
        @SerializedName("Tracking")
        public Tracking[] tracking;

        public Tracking[] getTracking() {return tracking==null?new Tracking[0]:tracking;}
    }

    public class Linear implements Serializable {
        @SerializedName("Duration")
        public String duration;

        @SerializedName("MediaFiles")
        public MediaFiles mediaFiles;
        /**
         * A missing MediaFiles or TrackingEvents gives a fresh empty holder whose own getter
         * returns a zero-length array.
         */
        public MediaFiles getMediaFiles(){ return mediaFiles==null?new MediaFiles():mediaFiles; }

        @SerializedName("TrackingEvents")
        public TrackingEvents trackingEvents;
        public TrackingEvents getTrackingEvents(){ return trackingEvents==null?new TrackingEvents():trackingEvents; }
    }

    public class Impression implements Serializable {
        @SerializedName("@id")
        public String id;

        @SerializedName("$")
        public String url;
        public String getId() { return id==null?"":id.trim(); }
        public String getUrl() { return url==null?"":url.trim(); }
    }
    public class Tracker implements Serializable {
        @SerializedName("@id")
        public String id;

        @SerializedName("$")
        public String url;
        public String getId() { return id==null?"":id.trim(); }
        public String getUrl() { return url==null?"":url.trim(); }
    }

    public class Value implements Serializable {
        @SerializedName("$")
        public String value;
        /**
         * Unlike the other text getters, this one does not trim, so surrounding whitespace is
         * kept.
         */
        public String getValue() { return value==null?"":value; }
    }
    public class Extension implements Serializable {
        @SerializedName("@type")
        public String type;
        @SerializedName("$")
        public String data;
        public String getType() { return type==null?"":type.trim(); }
        public String getData() { return data==null?"":data.trim(); }
    }

    public class Extensions implements Serializable {
        @SerializedName("Extension")
        public Extension[] extension;
        public Extension[] getExtension() { return extension==null?new Extension[0]:extension; }
    }

    public class InLine implements Serializable {
        @SerializedName("AdSystem")
        public String AdSystem;
        @SerializedName("Error")
        public String error;
        /**
         * A missing AdSystem reads as "unknown" rather than as an empty string.
         */
        public String getAdSystem() { return AdSystem==null?"unknown":AdSystem.trim(); }
        public String getError() { return error==null?"":error.trim(); }

        @SerializedName("Impression")
        public Impression[] impression;
        public Impression[] getImpression() { return impression==null?new Impression[0]:impression; }

        /**
         * Kept raw with no getter default, so it may be null.
         */
        @SerializedName("VASTAdTagURI")
        public String VASTAdTagURI;

        @SerializedName("Creatives")
        public Creatives creatives;
        public Creatives getCreatives(){ return creatives==null?new Creatives():creatives; }

        @SerializedName("Extensions")
        public Extensions extensions;
        public Extensions getExtensions(){ return extensions==null?new Extensions():extensions; }

    }
}
