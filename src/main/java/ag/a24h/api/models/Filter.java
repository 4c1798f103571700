/*
 * Gson model of a content filter node: a tree of nested filters with promo banners, programs and
 * videos attached. An instance fetches its own details, with a five-minute per-instance cache, and
 * pages of programs or videos for its id. Static methods fetch the main or public filter lists.
 * Lookups by id walk the trees held in Program.filter and Video.filter, the program tree before
 * the video tree.
 */
package ag.a24h.api.models;

import ag.a24h.api.Message;
import ag.a24h.api.models.system.Destination;
import ag.a24h.api.models.system.Image;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class Filter extends DataObject {
    private static final String TAG = Filter.class.getCanonicalName();
    @SerializedName("id")
    public int id;

    @Override
    public long getId() {
        return id;
    }

    @SerializedName("name")
    public String name;
    @SerializedName("type")
    public String type;
    @SerializedName("age")
    public int age;
    @SerializedName("description")
    public String description;
    @SerializedName("template")
    public String template;

    /**
     * Child filters; the lookup methods below recurse through this field, and null marks a leaf.
     */
    @SerializedName("filters")
    public Filter[] filters;

    @SerializedName("programs")
    public Program[] programs;

    @SerializedName("videos")
    public Video[] videos;

    @SerializedName("image")
    public String image;



    public class promoWides extends DataObject {
        @SerializedName("id")
        int id;

        @Override
        public long getId() {
            return id;
        }

        @SerializedName("destination")
        public Destination destination;

        @SerializedName("description")
        public String description;
        @SerializedName("title")
        public String title;
        @SerializedName("short")
        public String shortName;
        @SerializedName("banner")
        public String banner;

        // First image, or the last one matching the requested type
        public String getTypeImage(String sub) {
            String url=null;
            // For image types [wide, std, std] and sub "std", url becomes the first src, then the
            // second, then the third, which is returned. An empty array gives null, and images
            // must be non-null.
            for ( Image image: images){
                if (url==null || image.type.equals(sub)) url=image.src;
            }
            return url;
        }

        @SerializedName("images")
        Image [] images;

        class Cover extends DataObject {
            @SerializedName("wide")
            public String wide;
            @SerializedName("standart")
            public String standart;
        }
    }


    public class promoStandart extends promoWides implements Cloneable{
        public promoStandart() {
            super();
        }

        @Override
        public promoStandart clone() throws CloneNotSupportedException {
            return (promoStandart) super.clone();
        }
    }
    /**
     * Gson fills the promo lists from promo_wides and promo_standarts; promoStandart adds only
     * cloning to promoWides.
     */
    @SerializedName("promo_wides")
    public promoWides[] promo_wides;

    @SerializedName("promo_standarts")
    public promoStandart[] promo_standarts;


    public interface LoaderOn extends ResponseObject.LoaderResult {
        void onLoad(Filter filter);
    }
    /**
     * time and cacheFilter form a per-instance cache of the loaded details, valid for 5*60*1000 =
     * 300000 ms after the last successful delivery.
     */
    private long time=0;
    private Filter cacheFilter;
    public void load(LoaderOn loader) {
        // A fresh cache answers synchronously, before load returns, with no request.
        if (cacheFilter!=null && System.currentTimeMillis()-time < 5*60*1000){
            if (loader != null) loader.onLoad(cacheFilter);
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("version", "main_3.0");
        DataSource.call(
                new String[]{"filters", String.valueOf(id)}, new ResponseObject.LoaderAll() {
                    @Override
                    public void onLoad(String body) {
                        Filter filter = new Filter();
                        try {
                            Filter[] filters = new Gson().fromJson(body,Filter[].class);
                            // Only the first element of the returned array is used and cached; an
                            // empty or null array yields a blank Filter with name "" that is
                            // delivered but not cached.
                            if (filters != null && filters.length !=0) {
                                filter = filters[0];
                                cacheFilter=filter;
                            }else {
                                filter = new Filter();
                                filter.name="";
                            }
                        } catch (JsonSyntaxException | NumberFormatException | NoSuchMethodError | ClassCircularityError e) {
                            // Parse failures report code -1 with a null message and leave time
                            // unchanged.
                            if (loader != null) loader.onError(-1, null );
                            return;
                        }catch (RuntimeException | NoSuchFieldError e){
                            if (loader != null) loader.onError(-1, null );
                            return;
                        }
                        if (loader != null) loader.onLoad(filter);
                        // time is set even after an empty result, so an older cacheFilter, if
                        // present, counts as fresh for another five minutes.
                        time=System.currentTimeMillis();
                    }

                    @Override
                    public void onError(int code, Message message) {
                        loader.onError(code, message);
                    }
                }, params );
    }




    /**
     * Same parsing as load, but on the public path, with access_token set to "public" and no
     * caching.
     */
    public static void public_load(long id, LoaderOn loader) {
            HashMap<String, String> params = new HashMap<>();
            params.put("access_token", "public");
            DataSource.call(
                    new String[]{"public", "filters", String.valueOf(id)}, new ResponseObject.LoaderAll() {
                        @Override
                        public void onLoad(String body) {
                            Filter filter = new Filter();
                            try {
                                Filter[] filters = new Gson().fromJson(body,Filter[].class);
                                if (filters != null && filters.length !=0) {
                                    filter = filters[0];
                                }else {
                                    filter = new Filter();
                                    filter.name="";
                                }
                            } catch (JsonSyntaxException | NumberFormatException | NoSuchMethodError e) {
                                if (loader != null) loader.onError(-1, null );
                                return;
                            }catch (RuntimeException | NoSuchFieldError e){
                                if (loader != null) loader.onError(-1, null );
                                return;
                            }
                            if (loader != null) loader.onLoad(filter);
                        }

                        @Override
                        public void onError(int code, Message message) {
                            loader.onError(code, message);
                        }
                    }, params,  false);
    }

    /**
     * Differs from public_load only in sending no access_token parameter.
     */
    public static void public_load_auth(long id, LoaderOn loader) {
        HashMap<String, String> params = new HashMap<>();
        DataSource.call(
                new String[]{"public", "filters", String.valueOf(id)}, new ResponseObject.LoaderAll() {
                    @Override
                    public void onLoad(String body) {
                        Filter filter = new Filter();
                        try {
                            Filter[] filters = new Gson().fromJson(body,Filter[].class);
                            if (filters != null && filters.length !=0) {
                                filter = filters[0];
                            }else {
                                filter = new Filter();
                                filter.name="";
                            }
                        } catch (JsonSyntaxException | NumberFormatException | NoSuchMethodError e) {
                            if (loader != null) loader.onError(-1, null );
                            return;
                        }catch (RuntimeException | NoSuchFieldError e){
                            if (loader != null) loader.onError(-1, null );
                            return;
                        }
                        if (loader != null) loader.onLoad(filter);
                    }

                    @Override
                    public void onError(int code, Message message) {
                        loader.onError(code, message);
                    }
                },  params,  false);
    }

    public interface Loader extends ResponseObject.LoaderResult{
        void onLoad(Filter [] program);
    }

    private Program[] all;
    /**
     * Dispatches on type: exactly "program" pages programs and any other string pages videos; type
     * must be non-null. Results reach the generic loader unchanged.
     */
    public void load(String type, int page, DataObject.Loader loader){
        if (type.equals("program")){
            programs(page, new Program.Loader() {
                @Override
                public void onLoad(Program[] programs) {
                    loader.onLoad(programs);
                }

                @Override
                public void onError(int code, Message message) {
                    loader.onError(code, message);
                }
            });
        }else{
            video(page, new Video.Loader() {
                @Override
                public void onLoad(Video[] videos) {
                    loader.onLoad(videos);
                }

                @Override
                public void onError(int code, Message message) {
                    loader.onError(code, message);
                }
            });
        }
    }

    private Video[] allVideo;

    /**
     * Pages are 1-based with 21 items each, so page 1 asks for offset 0 and page 3 for offset 42.
     * Each call replaces the all field.
     */
    private void programs(int page, Program.Loader loader){
        HashMap<String, String> params = new HashMap<>();
        params.put("filters", String.valueOf(this.id));
        int CATALOGS_ONPAGE = 21;

        params.put("limit", String.valueOf(CATALOGS_ONPAGE));
        params.put("offset", String.valueOf((page - 1) * CATALOGS_ONPAGE));

        DataSource.call(
                new String[]{"programs"}, new ResponseObject.LoaderAll() {
                    @Override
                    public void onLoad(String body) {
                        try {
                            Gson gson = new Gson();
                            all = gson.fromJson(body,Program[].class);
                            if (loader!=null) loader.onLoad(all);
                        } catch (JsonSyntaxException | NumberFormatException e ) {
                            // Parse errors arrive as code -1 with a Message carrying the exception
                            // text.
                            if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())) );
                        }
                    }

                    @Override
                    public void onError(int code, Message message) {
                        loader.onError(code, message);
                    }
                }, params );
    }

    private void video(int page, Video.Loader loader){
        HashMap<String, String> params = new HashMap<>();
        params.put("filters", String.valueOf(this.id));
        int CATALOGS_ONPAGE = 21;
        params.put("limit", String.valueOf(CATALOGS_ONPAGE));
        params.put("offset", String.valueOf((page - 1) * CATALOGS_ONPAGE));
        // Same paging as programs; results replace allVideo, and only JsonSyntaxException becomes
        // an error.
        DataSource.call(new String[]{"videos"}, new ResponseObject.LoaderAll() {
                    @Override
                    public void onLoad(String body) {
                        try {
                            Gson gson = new Gson();
                            allVideo = gson.fromJson(body,Video[].class);
                            if (loader!=null) loader.onLoad(allVideo);
                        } catch (JsonSyntaxException e ) {
                            if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())) );
                        }
                    }

                    @Override
                    public void onError(int code, Message message) {
                        loader.onError(code, message);
                    }
                }, params );
    }

    /**
     * Fetches the top-level filter list with version main_3.0; a JSON error reports -1 with a null
     * message.
     */
    static public void mainFilters(Loader loader){
        HashMap<String, String> params = new HashMap<>();
        params.put("version", "main_3.0");
        DataSource.call(
                new String[]{"filters"}, new ResponseObject.LoaderAll() {
                    @Override
                    public void onLoad(String body) {
                        // If fromJson returns null, that null is what the loader receives, not the
                        // empty array.
                        Filter[] filter=new Filter[0];
                        Gson gson = new Gson();
                        try {
                            filter = gson.fromJson(body,Filter[].class);
                        } catch (JsonSyntaxException e) {
                            if (loader != null) loader.onError(-1, null);
                            return;
                        }
                        if (loader != null) loader.onLoad(filter);
                    }

                    @Override
                    public void onError(int code, Message message) {
                        loader.onError(code, message);
                    }
                }, params );
    }

    /**
     * Depth-first pre-order search: each node is compared before its subtree, so the first match
     * in tree order is returned, or null when there is none.
     */
    private static Filter get(long id, Filter[] filter){
        if (filter!=null){
            for (Filter child: filter){
                if (id == child.getId()) return child;
                Filter present=get(id, child.filters);
                if (present != null) return present;
            }
        }
        return null;
    }

    /**
     * The program tree is searched first, so an id present in both trees resolves to the program
     * filter.
     */
    public static Filter get(long id) {
        Filter present = null;
        if (Program.filter != null) {
            present = get(id, Program.filter);
            if (present != null) return present;
        }
        if (Video.filter!=null){
            present=get(id, Video.filter);
            if (present != null) return present;
        }
        return present;
    }

    /**
     * Returns the parent passed in for the level where the id matches, so a top-level match
     * returns null, the same as no match.
     */
    private static Filter parent(long id, Filter[] filter, Filter parent){
        Filter present;
        if (filter!=null){
            for (Filter child: filter){
                if (id == child.getId()) return parent;
                present=parent(id, child.filters, child);
                if (present != null) return present;
            }
        }
        return null;
    }

    public static Filter parent(long id) {
        Filter present = null;
        if (Program.filter != null) {
            // A top-level match in the program tree yields null here, so the search then goes on
            // into the video tree.
            present = parent(id, Program.filter, null);
            if (present != null) return present;
        }
        if (Video.filter!=null){
            present=parent(id, Video.filter, null);
        }
        return present;
    }

    /**
     * Checks only the program tree and only its first two levels: a top-level filter is returned
     * when it or one of its direct children has the id.
     */
    public static Filter searchParent(long id){
        if (Program.filter != null) {
            for (Filter child: Program.filter){
                if (child.getId() == id) return child;
                if (child.filters == null) continue;
                for (Filter child_child: child.filters){
                    if (child_child.getId() == id) return child;
                }
            }
        }
        return null;
    }

    /**
     * Checks three levels of the video tree. A match on a top-level filter or its child returns
     * that top-level filter, and a match on a grandchild returns the child. For the tree 1→2→3,
     * ids 1 and 2 give filter 1 and id 3 gives filter 2.
     */
    public static Filter searchVideo(long id){
        if (Video.filter != null) {
            for (Filter child: Video.filter){
                if (child.getId() == id) return child;
                if (child.filters == null) continue;
                for (Filter child_child: child.filters){
                    if (child_child.getId() == id) return child;
                    if (child_child.filters == null) continue;
                    for (Filter child_child_child: child_child.filters){
                        if (child_child_child.getId() == id) return child_child;
                    }
                }
            }
        }
        return null;
    }
}
