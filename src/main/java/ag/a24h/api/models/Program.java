/*
 * Gson model of a catalog program, filled from the JSON keys named in its annotations, plus calls
 * that fetch programs, their schedules, filter lists and favorites through DataSource. Each
 * network call builds a path from string segments, parses the returned text with a fresh Gson
 * instance and hands the result to a caller-supplied loader. Several of them skip a null loader
 * and report JSON parse failures as error code -1. The image helpers pick one src out of the img
 * array by aspect ratio and type, falling back to the first image. Filter lists are kept in static
 * fields that every instance shares.
 */
package ag.a24h.api.models;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.system.Countrie;
import ag.a24h.api.models.system.Genre;
import ag.a24h.api.models.system.Image;
import ag.a24h.api.models.system.Sport;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public class Program extends DataObject {

    @SerializedName("id")
    public int id;
    /**
     * The JSON key is title, but it is stored in name.
     */
    @SerializedName("title")
    public String name;
    @SerializedName("short")
    public String      shortDescription;
    @SerializedName("description")
    public String      description;
    @SerializedName("img")
    public Image []    img;
    /**
     * When it is non-null, getImageGrid returns this value before it looks at img at all.
     */
    @SerializedName("cover")
    public String      cover;
    @SerializedName("age")
    public int         age;
    @SerializedName("rating")
    public float       rating;
    @SerializedName("rating_imdb")
    public float       ratingIMDB;
    @SerializedName("rating_kinopoisk")
    public float       ratingKinopoisk;
    @SerializedName("year")
    public String      year;
    @SerializedName("sport")
    public Sport       sport;
    @SerializedName("countries")
    public Countrie [] countries;
    @SerializedName("genres")
    public Genre[]     genres;
    @SerializedName("favorite")
    public Favorite    favorite;


    public boolean isHistory = false;

    /**
     * Widens the int id to the long that DataObject's getId returns.
     */
    @Override
    public long getId() {
        return id;
    }
    /**
     * Holds the last filter list parsed by filters or filters25, shared by all instances.
     */
    private static Filter[] all;
    /**
     * In this class it is set only by filters25, and then to the same array as all.
     */
    public static Filter[]  filter;

    /**
     * Favorite record attached to a program; toggleFavorite passes its id, not the program id, to
     * the delete call.
     */
    public static class Favorite extends DataObject {

        @SerializedName("id")
        public String id;
        @SerializedName("created_at")
        public String created_at;

    }

    @SuppressWarnings("unused")
    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(Program [] value);
    }

    @SuppressWarnings("unused")
    public interface LoaderOne extends ResponseObject.LoaderResult {
        void onLoad(Program item);
    }

    /**
     * Collects the images whose ar equals the given ratio, in array order. When none match, it
     * returns the whole img array rather than an empty one.
     */
    public Image [] getImages(String ar) {

        ArrayList<Image> array = new ArrayList<>();
        for(Image image : img) {

            if(image.ar != null && image.ar.equals(ar) ) {
                array.add(image);
            }
        }

        if(array.size() > 0) {
            return array.toArray(new Image[0]);
        }

        return img;
    }

    /**
     * Returns the src of the first image with the given ar. When none match it returns the first
     * image's src, and an empty string when there are no images.
     */
    public String getImageAr(String ar) {

        if(img == null || img.length == 0) {
            return "";
        }

        for(Image image : img) {
            if(image.ar != null && image.ar.equals(ar) ) {
                return image.src;
            }
        }

        return img[0].src;
    }

    /**
     * Uses the same fallback order as getImageAr, but matches on type instead of ar.
     */
    public String getImage(String type) {

        if(img == null || img.length == 0) {
            return "";
        }

        for(Image image : img) {
            if(image.type.equals(type) ) {
                return image.src;
            }
        }

        return img[0].src;
    }

    /**
     * Example: with images [4:3], [16:9 backdrop] and [16:9 poster], the call ("poster", "16:9")
     * returns the third src. The call ("logo", "16:9") returns the second, and ("logo", "1:1")
     * returns the first.
     */
    public String getImageTypeAr(String type, String ar) {

        if(img == null || img.length == 0) {
            return "";
        }
        String u = null;
        for(Image image : img) {
            if(image.ar != null) {
                // The first image with a matching ar is kept as a fallback, so a ratio-only match
                // wins over img[0].
                if(u == null && image.ar.equals(ar)) {
                    u = image.src;
                }
                // A match on both ar and type replaces the fallback and ends the search.
                if( image.ar.equals(ar) && image.type.equals(type)  ) {
                    u = image.src;
                    break;
                }
            }
        }

        if(u == null) {
            u = img[0].src;
        }

        return u;
    }

    /**
     * Works like the two-argument form without the type test: it returns the first src whose ar
     * matches, else img[0].
     */
    public String getImageTypeAr(String ar) {

        if(img == null || img.length == 0) {
            return "";
        }
        String u = null;
        for(Image image : img) {
            if(image.ar != null) {
                if(u == null && image.ar.equals(ar)) {
                    u = image.src;
                }
            }
        }

        if(u == null) {
            u = img[0].src;
        }

        return u;
    }

    public String getImage() {
        if(img.length == 0) {
            return "";
        }
        return img[0].src;
    }

    /**
     * Picks the image for grid tiles: cover if set, then a 16:9 poster, then the last 16:9 image
     * with a src, then img[0].
     */
    public String getImageGrid() {

        if(img.length == 0) {
            return "";
        }

        if(cover != null) {
            return cover;
        }
        String u = img[0].src;
        for(Image image : img) {
            // Each 16:9 image with a src overwrites u, so the last one wins unless a 16:9 poster
            // returns first.
            if(image.ar != null && image.src != null &&  image.ar.equals("16:9")) {
                 u = image.src;
                 if(image.type != null && image.type.equals("poster")) return image.src;
            }
        }

        return u;
    }

    @SuppressWarnings("unused")
    public void schedule(Schedule.Loader loader) {

        // Requests programs/{id}/schedule with no extra parameters and parses the body as a
        // Schedule array.
        DataSource.call(new String[]{"programs", String.valueOf(id), "schedule"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    Gson gson = new Gson();
                    Schedule[] array = gson.fromJson(data, Schedule[].class);
                    if (loader != null)  loader.onLoad( array);
                }
                catch (JsonSyntaxException e) {
                    if(loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message error) {
                // Transport errors go to the global error handler at level 2 and are not passed to
                // loader.
                GlobalVar.GlobalVars().error(error,  2);
            }
        }, null);

    }

    /**
     * Fetches programs/filters and stores the parsed array in all before handing it to loader;
     * unlike filters25, it leaves filter unchanged.
     */
    public static void filters(Filter.Loader loader) {
        Map<String, String> post = new HashMap<>();
        // api_version is an integer resource. Only the value 25 adds version=2.5 to the request
        // parameters; otherwise post is sent empty.
        boolean api25 = WinTools.getActivity().getResources().getInteger(R.integer.api_version) == 25;

        if(api25)  post.put("version", "2.5");

        DataSource.call(new String[]{"programs", "filters"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                Gson gson = new Gson();
                all =  gson.fromJson(data, Filter[].class);
                if(loader != null) loader.onLoad(all);
            }

            @Override
            public void onError(int code, Message error) {
                loader.onError(code, error);
            }
        }, post);
    }

    @SuppressWarnings("unused")
    public static void filters25(Filter.Loader loader) {
        Map<String, String> post = new HashMap<>();
        boolean api25 = WinTools.getActivity().getResources().getInteger(R.integer.api_version) == 25;

        if(api25)  post.put("version", "2.5");

        DataSource.call(new String[]{"programs", "filters"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    Gson gson = new Gson();
                    all =  gson.fromJson(data, Filter[].class);
                    // After this line both static fields point at the same array.
                    filter = all;
                    if(loader != null)  loader.onLoad(all);
                }
                catch (JsonSyntaxException e) {
                    if(loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }


            }

            @Override
            public void onError(int code, Message error) {
                if(loader != null) loader.onError(code, error);
            }
        }, post);
    }

    /**
     * Loads one program from programs/{id} into a new Program object, separate from any existing
     * instance.
     */
    public static void one(long id, Program.LoaderOne loader ) {
        DataSource.call(new String[]{"programs", String.valueOf(id) }, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    Gson gson = new Gson();
                    Program value = gson.fromJson(data, Program.class);
                    if (loader != null) loader.onLoad(value);
                }
                catch (JsonSyntaxException e) {
                    if(loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message error) {
                loader.onError(code, error);
            }
        }, null);
    }

    /**
     * Lists the current user's favorite programs from users/self/programs/favorites.
     */
    public static void favorites(Program.Loader loader) {
        DataSource.call(new String[]{"users", "self", "programs", "favorites" }, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                Gson gson = new Gson();
                Program[] pr =  gson.fromJson(data, Program[].class);
                loader.onLoad(pr);
            }

            @Override
            public void onError(int code, Message error) {
                loader.onError(code, error);
            }
        }, null);
    }

    /**
     * The action depends on the favorite field: when a record is present it is deleted by its own
     * id, otherwise this program is added. The field itself is not changed here; the loader
     * receives the program that the Users call returns.
     */
    public void toggleFavorite(Program.LoaderOne loader) {
        if(favorite != null) {
            Users.favoritesDelete(favorite.id, new LoaderOne() {
                @Override
                public void onLoad(Program item) {
                    if(loader != null) loader.onLoad(item);
                }

                @Override
                public void onError(int code, Message error) {
                    if(loader != null) loader.onError(code, error);
                }
            });
        } else {
            Users.favorites(this, new LoaderOne() {
                @Override
                public void onLoad(Program item) {
                    if(loader != null) loader.onLoad(item);
                }

                @Override
                public void onError(int code, Message error) {
                    if(loader != null) loader.onError(code, error);
                }
            });

        }
    }

}
