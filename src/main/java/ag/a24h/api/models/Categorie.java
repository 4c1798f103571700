/*
 * Gson model of a channel category. It chooses the category's icon URL, orders its channels with
 * accessible ones first, and finds which category holds a given channel, preferring the currently
 * selected one.
 */
package ag.a24h.api.models;

import ag.a24h.tools.DataMain;
import ag.common.data.DataObject;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

public class Categorie extends DataObject {
    private static final String TAG = Categorie.class.getSimpleName();
    @SerializedName("id")
    public final int id;

    @Override
    public long getId() {
        return id;
    }

    @SerializedName("name")
    public final String name;

    @SerializedName("images")
    public Image[] images;

    public String getImage(){

        if (images != null) {
            // The first image whose itype is "whiteback" wins. With no images or no match, the URL
            // is built from the static domain and the id, so id 5 gives …/api/icon/cat/5-w.png.
            for(Image image: images) {
                if (image.itype.equals("whiteback")) return image.src;
            }
        }
        String static_domain = GlobalVar.GlobalVars().app().staticDomain();
        if ( id == 0 ) return static_domain+"api/icon/favorite-w.png";// для избранного иконка пока что избранного

        return static_domain+"/api/icon/cat/"+id+"-w.png";
    }

    @SerializedName("channels")
    public Channel[] channels;

    // Accessible channels first, then the rest
    public Channel[] getSortList(){
        // Stable two-pass partition into an array of the same length: channels [A no access, B
        // access, C no access] become [B, A, C]. channels must be non-null.
        int sh=0;
        Channel[] sort_channels = new Channel[channels.length];
        for (Channel channel: channels){
            if (channel.access()){
                sort_channels[sh++]=channel;
            }
        }
        for (Channel channel: channels){
            if ( ! channel.access()){
                sort_channels[sh++]=channel;
            }
        }
        return sort_channels;
    }

    public interface Loader extends ResponseObject.LoaderResult{
        void onLoad(Categorie [] catalogs);
    }

    public class Image extends DataObject {
        @SerializedName("itype")
        public String itype;
        @SerializedName("src")
        public String src;
    }

    @SerializedName("age")
    public final int age;

    public Categorie(int id, String name, String icon, int age) {
        this.id = id;
        this.name = name;
        this.icon = icon;
        this.age = age;
    }

    public boolean existChannel(long channel) {
        boolean res=false;
        for (Channel src: channels){
            if ( channel == (src.getId()) ){
                Log.i(TAG, "existChannel:" + src.getId());
                res=true;
                break;
            }
        }
        return res;
    }

    public static Categorie Search(int channel){
        Categorie[] catalogs=DataMain.instance().getCatalogs();
        Categorie sel=null;
        // The category selected in GlobalVar is checked first, so a channel that appears in
        // several categories resolves to the selected one.
        Categorie cat=DataMain.instance().getCatalog(GlobalVar.GlobalVars().getCategory());
        if (cat != null && cat.existChannel(channel)){
            return cat;
        }
        // A null catalog list counts as empty, so the result is then null unless the selected
        // category matched.
        if (catalogs == null) catalogs = new Categorie[0];
        for (Categorie catalog : catalogs) {
            // category 16 is the fallback when no other category holds the channel
            if (catalog.getId() == 16L ) {
                sel=catalog;
                continue;
            }
            if (catalog.existChannel(channel)) {
                return catalog;
            }
        }
        // Null when no category holds the channel and there is no category 16; the loop never
        // checks category 16's own channels.
        return sel;
    }

    @SerializedName("icon")
    public final String icon;
}
