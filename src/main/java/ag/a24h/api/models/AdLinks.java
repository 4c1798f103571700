/*
 * Gson model of an ad schedule: banner lists for the pre-roll, post-pause, post-roll and mid-roll
 * slots, plus the allow_disable flag and the period value, with Banner resolving an alias through
 * its own map.
 */
package ag.a24h.api.models;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class AdLinks extends DataObject {
    private static final String TAG = AdLinks.class.getSimpleName();

    @SerializedName("allow_disable")
    public boolean allow_disable;
    @SerializedName("period")
    public int period;
    @SerializedName("pre_roll")
    public Banner[] pre_roll;
    /**
     * Returns a new instance with every field at its default: false, 0 and null arrays.
     */
    public AdLinks test() {
        return new AdLinks();
    }

    @SerializedName("post_pause_roll")
    public Banner[] post_pause_roll;
    @SerializedName("post_roll")
    public Banner[] post_roll;

    @SerializedName("mid_roll")
    public Banner[] mid_roll;


    public class MidRoll extends DataObject {
        @SerializedName("url")
        public Banner[] url;
        @SerializedName("marks")
        public long[] marks;
    }

    public static class Banner extends DataObject {
        @SerializedName("url")
        public String url;
        @SerializedName("aliases")
        public Map<String, String> aliases;

        // Replaces the given alias with its mapped value, if any
        public String getUrl(String adv){
            // aliases must be non-null. After a hit, later entries are compared against the
            // replaced value, so if the map yields a→b before b→c, the input a comes back as c.
            for (Map.Entry<String, String> entry: aliases.entrySet()){
                if ( entry.getKey().equals(adv) ) adv=entry.getValue();
            }
            return adv;
        }

        Banner(String url, Map<String, String> aliases ) {
            this.url = url;
            this.aliases = aliases;
        }
    }
}
