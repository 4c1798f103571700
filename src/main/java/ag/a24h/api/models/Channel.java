/*
 * Holds a TV channel record that Gson fills from server JSON, plus the logic for opening,
 * scheduling and buying access to channels. Playback runs in this order: playBack checks access
 * and the age limit, getStream requests the stream and picks a URL from the stored stream type,
 * then the ad starter or playbackStream hands the stream to the player through GlobalVar actions.
 * Static fields (current, startPlay, bPlaybackLive) carry playback state shared by all channels,
 * and startPlay keeps a second start from running while one is still in progress. Each channel
 * caches schedules per date and queues the callbacks that wait for a date still loading. When
 * access is refused, the code offers guests registration and other users quick packet purchase.
 */
package ag.a24h.api.models;

import ag.a24h.Login2Activity;
import ag.a24h.PlayActivity;
import ag.a24h.R;
import ag.a24h.api.Auth;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.Users;
import ag.a24h.api.models.system.AgeTime;
import ag.a24h.api.models.system.Destination;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.FabricWrapper;
import ag.a24h.dialog.DialogTools;
import ag.a24h.dialog.NumbersDialog;
import ag.a24h.settings2.Settings2Activity;
import ag.a24h.tools.DataMain;
import ag.advertising.AdManager;
import ag.advertising.AdStarter;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;
import ag.counters.Metrics;
import ag.counters.TNSCounter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Instances come only from Gson through the private constructor, and the static members hold state
 * for whichever channel is playing now.
 */
public class Channel extends DataObject {
    private static final String TAG = Channel.class.getSimpleName();
    /**
     * True when the last requested start time was 0 (live). getStream sets it, and the onLoad
     * callback of playBack sets it again.
     */
    public static boolean bPlaybackLive = false;
    /**
     * Copied from the guideLive argument of playBack once the access check has passed.
     */
    public static boolean bPlaybackGuideLive = false;
    /**
     * The channel being started or played. getStream, playBack and playbackStream assign it, and
     * dialog handlers finish PlayActivity when it is null.
     */
    public static Channel current;

    /**
     * Re-entry guard for playBack. It is set on entry and cleared on every return path, in both
     * stream callbacks, in playbackStream and in fixStartPlay.
     */
    private static boolean startPlay = false;
    /**
     * getStream sets this to true, and no code in this class sets it back to false.
     */
    public static boolean startingPlayback = false;

    /**
     * Stays 0 if the JSON has no id. getId, the request paths and the preference keys all use this
     * value.
     */
    @SerializedName("id")
    public int id = 0;

    @SerializedName("name")
    public String name;

    @SerializedName("num")
    public int num;

    /**
     * Archive depth in days. guideList uses it to drop old programs and NotAvailable uses it to
     * judge timestamps, both through archived_days * 24 * 3600 seconds.
     */
    @SerializedName("archived_days")
    public int archived_days;

    @SerializedName("icon")
    public String icon;

    @SerializedName("screen_url")
    public String screenUrl;

    /**
     * Boxed, so it stays null when the JSON leaves the key out.
     */
    @SerializedName("hd")
    public Boolean hd;

    /**
     * getImage searches these by itype and falls back to icon.
     */
    @SerializedName("images")
    public iImage[] images;

    @SerializedName("cover")
    public Cover cover;

    /**
     * ageAccess treats any value of 18 or more as restricted content.
     */
    @SerializedName("age")
    public int age;

    @SerializedName("ar")
    public String ar;

    @SerializedName("favorite")
    public Video.Favorite favorite;

    /**
     * An image entry whose itype getImage matches exactly against the requested type and whose src
     * it returns.
     */
    public static class iImage extends DataObject{
        @SerializedName("itype")
        String itype;
        @SerializedName("src")
        String src;
    }

    /**
     * getDark and getLight read dark_bg and light_bg before they fall back to the images array.
     */
    public static class Cover extends DataObject{
        @SerializedName("bg")
        public String bg;       // перенести в images
        @SerializedName("color_bg")
        public String color_bg; // перенести в images
        @SerializedName("dark_bg")
        String dark_bg;
        @SerializedName("light_bg")
        String light_bg;
    }

    /**
     * A tracker config. getTrackerParams returns params for the first entry whose trackerType
     * matches.
     */
    public static class Tracker extends DataObject {
        @SerializedName("tracker_type")
        public String trackerType;
        @SerializedName("params")
        public Map<String, String> params;
    }

    /**
     * The reply to the channels/{id}/stream request. The url field is not mapped from JSON and is
     * filled in by getStream from one of the source fields.
     */
    public static class Stream extends DataObject {
        /**
         * Set in the onLoad callback of playBack to the stream most recently handed to playback.
         */
        public static Stream current;
        // имя типа, для прямого указания
        public static void parseStreamType(String ar){
            // Matches ar against each type's key and stores the id of the first match. An unknown
            // key leaves the stored preference as it was, and unlike setStreamType this path does
            // not call Auth.updateSettings.
            for(StreamType st: StreamType.getList()){
                if(st.key.equals(ar)){
                    // сохранение выбранного значения
                    GlobalVar.GlobalVars().setPrefInt("stream_type", st.id);
                    break;
                }
            }
        }

        // сохраняет в настройках id типа потока
        public static void setStreamType(long id){
            // Writes the preference and syncs it to the server only when the id changes or nothing
            // positive is stored. Example: with no stored value, streamType() falls back to id 1,
            // so setStreamType(1) fails the first test, but getPrefInt with default 0 returns 0,
            // so the value is still saved.
            if(Stream.streamType().id != id || GlobalVar.GlobalVars().getPrefInt("stream_type", 0) <= 0) {
                // сохранение выбранного значения
                GlobalVar.GlobalVars().setPrefInt("stream_type", (int) id);
                // сохранение на сервере
                Auth.updateSettings();
            }
            streamType();
        }

        // текущий тип потока из настроек
        public static StreamType streamType(){
            // Defaults to 1, the hls entry, when no preference is stored.
            int pref = GlobalVar.GlobalVars().getPrefInt("stream_type", 1);
            for(StreamType type : StreamType.getList()){
                if(type.getId() == pref)
                    return type;
            }
            // A stored id that matches no type falls back to the first entry, hls.
            return StreamType.getList()[0];
        }

        /**
         * Static, so the 15-second limit in patch is shared by every Stream instance, not kept per
         * stream.
         */
        static long lastTimeCall;

        static StreamType[] list;

        /**
         * getStream replaces this with hls_mbr whenever hls_mbr is present.
         */
        @SerializedName("hls")
        public String hls;

        @SerializedName("hls_mbr")
        public String hls_mbr;

        @SerializedName("type")
        public String type;

        @SerializedName("img")
        public String img;

        /**
         * local and local_low are picked for the "local" and "local_low" stream types in
         * getStream.
         */
        @SerializedName("local")
        String local;
        @SerializedName("local_low")
        String local_low;
        /**
         * When present, http and http_low override the URL chosen by stream type, and http_low
         * wins over http.
         */
        @SerializedName("http")
        String http;
        @SerializedName("http_low")
        String http_low;

        /**
         * The URL the player receives. It is null until getStream fills it, and playBack reports
         * an error if it is still null.
         */
        public String url;

        public interface LoaderOne extends ResponseObject.LoaderResult{
            void onLoad(Stream stream);
        }

        /**
         * patch uses stat.id as a path segment and does nothing when stat is null.
         */
        @SerializedName("stat")
        Stat stat;

        public static class Stat extends DataObject{
            @SerializedName("id")
            public String id;
        }

        @SerializedName("trackers")
        public Tracker[] trackers;

        /**
         * playBack sets this to null for starts not made by the user, so ads are considered only
         * for user starts.
         */
        @SerializedName("ad")
        public AdLinks adLinks;

        /**
         * Three fixed types with ids 1, 2 and 3 in list order. next_value relies on these
         * consecutive ids when it cycles with a modulo.
         */
        static public class StreamType extends DataObject {
            static StreamType[] list;
            /**
             * Becomes true only when an activity existed while the list was built. Until then each
             * getList call builds the array again from string resources.
             */
            static boolean bInitList = false;
            /**
             * Builds the three entries with names from string resources. Once an activity is
             * available, later calls return the same array without rebuilding it.
             */
            static StreamType[] getList(){
                if(!bInitList){
                    list = new StreamType[]{
                        // hls
                        new StreamType(1,
                                WinTools.getString(R.string.stream_hls),
                                "hls",
                                WinTools.getString(R.string.stream_hls_humanName),
                                WinTools.getString(R.string.stream_hls_description)
                        ),
                        // низкое качество
                        new StreamType(2,
                                WinTools.getString(R.string.stream_udp_compress),
                                "local_low",
                                WinTools.getString(R.string.stream_udp_compress_humanName),
                                WinTools.getString(R.string.stream_udp_compress_description)
                        ),
                        // высокое качество
                        new StreamType(3,
                                WinTools.getString(R.string.stream_udp),
                                "local",
                                WinTools.getString(R.string.stream_udp_humanName),
                                WinTools.getString(R.string.stream_udp_description)
                        ),
                    };
                    if(WinTools.getActivity() != null)
                        bInitList = true;
                }
                return list;
            }
            // текущий выбранный
            public static StreamType current(){
                // Resolves the stored preference through get, with the same default of 1 that
                // streamType uses.
                return get(GlobalVar.GlobalVars().getPrefInt("stream_type", 1));
            }
            // вернуть тип по id
            public static StreamType get(int id){
                for(StreamType type : getList()){
                    if(type.getId() == id)
                        return type;
                }
                // Unknown ids fall back to the first entry. getList above has already filled list.
                return list[0];
            }
            /** перейти на следующий тип
             * возвращает его значение id
             * если в конце списка то перейдёт на начало
             * */
            public static int next_value(){
                // Moves the preference to the next id and wraps at the end. With 3 types, 1
                // becomes 2, 2 becomes 3 and 3 % 3 + 1 gives 1. setStreamType then saves the value
                // and may sync it.
                int pref = (GlobalVar.GlobalVars().getPrefInt("stream_type", 1) % getList().length) + 1;
                setStreamType(pref);
                return pref;
            }

            @SerializedName("id")
            final int id;
            @SerializedName("key")
            public final String key;
            @SerializedName("name")
            public final String name;
            @SerializedName("description")
            final String description;
            @SerializedName("humanName")
            public final String humanName;

            /**
             * Private, so only getList creates types. Note that the argument order is name first,
             * then key.
             */
            private StreamType(int id, String name, String key, String humanName, String description){
                this.humanName = humanName;
                this.id = id;
                this.key = key;
                this.name = name;
                this.description = description;
            }

            @Override
            public long getId() {
                return id;
            }
        }

        /**
         * Returns the params of the first tracker whose trackerType equals the argument. It
         * returns null when there are no trackers or none match.
         */
        public Map<String, String> getTrackerParams(String tracker) {
            // параметры трекера указанного типа
            if(trackers != null && trackers.length > 0) {
                for (Tracker t : trackers) {
                    if (t.trackerType.equals(tracker))
                        return t.params;
                }
            }
            return null;
        }

        // регулярный запрос для продолжительности потока
        private long lastPatchTime = 0;

        /**
         * Reports the watched duration to the server and replaces the caller's data with the
         * parsed reply. Nothing is sent if stat is null, if seconds is under 30, if seconds equals
         * the value from this stream's last patch, or if the previous request from any stream was
         * less than 15 seconds ago.
         */
        public void patch(Long seconds, LoaderOne callback){
            if(stat == null) // attempt for protection from bugs
                return;

            if(seconds < 30) return;

            try {
                // Recording seconds before the rate check means a value dropped by the 15-second
                // rule is never retried with that same number.
                if(lastPatchTime == seconds)
                    return;
                lastPatchTime = seconds;

                long nowTime = System.currentTimeMillis();
                // разрешён только 1 запрос в 15 секунд
                if(nowTime - lastTimeCall < 15 * 1000) {
                    Log.i(TAG, "Stream patch:" + seconds +
                                " date lastTimeCall: " +
                                TimeFunc.fullDate().format(nowTime) + " skip");
                    return;
                }
                // Updated before the request goes out, so a failed request still counts toward the
                // 15-second interval.
                lastTimeCall = nowTime;

                HashMap<String, String> map = new HashMap<>();
                map.put("duration", String.valueOf(seconds));
                // Sends a PATCH to users/self/stat/{stat.id} with the duration parameter. The
                // reply is parsed as a Stream and passed to the callback.
                DataSource.patch(new String[]{"users","self","stat", stat.id}, new ResponseObject.LoaderAll(){
                    @Override
                    public void onLoad(String data) {
                        try {
                            Stream stream = new Gson().fromJson(data, Stream.class);
                            callback.onLoad(stream);
                        }catch (JsonSyntaxException | IllegalStateException | OutOfMemoryError e){
                            if(callback != null)
                                callback.onError(-1, new Message(new Message.Error(e.getMessage()) ));
                        }
                    }

                    @Override
                    public void onError(int code, Message error) {
                        callback.onError(code, error);
                    }
                }, map);
            }catch (JsonSyntaxException e){
                // Handles parse or memory errors raised in this method itself. Failures inside the
                // async reply are handled by the inner catch.
                if(callback != null)
                    callback.onError(-1, new Message(new Message.Error(e.getMessage()) ));
            }catch (OutOfMemoryError e){
                if(callback != null)
                    callback.onError(-1, new Message(new Message.Error(e.getMessage()) ));
            }
        }
    }

    // замены для каналов, id которых изменились
    public static class ChannelsLink{
        /**
         * The original channel id. The channels array holds the replacement ids to try, in order.
         */
        final int channel_id;
        final int[] channels;
        ChannelsLink(int id, int[] cl){
            channel_id = id;
            channels = cl;
        }

        /**
         * fix walks this table. Each key appears once, but some replacement ids appear under more
         * than one key.
         */
        static final ChannelsLink[] channelsLinks = new ChannelsLink[]{
            new ChannelsLink(3929, new int[]{1, 40, 143, 701, 731, 751, 3431, 3458, 3567, 3621, 3821, 3902, 3931}),
            new ChannelsLink(2, new int[]{57, 162, 702, 732, 752, 3432, 3459, 3507, 3573, 3622, 3672,3752, 3932}),
            new ChannelsLink(3948, new int[]{3, 5, 52, 703, 733, 3433, 3580, 3623, 3673, 3823, 3933, 3978}),
            new ChannelsLink(4, new int[]{155, 704, 734, 754, 3434, 3449, 3463, 3505, 3624, 3674, 3824, 3934}),
            new ChannelsLink(169, new int[]{5, 218, 382, 705, 735, 755, 3435, 3625, 3677, 3825, 3980}),
            new ChannelsLink(59, new int[]{6, 174, 706, 736, 756, 3826, 3935, 3981}),
            new ChannelsLink(49, new int[]{7, 166, 707, 737, 3436, 3574, 3626, 3680, 3753, 3936}),
            new ChannelsLink(40, new int[]{8, 217, 708, 758, 3828, 10040}),
            new ChannelsLink(199, new int[]{9, 384, 709}),
            new ChannelsLink(3, new int[]{10, 710, 740, 760, 3564, 3627, 3679, 3830, 3937, 10003}),
            new ChannelsLink(7, new int[]{11, 200, 711, 741, 761, 3420, 3628, 3831, 3938}),
            new ChannelsLink(60, new int[]{12, 116}),
            new ChannelsLink(10008, new int[]{8, 13, 312, 713, 743, 763, 3418, 3437, 3460, 3629, 3833, 3939}),
            new ChannelsLink(10115, new int[]{14, 115, 248, 714, 744, 764, 3438, 3575, 3630, 3940}),
            new ChannelsLink(3947, new int[]{15, 66, 715, 745, 765, 3439, 3576, 3631, 3941, 3971}),
            new ChannelsLink(3570, new int[]{9, 387, 716, 746, 766, 3440, 3565, 3632, 3836, 3942}),
            new ChannelsLink(170, new int[]{17, 20, 717, 747, 767, 3441, 3577, 3633, 3943}),
            new ChannelsLink(118, new int[]{18, 718, 748, 768, 3578, 3682, 3944, 3989}),
            new ChannelsLink(3946, new int[]{6, 719, 749, 769, 3419, 3442, 3566, 3579, 3634, 3945, 3990}),
            new ChannelsLink(10, new int[]{20, 3840, 3991}),
        };

        // исправление канала, если он не найден или находится в категории 16
        public static int fix(int channel_id){
            // Returns the id unchanged when Categorie.Search finds a category for it whose id is
            // not 16. Otherwise it returns the first linked id that passes the same test, or the
            // original id if none does. Example: fix(2) with 2 unresolved and 57 in a category
            // other than 16 returns 57.
            Categorie cat = Categorie.Search(channel_id);
            if (cat != null && cat.getId() != 16) {
                return channel_id;
            }
            // найти в перечне
            for(ChannelsLink cl : channelsLinks) {
                if (cl.channel_id == channel_id) {
                    for(int chnl : cl.channels) {
                        cat = Categorie.Search(chnl);
                        Log.i(TAG, "fix:" + channel_id + " => "+chnl+" -> ");
                        if (cat != null && cat.getId() != 16){
                            Log.i(TAG, "fix:" + channel_id + " => "+chnl+" -> OK");
                            return chnl;
                        }
                    }
                }
            }
            return channel_id;
        }
    }

    /**
     * Private, so channels are created only through Gson, which can call a private no-argument
     * constructor by reflection.
     */
    private Channel() {
        super();
    }

    /**
     * Returns the src of the first image whose itype equals type, otherwise icon, which may itself
     * be null.
     */
    public String getImage(String type) {
        String ret = icon;
        if (images != null)
            for (iImage img : images) {
                if (img.itype.equals(type)) {
                    ret = img.src;
                    break;
                }
            }
        return ret;
    }

    /**
     * The lookup order is cover.dark_bg, then the "blackback" image, then icon.
     */
    public String getDark() {
        if (cover != null && cover.dark_bg != null)
            return cover.dark_bg;
        return getImage("blackback");
    }

    /**
     * The lookup order is cover.light_bg, then the "whiteback" image, then icon.
     */
    public String getLight() {
        if (cover != null && cover.light_bg != null)
            return cover.light_bg;
        return getImage("whiteback");
    }

    @Override
    public long getId() {return id;}

    // вернёт канал избранного по реальному каналу
    public static Channel Fav(Channel cnl) {
        // Catalog 0 is the favourites category that categories places first. This returns the
        // favourite's own instance with a matching id, or null.
        for (Channel fch : DataMain.instance().getCatalogs()[0].channels) {
            if (fch.getId() == cnl.getId())
                return fch;
        }
        return null;
    }

    // находится ли канал в избранном
    public static boolean isFav(Channel cnl) {
        // Returns false while the favourites catalog has no channel array yet. Otherwise it
        // compares ids only.
        if (DataMain.instance().getCatalogs()[0].channels == null)
            return false;

        for (Channel d : DataMain.instance().getCatalogs()[0].channels)
            if (d.getId() == cnl.getId())
                return true;

        return false;
    }

    public interface Loader extends ResponseObject.LoaderResult{
        void onLoad(Channel[] channels);
    }

    /**
     * Requests the user's favourite channels with both background images included. The parsed
     * array replaces the channels of catalog 0 before the loader is called.
     */
    public static void favorites(Channel.Loader loader) {
        Map<String, String> data = new HashMap<>();
        data.put("includes", "images.blackback,images.whiteback");
        DataSource.call(new String[]{"users","self","channels", "favorites"}, new ResponseObject.LoaderAll(){
            @Override
            public void onLoad(String data) {
                try {
                    Channel[] channels = new Gson().fromJson(data, Channel[].class);
                    // Stored before the loader runs, so Fav and isFav already see the new list
                    // when the loader's code executes.
                    DataMain.instance().getCatalog(0).channels = channels;
                    if(loader != null)
                        loader.onLoad(channels);
                }catch (JsonSyntaxException e){
                    if(loader != null)
                        loader.onError(-1, new Message(new Message.Error(e.getMessage()) ));
                }
            }

            @Override
            public void onError(int code, Message error) {
                if(loader != null)
                    loader.onError(code, error);
            }
        }, data);
    }

    /**
     * Loads the channel categories. A local favourites category with id 0 and an empty channel
     * array goes at index 0, and the server categories shift up by one. Example: 3 categories from
     * the server give an array of 4 with the server ones at 1 to 3.
     */
    public static void categories(Categorie.Loader loadProfile) {
        Map<String, String> data = new HashMap<>();
        data.put("includes", "images.blackback,images.whiteback");
        // Asks the server to order channels by number only when the use_channel_number_order
        // resource flag is set.
        if(WinTools.getActivity().getResources().getBoolean(R.bool.use_channel_number_order))
            data.put("channels_order", "num");
        DataSource.call(new String[]{"channels", "categories"}, new ResponseObject.LoaderAll(){
            @Override
            public void onLoad(String data) {
                try {
                    Categorie[] catalogs = new Gson().fromJson(data, Categorie[].class);
                    Categorie[] ret = new Categorie[catalogs.length + 1];
                    // The favourites icon URL is built from the app's static domain, not taken
                    // from the server reply.
                    String url = GlobalVar.GlobalVars().app().staticDomain()+"api/icon/favorite-w.png";
                    ret[0] = new Categorie(0, WinTools.getActivity().getString(R.string.favorite), url, 0);
                    ret[0].channels = new Channel[0];
                    int ind = 1;
                    for(Categorie cat : catalogs)
                        ret[ind++] = cat;
                    if(loadProfile != null)
                        loadProfile.onLoad(ret);
                }catch (JsonSyntaxException e){
                    if(loadProfile != null)
                        loadProfile.onError(-1, new Message(new Message.Error(e.getMessage()) ));
                }
            }

            @Override
            public void onError(int code, Message error) {
                loadProfile.onError(code, error);
            }
        }, data);
    }

    // проверка доступа к каналу
    public boolean access(){
        // A channel counts as accessible only when DataMain has an entry for its id. playBack and
        // the packet offer depend on this check.
        return DataMain.instance().get(id) != null;
    }

    // все дни что были загружены
    private final Vector<String> days = new Vector<>();

    // проверить что расписание за день загружено
    public boolean exist(String date){
        // scheduleList and guideList add a date to the days list before its JSON is parsed.
        // guideList also requires a cached array, so a listed date on its own does not count as
        // loaded.
        return days.indexOf(date) != -1;
    }

    // ожидающие загрузки расписания по дням
    private final HashMap<String, Vector<Schedule.Loader>> callbacks = new HashMap<>();
    /**
     * Per-date arrays gathered by guideList. It is rebuilt as a TreeMap after each insert, so
     * iteration follows the sorted order of the date keys.
     */
    private Map<String, Schedule[]> allGuide = new HashMap<>();

    // все программы эфира
    public Schedule[] all(){
        // полный список по всем датам в сортированном виде
        SortedSet<String> sort = new TreeSet<>(scheduleByDay.keySet());
        // The first pass over the sorted date keys sums the array lengths, and the second pass
        // copies each day's array into one array of that size. Days whose value is null are
        // skipped in both passes.
        int len = 0 ;
        for ( String key: sort) {
            Schedule[] all = scheduleByDay.get(key);
            if(all != null)
                len += all.length;
        }

        Schedule all[] = new Schedule[len];
        int offset = 0;
        for ( String key: sort) {
            Schedule[] partial = scheduleByDay.get(key);
            if(partial == null)
                continue;
            System.arraycopy(partial, 0, all, offset, partial.length);
            offset += partial.length;
        }
        return all;
    }

    // преобразование времени UNIX в идентификатор дня
    public int dayId(long timestamp){
        // The timestamp is in seconds, so it is multiplied by 1000. The id is the year times 366
        // plus the day of the year.
        Calendar cal = Calendar.getInstance();
        // The timestamp is in seconds. Calendar uses the device's default time zone, so the same
        // timestamp can give different ids in different zones.
        cal.setTimeInMillis(timestamp * 1000);
        // Day of year is at most 366, so ids from different years never overlap. Example: day 32
        // of 2020 gives 2020 * 366 + 32 = 739352.
        return cal.get(Calendar.YEAR) * 366 + cal.get(Calendar.DAY_OF_YEAR);
    }

    public interface LoaderOne extends ResponseObject.LoaderResult {
        void onLoad(Channel channel);
    }

    /**
     * Loads the channel by id and then shows the access offer for it. Load errors are ignored.
     */
    public static void accessMessage(int id){
        Channel.one(id, new Channel.LoaderOne(){
            @Override
            public void onLoad(Channel channel) {
                channel.accessMessage();
            }
            @Override
            public void onError(int code, Message error) {
            }
        });
    }

    /**
     * Fetches one channel with both background images. On a JSON syntax error the loader gets code
     * -1 with a null message.
     */
    public static void one(int id, LoaderOne loader) {
        Map<String, String> data = new HashMap<>();
        data.put("includes", "images.blackback,images.whiteback");
        DataSource.call(new String[]{"channels", String.valueOf(id)}, new ResponseObject.LoaderAll(){
            @Override
            public void onLoad(String data) {
                Gson gson = new Gson();
                try {
                    Channel channel = gson.fromJson(data, Channel.class);
                    if(loader != null)
                        loader.onLoad(channel);
                }catch (JsonSyntaxException e) {
                    // Unlike the other loaders in this class, the error here carries no Message
                    // object.
                    if (loader != null)
                        loader.onError(-1, null);
                }
            }

            @Override
            public void onError(int code, Message error) {
                if(loader != null)
                    loader.onError(code, error);
            }
        }, data);
    }

    /**
     * Loaders that wait, per date, for the one request that scheduleList has in flight.
     */
    private final Map<String, Vector<Schedule.Loader>> scheduleCallbacks = new HashMap<>();
    /**
     * Per-date schedule cache shared by scheduleList, guideList, all and getScheduleDay. A missing
     * key means that date has not been loaded.
     */
    private final Map<String, Schedule[]> scheduleByDay = new HashMap<>();

    /**
     * Reads the cache only. It returns null for dates not loaded yet and never starts a request.
     */
    public Schedule[] getScheduleDay(String date){
        return scheduleByDay.get(date);
    }

    public void scheduleList(final String date, final Schedule.Loader loader){
        // On a cache hit the loader is called right away on the caller's thread and no request is
        // made.
        Schedule[] all = scheduleByDay.get(date);
        if(all != null) {
            if(loader != null)
                loader.onLoad(all);
            return;
        }
        // запрос отправляется только первым ожидающим
        boolean add = true;
        // A queue that already exists means a request for this date is in flight, so this call
        // only joins it. A null loader still sends the request if it is the first caller.
        Vector<Schedule.Loader> cb = scheduleCallbacks.get(date);
        if (cb == null) {
            cb = new Vector<>();
            scheduleCallbacks.put(date, cb);
        }else
            add = false;
        if(loader != null)
            cb.add(loader);

        if(!add)
            return;

        Map<String, String> data = new HashMap<>();
        data.put("channels_id", String.valueOf(id));
        data.put("sort", "start");
        data.put("date", date);
        // Requests the channel's schedule for one date, sorted by start time.
        DataSource.call(new String[]{"channels", String.valueOf(id), "schedule"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    days.add(date);
                    Schedule[] all = new Gson().fromJson(data, Schedule[].class);
                    scheduleByDay.put(date, all);

                    try {
                        // Every queued loader, including the first caller, gets the same array.
                        // Removing the queue afterwards means the next call for this date hits the
                        // cache.
                        Vector<Schedule.Loader> cb = scheduleCallbacks.get(date);
                        if (cb != null) {
                            for(Schedule.Loader callback : cb)
                                callback.onLoad(all);
                            // очистить вызовы, массив загружен
                            scheduleCallbacks.remove(date);
                        }
                    } catch (Exception e) {
                        Log.i(TAG, "Error:" + e.getMessage());
                        e.printStackTrace();
                    }
                } catch (JsonSyntaxException | NumberFormatException | NullPointerException | IllegalAccessError e) {
                    // Removing the queue on failure lets the next call for this date send a new
                    // request. The error goes to this call's loader.
                    scheduleCallbacks.remove(date);
                    if (loader != null)
                        loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                } catch (RuntimeException e) {
                    scheduleCallbacks.remove(date);
                    if (loader != null)
                        loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message error) {
                // A null error from the data source is replaced with the network-error string.
                scheduleCallbacks.remove(date);
                if (error == null)
                    error = new Message( new Message.Error(WinTools.getString(R.string.error_network)));

                if (loader != null)
                    loader.onError(code, error);
            }
        }, data);
    }

    // загрузка на дату расписания
    public void guideList(String date, Schedule.Loader loader) {
        // Every call queues its loader, and a null loader is queued too. A request is sent
        // whenever the date is not in days or has no cached array, so repeated misses send
        // repeated requests. When the day is cached, only that day's array goes to the queued
        // loaders.
        int ind = days.indexOf(date);

        Vector<Schedule.Loader> cb = callbacks.get(date);
        if (cb == null) {
            cb = new Vector<>();
            cb.add(loader);
            callbacks.put(date, cb);
        } else
            cb.add(loader);

        Schedule[] cached = scheduleByDay.get(date);
        if (ind < 0 ||(cached == null)) {

            Map<String, String> data = new HashMap<>();
            data.put("channels_id", String.valueOf(id));
            data.put("sort", "start");
            data.put("date", date);

            DataSource.call(new String[]{"channels", String.valueOf(id), "schedule"},new ResponseObject.LoaderAll(){
            @Override
            public void onLoad(String data) {
                try {
                    days.add(date);
                    Schedule[] all = new Gson().fromJson(data, Schedule[].class);
                    scheduleByDay.put(date, all);
                    // The request adds the day to the cache and to allGuide, then merges all
                    // gathered days in sorted key order. Programs that ended before the archive
                    // window are cut from the front, and the merged array goes to the queue for
                    // this date.
                    String prevDate = "";
                    // все передачи по каждому дню (внутри каждого дня порядок правильный)
                    allGuide.put(date, all);
                    // allGuide после добавления в сортированном виде
                    allGuide = new TreeMap<>(allGuide);
                    // все передачи за эти дни по порядку дат
                    List<Schedule> list = new ArrayList<Schedule>();

                    // Each day's array is appended in the TreeMap's key order, so the merged list
                    // runs from the first gathered date to the last.
                    int count = 0;
                    Iterator it = allGuide.entrySet().iterator();
                    while (it.hasNext()) {
                        count++;
                        java.util.Map.Entry pairs = (java.util.Map.Entry) it.next();
                        Log.i(TAG, count + " Show:" + pairs.getKey());
                        list.addAll(new ArrayList<Schedule>(Arrays.asList((Schedule[]) pairs.getValue())));
                    }

                    // Copies the merged list into an array for the trimming step below.
                    Schedule[] sch = new Schedule[list.size()];
                    // перезапись подготовленного списка в массив
                    for (int i = 0; i < list.size(); i++) sch[i] = list.get(i);

                    // урезание списков с устаревшими передачами
                    int delta = 0, len = sch.length;
                    // поиск сколько передач устарело от начала
                    for (int i = 0; i < len; i++) {
                        // удалить прошедшие передачи (старше глубины архива)
                        Schedule s = sch[i];
                        // A program is stale when it ends before now minus the archive depth.
                        // Example: with archived_days = 7, the cutoff is now - 604800 seconds.
                        // delta counts every stale entry.
                        if (s.timestamp + s.duration < (System.currentTimeMillis() / 1000 - archived_days * 24 * 3600)) {
                            delta++;
                            continue;
                        }

                        if (!prevDate.equals(s.date)) {
                            // новая дата в цикле
                            prevDate = s.date;
                        }
                    }

                    // Removes the first delta entries of the merged array and copies the rest into
                    // a new array.
                    if (delta > 0) {
                        // если есть устаревшие программы то обрезка массива
                        List<Schedule> _sch = Arrays.asList(sch);
                        _sch = _sch.subList(delta, len);
                        sch = new Schedule[_sch.size()];
                        int i = 0;
                        for (Schedule ch : _sch) {
                            sch[i] = ch;
                            i++;
                        }
                    }

                    Log.i(TAG, "Size:" + String.valueOf(sch.length));

                    try {
                        // The queued loaders get the merged, trimmed array, not just the requested
                        // day. The queue is removed once all of them have been called.
                        Vector<Schedule.Loader> cb = callbacks.get(date);
                        if (cb != null) {
                            for (Schedule.Loader c : cb)
                                c.onLoad(sch);
                            // очистить вызовы, массив загружен
                            callbacks.remove(date);
                        }
                    } catch (Exception e) {
                        Log.i(TAG, "Error:" + e.getMessage());
                        e.printStackTrace();
                    }
                } catch (JsonSyntaxException | NumberFormatException e) {
                    if (loader != null)
                        loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            // Network errors are not passed on. The queue for this date stays in callbacks and is
            // flushed by the next successful load.
            @Override
            public void onError(int code, Message error){}

        }, data);
        } else {
            // расписание уже загружено
            try {
                // Cached branch: the loaders queued for this date get that day's stored array.
                Vector<Schedule.Loader> waiting = callbacks.get(date);
                if (waiting != null) {
                    for (Schedule.Loader c : waiting)
                        c.onLoad(cached);
                    callbacks.remove(date);
                }
            } catch (Exception e) {
                Log.i(TAG, "channel error:" + e.getMessage());
            }
        }
    }

    // предложение гостю зарегистрироваться
    public boolean startGuestPayment(){
        // только для гостя
        if(Users.user == null || !Users.user.is_guest)
            return false;

        // Returns false for a missing or non-guest user, so accessMessage goes on to the packet
        // offer. For a guest, any open alert is closed, the confirm dialog is scheduled 500 ms
        // later, and the method returns true right away.
        if(DialogTools.getAlertDialog() != null)
            DialogTools.getAlertDialog().dismiss();

        // The dialog runs on a Handler created on the calling thread, so this method must be
        // called on a thread that has a Looper.
        new android.os.Handler().postDelayed(new Runnable() {
            public void run() {
                Metrics.event("guest_channel_register", id);
                DialogTools.confirm(WinTools.getString(R.string.enter_title), WinTools.getString(R.string.enter_message),
                    WinTools.getString(R.string.enter_message_no), WinTools.getString(R.string.enter_message_ok),
                    (dialog, which) -> {
                        // восстановление активити
                        Activity activity = DialogTools.getActivity();
                        if (activity instanceof  EventsActivity)
                            ((EventsActivity)activity).restoreView();

                        // which == 0 is the registration path. Any other value only records the
                        // refusal metric.
                        if (which == 0) {
                            Metrics.event("guest_channel_register_start", id);
                            // Uses the class of a running Login2Activity instance if there is one,
                            // otherwise the base Login2Activity class.
                            Class<?> cls = Login2Activity.self != null? Login2Activity.self.getClass() : Login2Activity.class;

                            Intent intent = new Intent(DialogTools.getActivity(), cls);
                            intent.putExtra("quickPay", true);
                            intent.putExtra("enter_phone", true);
                            intent.setAction("CHANNEL");
                            intent.setData(Uri.parse("content://" + GlobalVar.GlobalVars().app().getPackageName() + "/channel/" + id));
                            DialogTools.getActivity().startActivityForResult(intent, 100);
                        } else
                            Metrics.event("guest_channel_register_no", id);
                });

                // Casts the dialog's activity to EventsActivity. The cancel listener is attached
                // only when that activity has an alertDialog.
                if( ((EventsActivity) DialogTools.getActivity()).alertDialog != null)
                    ((AlertDialog)((EventsActivity) DialogTools.getActivity()).alertDialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                         @Override
                         public void onCancel(DialogInterface dialog) {
                             // If the user cancels while PlayActivity is open and no channel is
                             // current, the player activity is closed.
                             Metrics.event("guest_channel_register_cancel", id);
                             // если открыто активити для плеера то закрыть его
                             if(WinTools.getActivity() instanceof PlayActivity && Channel.current == null)
                                 WinTools.getActivity().finish();
                         }
                     }
                );

            }
        }, 500);

        return true;
    }

    // запуск покупки выбранного пакета
    final void startPayment(QuickPackets packets) {
        // отложенный запуск
        new android.os.Handler().postDelayed(new Runnable() {
            public void run() {
                // Opens Settings2Activity 100 ms later with quickPay set, the page extra and the
                // chosen packet set, using request code 100.
                Intent intent = new Intent(DialogTools.getActivity(), Settings2Activity.class);
                intent.putExtra("quickPay", true);
                intent.putExtra("page", 202);
                intent.putExtra("obj", packets);
                DialogTools.getActivity().startActivityForResult(intent, 100);
            }
        }, 100);
    }

    // тип покупки
    public static class QuickPackets extends DataObject {
        /**
         * Not read from the server. quickPackets overwrites it with the item's position in the
         * list, so getId returns that position.
         */
        @SerializedName("id")
        public int id;

        @SerializedName("total_price")
        public float totalPrice;
        @SerializedName("packets")
        public Packet[] packets;

        public interface Loader extends ResponseObject.LoaderResult{
            void onLoad(QuickPackets[] packets);
        }

        @Override
        public String toString() {
            return getTitle();
        }

        @Override
        public long getId() {
            return id;
        }

        /**
         * Puts an underscore before each packet id. Example: packets 5 and 9 give "_5_9", and an
         * empty array gives "".
         */
        public String getIds(){
            String ret = "";
            for(Packet p : packets){
                ret += "_" + p.id;
            }
            return ret;
        }

        /**
         * Joins the packet names with " + ". toString returns this, so list widgets show the same
         * text.
         */
        public String getTitle(){
            StringBuilder ret = new StringBuilder();
            for(Packet p : packets){
                if(ret.length() > 0)
                    ret.append(" + ");
                ret.append(p.name);
            }
            return ret.toString();
        }

        /**
         * Builds an HTML fragment with each name underlined in white, then " - " and its
         * description, and separates packets with a period and two line breaks.
         */
        public String getDescription(){
            StringBuilder ret = new StringBuilder();
            for(Packet p : packets){
                if(ret.length() > 0)
                    ret.append(".<br/><br/>");
                ret.append("<u><font color=\"#ffffff\">");
                ret.append(p.name);
                ret.append("</font></u>");
                ret.append(" - ");
                ret.append(p.description);
            }
            return ret.toString();
        }
    }

    /**
     * Offers access to a locked channel. Guests get the registration dialog, and other users get
     * the quick packet list for this channel. Picking a packet asks for the parental PIN when both
     * parental-control preferences are on and then opens the purchase. Cancelling closes
     * PlayActivity if no channel is current.
     */
    public void accessMessage() {

        // для гостя предложение зарегистрироваться
        if (startGuestPayment())
            return;

        // Records which channel caused the packet offer before the packet list is requested.
        Metrics.event("selectChannelPacket", id);
        quickPackets(new QuickPackets.Loader(){
            @Override
            public void onLoad(QuickPackets[] packets) {

                String title = WinTools.getActivity().getResources().getString(R.string.new_packets, name);
                DialogTools.selectPacket(Channel.this, title, WinTools.getActivity().getResources().getString(R.string.new_packets_description),
                    packets,
                    (dialog, which) -> {
                        // A PIN is needed only when both settings_restrictions_parent_controls and
                        // settingsAccess are true.
                        if (GlobalVar.GlobalVars().getPrefBoolean("settings_restrictions_parent_controls") && GlobalVar.GlobalVars().getPrefBoolean("settingsAccess")
                        ) {
                            NumbersDialog.run(WinTools.getActivity(),  WinTools.getString(R.string.password_enter_title_dialog),new NumbersDialog.Result() {
                                @Override
                                public boolean onSubmit(String value) {
                                    // Rejects the PIN when no user is loaded. Otherwise the input
                                    // must equal the user's parental code exactly, and a wrong
                                    // code shows both the global error and a toast.
                                    if(Users.user == null)
                                        return false;
                                    // пароль верен
                                    boolean verify = value.equals(Users.user.parental_code);
                                    // при ошибке
                                    if(!verify) {
                                        GlobalVar.GlobalVars().error(new Message(WinTools.getString(R.string.settings_password_error)), 4);
                                        Toasty.error(WinTools.getActivity(), WinTools.getString(R.string.settings_password_error), Toast.LENGTH_SHORT).show();
                                    }
                                    return verify;
                                }

                                @Override
                                public void onHide() {
                                    // which is the position in packets, and it matches the ids
                                    // that quickPackets assigned.
                                    startPayment(packets[which]);
                                }
                            });
                        } else
                            startPayment(packets[which]);
                },(dialog, which) -> {
                    if (WinTools.getActivity() instanceof PlayActivity && Channel.current == null)
                        WinTools.getActivity().finish();
                });
            }

            @Override
            public void onError(int code, Message error) {
            }
        });
    }

    // получение списка пакетов для покупки
    public void quickPackets(QuickPackets.Loader callback){
        // Requests the quick-sale packets for this channel with no extra parameters.
        DataSource.call(new String[]{"channels", String.valueOf(id), "quick_sales_packets"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                Gson gson = new Gson();
                try{
                    QuickPackets[] packets = gson.fromJson(data, QuickPackets[].class);
                    // id по порядку в списке
                    for(int i=0; i< packets.length; i++)
                        packets[i].id = i;

                    if(callback != null)
                        callback.onLoad(packets);
                }catch (JsonSyntaxException e){
                    if(callback != null)
                        callback.onError(-1, new Message(new Message.Error(e.getMessage()) ));
                }

            }

            @Override
            public void onError(int error, Message e) {
                if(callback != null)
                    callback.onError(error, e);
            }
        }, null);
    }

    // проверка ограничения по возрастным ограничениям
    private boolean ageAccess() {
        // Example: age 12 gives true at once, while age 18 gives true only when
        // AgeTime.notAccess() is false.
        return this.age < 18 || !AgeTime.notAccess();
    }

    // сброс флага старта для контроля 2-го срабатывания одного события
    public void fixStartPlay(){
        // Clears the shared start guard so the next playBack call is not refused.
        startPlay = false;
    }

    // запуск просмотра канала (с момента времени или с начала). В противном случае ON_AIR
    // startPlay - второй раз при запуске не заходить
    // guideLive - при переходе из EPG в режим Live
    // hidePreview - скрывать предпросмотр
    public boolean playBack(long seconds, boolean guideLive, boolean hidePreview, boolean userStart) {
        // Starts playback at a time in seconds, where 0 means live. It returns false when a start
        // is already running, when access is missing or when the age check blocks. Otherwise it
        // returns true as soon as the stream request is sent, and the outcome arrives in the
        // callbacks.
        Log.i(TAG, "startPlay:"+startPlay);
        if(startPlay)
            return false;

        startPlay = true;

        // Without access, the requested channel, the "playChannel" action and the time are stored
        // as the activity's destination before the offer is shown.
        if (!access()) {
            // установка источника для выбора того что хотел пользователь
            EventsActivity activity= WinTools.getActivity();
            if(activity != null)
                activity.setDestination(new Destination(id, "playChannel", seconds));

            accessMessage();
            startPlay = false;
            return false;
        }

        bPlaybackGuideLive = guideLive;

        // проверка ограничения по возрастным ограничениям
        if (!ageAccess()) {
            // The PIN dialog only records the access time when the PIN is correct. It does not
            // restart playback itself, so the start must be called again.
            NumbersDialog.run(WinTools.getActivity(), WinTools.getActivity().getString(R.string.parent_control), new NumbersDialog.Result() {
                @Override
                public boolean onSubmit(String value) {
                    // пароль верен
                    boolean verify = value.equals(Users.user.parental_code);
                    // при ошибке
                    if (!verify) {
                        GlobalVar.GlobalVars().error(new Message(WinTools.getString(R.string.settings_password_error)), 4);
                        Toasty.error(WinTools.getActivity(), WinTools.getString(R.string.settings_password_error), Toast.LENGTH_SHORT).show();
                    } else
                        // сохранение времени подбора кода
                        AgeTime.setAccessTime();
                    return verify;
                }

                @Override
                public void onHide() {
                }
            });
            // Clearing the guard lets the call made after a correct PIN go through.
            startPlay = false;
            return false;
        }

        // скрыть предпросмотр
        if(hidePreview)
            GlobalVar.GlobalVars().action("hidePreview", 0);

        // будет запущен фоновый проигрыватель
        GlobalVar.GlobalVars().action("startPlay", 1);

        // запоминание правильно выбранного канала для программы и профиля
        DataMain.instance().setChannel(id);

        // запоминание канала в профиле
        if (Profiles.current != null)
            GlobalVar.GlobalVars().setPrefInt("last_channel_" + Profiles.current.id, id);

        // запоминание канала в глобальных настройках
        GlobalVar.GlobalVars().setPrefInt("last_channel", id);
        // сохранение id канала
        GlobalVar.GlobalVars().actionMain("channel", id);

        // если время близко к текущему, то просто ON_AIR
        long position = seconds;
        // When the requested time is close to now, as TimeFunc.checkNow judges it, the stream is
        // requested as live with position 0. The original seconds is still used for the progress
        // action and bPlaybackLive.
        if (TimeFunc.checkNow(seconds + 30)) {
            position = 0;
        }

        Users.channelsRecommendedList = null;

        Log.i(TAG, "playback live:" + position);

        // обратиться к серверу за адресом канала и запустить через медиа проигрыватель
        // в зависимости от реализации может быть запущен с рекламой или без
        current = this;
        // The callbacks run later, so they use this final copy of the position.
        final long playPosition = position;
        getStream(true, position, new Stream.LoaderOne() {
            @Override
            public void onError(int code, Message error) {
                // The guard is cleared first, so the error dialogs below cannot block the next
                // start.
                startPlay = false;

                if (error != null) {
                    // A 403 with error code Subscription_needed leads to the packet offer. Any
                    // other 403 shows an alert, and all other codes go to the global error
                    // handler.
                    if (code == 403) {
                        if ("Subscription_needed".equals(error.error_code)) {
                            Metrics.event("subscription_needed", id);
                            // запуск получения пакетов и продолжение проигрывания канала
                            accessMessage(Channel.this.id);
                        } else
                            DialogTools.alert(WinTools.getString(R.string.title_error), error.error.message,
                                    (dialog_, which) -> {
                                        if (WinTools.getActivity() instanceof PlayActivity && Channel.current == null)
                                            WinTools.getActivity().finish();
                                    });
                    } else
                        GlobalVar.GlobalVars().error(error, 2);
                }

                startPlay = false;
            }

            @Override
            public void onLoad(Stream stream) {
                // нет адреса для проигрывания
                if (stream.url == null) {
                    // A stream with no playable URL is reported, and playback stops without
                    // touching current or the player.
                    GlobalVar.GlobalVars().error(new Message(WinTools.getActivity().getResources().getString(R.string.error_playback_url)), 4);
                    startPlay = false;
                    return;
                }

                if(playPosition == 0)
                    FabricWrapper.ratingChannel(Channel.this);

                // для эфира нет смысла записывать в историю
                if (seconds != 0)
                    GlobalVar.GlobalVars().action("progress", seconds * 1000);

                // The progress action just before this line uses the requested seconds, so a
                // near-live start with nonzero seconds still reports progress. bPlaybackLive below
                // likewise stays false in that case.
                Stream.current = stream;

                // признак эфира
                bPlaybackLive = seconds == 0;

                // Only the live position 0 triggers the channel rating call above.
                Log.i(TAG, "playUrl:" + String.valueOf(playPosition));
                long channel = 0;
                if (guideLive) {
                    if (DataMain.instance().getGuide() != null)
                        channel = DataMain.instance().getGuide().program.getId();
                }
                // In guide-live mode, the channel argument passed on is the id of the guide's
                // current program, otherwise 0.
                current = Channel.this;
                // реклама только при запуске пользователем
                if (!userStart)
                    stream.adLinks = null;

                // разрешить запуск канала следующему
                startPlay = false;

                // The ad path needs the advertising resource flag, ad links (kept only for user
                // starts), and AdManager.advertisingTime accepting the link's period. The ad
                // starter receives the original seconds, not playPosition.
                if (WinTools.getActivity().getResources().getBoolean(R.bool.advertising) && stream.adLinks != null && AdManager.advertisingTime(stream.adLinks.period)) {
                    Log.i(TAG, "period:" + stream.adLinks.period);
                    Log.i(TAG, "allow_disable:" + stream.adLinks.allow_disable);

                    Log.i(TAG, "AdPlayActivity start - call");
                    AdStarter.instance(WinTools.getActivity()).play(Channel.this,stream, seconds, channel);
                } else {
                    Log.i(TAG, "playback adv skip: "+AdManager.getLastTimeAdvertising()+" userStrart:"+userStart);
                    // Without ads, playback goes straight to playbackStream with status none.
                    playbackStream(stream, playPosition, channel, userStart, AdManager.AdvertisingStatus.none);
                }
            }
        });

        return true;
    }

    // userStart - запуск пользователем
    // status - статус показа рекламы перед проигрыванием
    public void playbackStream(Stream stream, long playPosition, long channel, boolean userStart, AdManager.AdvertisingStatus status){

        // статистика METRICA
        Metrics.playback(getId(), playPosition, channel, userStart);
        // Records playback metrics, then acts on the ad status. With skip, the EPG is shown after
        // 100 ms and no URL is sent. With empty, the URL is sent at once. With any other status,
        // the URL is sent after 500 ms, but only when the current activity is PlayActivity.
        current = Channel.this;
        Log.i(TAG,"playbackStream");
        if(status == AdManager.AdvertisingStatus.skip)
            new android.os.Handler().postDelayed(new Runnable() {
                public void run() {
                    current = Channel.this;
                    // показ UI
                    GlobalVar.GlobalVars().action("showEPG", 0);

                }
            }, 100 /*таймаут в мсек*/);
        else
        if(status == AdManager.AdvertisingStatus.empty) {
            // Passes the position and stream to the player through the playUrl action.
            GlobalVar.GlobalVars().action("playUrl", playPosition, stream);
        }else
        // запущено активити воспроизведения
        if(WinTools.getActivity() instanceof PlayActivity) {
            // отложить на 0.5 секунды
            new android.os.Handler().postDelayed(new Runnable() {
                public void run() {
                    current = Channel.this;
                    // Sets current again inside the delayed task, so a channel started in the
                    // meantime is replaced by this one.
                    GlobalVar.GlobalVars().action("playUrl", playPosition, stream);

                }
            }, 500 /*таймаут в мсек*/);
        }
        startPlay = false;
    }

    // получение адреса потока канала
    private void getStream(final boolean history, final long seconds, final Stream.LoaderOne loader) {
        // Has these side effects before the request: the starting flag, the widget stat, the live
        // flag, the stored channel preference, and the stop and createPlayer actions. Callers
        // therefore see the previous stream stopped even if the request then fails.
        startingPlayback = true;
        // обновить данные у виджета
        GlobalVar.stat(this.id, this.name);
        bPlaybackLive = seconds == 0;
        GlobalVar.GlobalVars().setPrefInt("channel", id);

        // запрос, чтобы был выбран максимально подходящий проигрыватель
        HashMap<String, String> data = new HashMap<>();
        // The ts parameter is sent only for a positive time. A time of 0 requests the live stream.
        if(seconds > 0)
            data.put("ts", String.valueOf(seconds));
        data.put("history", String.valueOf(history));
        // The stored stream type's key tells the server which kind of stream is wanted.
        data.put("type", Stream.streamType().key);

        GlobalVar.GlobalVars().action("stop",0); // если что-то проигрывается то остановить
        // выбор плеера под поток
        GlobalVar.GlobalVars().action("createPlayer", 0);

        current = this;
        // Requests the channel's stream. The reply is parsed and given a URL, and the loader is
        // called before the TNSCounter parameters are set.
        DataSource.call(new String[]{"channels", String.valueOf(this.id), "stream"}, new ResponseObject.LoaderAll() {
                    @Override
                    public void onLoad(String data) {
                        try {
                            // URL choice order: the source field for the stored type, then http,
                            // then http_low, then hls as a last resort. Example: with type local,
                            // only hls set and no local, http or http_low, the result is hls.
                            Gson gson = new Gson();
                            Stream stream = gson.fromJson(data, Stream.class);
                            // подготовка url для проигрывания в зависимости от настроек пользователя
                            switch (Stream.streamType().key) {
                                case "hls":
                                    // For the hls type, the multi-bitrate URL replaces plain hls,
                                    // so the fallback below also uses it.
                                    if(stream.hls_mbr != null)
                                        stream.hls = stream.hls_mbr;

                                    stream.url = stream.hls;
                                    break;
                                case "local_low":
                                    stream.url = stream.local_low;
                                    break;
                                case "local":
                                    stream.url = stream.local;
                                    break;
                            }
                            // более высокий приоритет
                            if (stream.http != null) stream.url = stream.http;
                            // Checked after http, so when both are present http_low is the URL
                            // used.
                            if (stream.http_low != null) stream.url = stream.http_low;

                            // нет выбранного потока - проигрывать хотя бы через HLS
                            if (stream.url == null && stream.hls != null)
                                stream.url = stream.hls;

                            // запуск всех контролов
                            loader.onLoad(stream);

                            // параметры для аналитики TNS
                            TNSCounter.setParams(stream.getTrackerParams("tns"), seconds == 0);

                        } catch (JsonSyntaxException | OutOfMemoryError | NullPointerException e) {
                            // This catch also covers the loader's own onLoad, so an exception of
                            // these types thrown there reaches the same loader as onError with
                            // code -1.
                            if (loader != null)
                                loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                        }
                    }

                    @Override
                    public void onError(int code, Message error) {
                        // The loader gets every error. For code 0 or 504 the same request is sent
                        // again after 5 seconds, and each retry that fails with those codes
                        // schedules another.
                        loader.onError(code, error);
                        // повтор запроса при сетевой ошибке или таймауте
                        if (code == 0 || code == 504)
                            new android.os.Handler().postDelayed(() -> getStream(history, seconds, loader), 5000);
                    }
                }, data);
    }

    // true если архив недоступен
    public boolean NotAvailable(long timestamp){
       // Returns true for a timestamp in the future or older than archived_days days. Example with
       // archived_days = 3: now - 300000 is older than the 259200-second window and gives true,
       // while now - 100000 gives false.
       long now = System.currentTimeMillis() / 1000;
       // представлено в будущем
       if(timestamp > now)
           return true;
        // старше глубины архива
        return timestamp - (System.currentTimeMillis() / 1000 - archived_days*24*3600) < 0;
    }

}
