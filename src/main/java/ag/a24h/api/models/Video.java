/*
 * Models a video-on-demand title parsed by Gson from the server's JSON, with its ratings, images,
 * episodes, audio and video stream descriptions, and the nested types for seasons, episodes,
 * playback streams, sources and favourites. Static methods call REST paths through DataSource and
 * report back through Loader callbacks, keeping the results for video sources, filters and
 * recommended videos in static fields shared by every caller. Playback requests fetch a stream
 * URL, falling back across HLS and MP4 qualities. A 403 with error code Subscription_needed sends
 * the user into the access flow, which offers login to guests and a packet purchase to everyone
 * else. Episodes only know their parent video id and source after init has run, which happens in
 * one(id).
 */
package ag.a24h.api.models;

import ag.a24h.Login2Activity;
import ag.a24h.PlayActivity;
import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.system.Countrie;
import ag.a24h.api.models.system.Genre;
import ag.a24h.api.models.system.History;
import ag.a24h.api.models.system.Image;
import ag.a24h.api.models.system.Play;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.FabricWrapper;
import ag.a24h.dialog.DialogTools;
import ag.a24h.dialog.NumbersDialog;
import ag.a24h.settings2.Settings2Activity;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import es.dmoral.toasty.Toasty;

import java.util.HashMap;
import java.util.Map;

public class Video extends Play {
    private static final String TAG = Video.class.getSimpleName();
    @SerializedName("title")
    public String name;
    @SerializedName("original")
    public String original;
    @SerializedName("short")
    public String shortDescription;
    @SerializedName("year")
    public String year;
    @SerializedName("age")
    public int age;
    @SerializedName("rating_kinopoisk")
    public float ratingKinopoisk;
    @SerializedName("rating_imdb")
    public float ratingIMDB;
    @SerializedName("rating")
    public float rating;
    @SerializedName("sport")
    public String sport;
    @SerializedName("img")
    public Image[] img;
    @SerializedName("favorite")
    public Favorite favorite;
    @SerializedName("countries")
    public Countrie[] countries;
    @SerializedName("genres")
    public Genre[] genres;
    @SerializedName("episodes")
    public Episode[] episodes;
    @SerializedName("source")
    public Source source;
    /**
     * Kept private and read only by Episode.one, which searches it for an English track when the
     * use_eng_vod flag is on.
     */
    @SerializedName("audio_streams") private StreamDescription[] audio_streams;
    @SerializedName("video_streams") public StreamDescription[] video_streams;

    public boolean isHistory = false;
    /**
     * Cache for recommended(); it is served again only while fewer than 60000 ms have passed since
     * updateTime.
     */
    private static Video[] allVideo;
    private static long updateTime = 0;
    /**
     * Both all and filter are set to the same array by filters() each time a load succeeds.
     */
    private static Filter[] all;
    public static Filter[] filter;


    /**
     * Filled by sources() on a successful load and read by notExist; it stays null until then, and
     * it is also left unchanged when VOD is turned off.
     */
    private static Source[] sources;
    /**
     * Returns true when the sources have not been loaded yet or when no loaded source has this id.
     * Example: with sources holding ids 3 and 7, notExist(7) is false and notExist(5) is true.
     */
    public static boolean notExist(int id) {
        if(sources == null) {
            return true;
        }
        for(Source s: sources) {
            if(s.getId() == id) {
                return false;
            }
        }
        return true;
    }

    private void startLoginPayment(Channel.QuickPackets pack) {
        // запускаем окно выбора пакета
        Intent intent = new Intent(DialogTools.getActivity(), Settings2Activity.class);
        // сообщаем, что пытаемся вызвать окно покупки пакета
        intent.putExtra("quickPay", true);
        // название типа вкладки Настроек с которой стратовать
        intent.putExtra("page", 202);
        // передаем экземпляр выбранного пакета для покупки
        intent.putExtra("obj", pack);
        // вызываем окно покупки пакета, когда выберется пакет
        DialogTools.getActivity().startActivityForResult(intent, 100);
    }

    /**
     * помощник входа для гостя: предлагает войти, чтобы смотреть видео
     * @implNote используется DialogTools.getActivity()
     * @return Значение <code>true</code> - если пользователь гость и показан диалог входа
     *         Значение <code>false</code> - иначе
     */
    public boolean startPayment() {
        // Only a logged-in guest gets the login prompt; for a null user or a regular account the
        // method returns false and the caller goes on to the packet purchase.
        if (Users.user != null && Users.user.is_guest) {
            // The dialog that is already open is closed first, so the login confirmation does not
            // stack on top of it.
            AlertDialog dialog = DialogTools.getAlertDialog();
            if (dialog != null) {
                dialog.dismiss();
            }
            Metrics.event("guest_video_register", id);

            DialogTools.confirm(
                    WinTools.getString(R.string.enter_title),
                    WinTools.getString(R.string.enter_message_video),
                    WinTools.getString(R.string.enter_message_no),
                    WinTools.getString(R.string.enter_message_ok),
                    (DialogInterface d, int which) -> {
                        // The button handler restores the activity's view before anything else,
                        // whichever button was pressed.
                        Activity activity = DialogTools.getActivity();
                        if(activity instanceof EventsActivity) {
                            ((EventsActivity)activity).restoreView();
                        }
                        // Index 0 is the positive (login) choice here; every other value is logged
                        // as a refusal.
                        if (which == 0) {
                            Metrics.event("guest_video_register_start", id);

                            Intent intent = new Intent(DialogTools.getActivity(), Login2Activity.self.getClass());
                            // сообщаем, что пытаемся вызвать окно покупки пакета
                            intent.putExtra("quickPay", true);
                            intent.putExtra("enter_phone", true);
                            intent.setAction("VIDEO");
                            // The content URI ends with this video's id, so the login screen
                            // receives which video the user was trying to open.
                            intent.setData(Uri.parse("content://" + GlobalVar.GlobalVars().app().getPackageName() + "/video/" + id));

                            // вызываем окно входа
                            DialogTools.getActivity().startActivityForResult(intent, 100);
                        } else {
                            Metrics.event("guest_video_register_no", id);
                        }
                    });

            // The cast expects DialogTools.getActivity() to be an EventsActivity; any other
            // activity type would throw ClassCastException at this point.
            AlertDialog alertDialog = (AlertDialog) ((EventsActivity) DialogTools.getActivity()).alertDialog;
            if(alertDialog != null) {
                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Metrics.event("guest_video_register_cancel", id);
                        // If the user cancels inside the player while no live channel is current,
                        // nothing remains to play, so the player activity is closed.
                        if (WinTools.getActivity() instanceof PlayActivity) {
                            if (Channel.current == null) {
                                WinTools.getActivity().finish();
                            }
                        }
                    }
                });
            }
            // The caller treats true as handled and skips the paid-packet flow.
            return true;
        }
        return false;
    }
    /**
     * помощник запуска окна покупки выбранного пакета
     * @param pack Экземпляр пакета для покупки
     * @implNote используется DialogTools.getActivity()
     */
    final void startPayment(Channel.QuickPackets pack) {
        // запускаем окно покупки пакета
        Intent intent = new Intent(DialogTools.getActivity(), Settings2Activity.class);
        // сообщаем, что пытаемся вызвать окно покупки пакета
        intent.putExtra("quickPay", true);
        // название типа вкладки Настроек с которой стратовать
        intent.putExtra("page", 202);
        // передаем экземпляр выбранного пакета для покупки
        intent.putExtra("obj", pack);
        // вызываем окно покупки пакета, когда выберется пакет
        DialogTools.getActivity().startActivityForResult(intent, 100);
    }
    /**
     * Нужно вызывать, если произошла ошибка на сервере указанная, что нет доступа.
     * Запускает окно выбора пакетов {@link Channel.QuickPackets} и отрабатывает результат
     * покупки
     */
    public void accessMessage() {
        // для учетки Гостя показываем диалог входа и возвращаемся из функции
        if (startPayment()) {
            // Guests stop here because the login dialog has already been shown to them.
            return;
        }

        Metrics.event("selectVideoPacket", id);
        // Needs source to be set; the quick-sale packets come from the video's source id, not from
        // the video's own id.
        source.quickPackets(new Channel.QuickPackets.Loader() {
            @Override
            public void onLoad(Channel.QuickPackets[] packets) {
                // The dialog title is built from a string resource, with the video title
                // substituted into it.
                String title = WinTools.getActivity().getResources().getString(R.string.new_packets_video, name);
                DialogTools.selectPacket(Video.this,
                        title,
                        WinTools.getActivity().getResources().getString(R.string.new_packets_description),
                        packets,
                        (DialogInterface dialog, int which) -> {
                            // A PIN is asked for only when both preferences are true: parental
                            // controls are on and settings access is protected.
                            if(GlobalVar.GlobalVars().getPrefBoolean("settings_restrictions_parent_controls") &&
                                    GlobalVar.GlobalVars().getPrefBoolean("settingsAccess")) {
                                NumbersDialog.run(WinTools.getActivity(), WinTools.getString(R.string.password_enter_title_dialog), new NumbersDialog.Result() {

                                    @Override
                                    public boolean onSubmit(String password) {
                                        // The typed PIN is compared with the account's
                                        // parental_code; on a mismatch an error is recorded, a
                                        // toast is shown and false is returned.
                                        boolean ret = password.equals(Users.user.parental_code);
                                        if (!ret) {
                                            GlobalVar.GlobalVars().error(new Message(WinTools.getString(R.string.settings_password_error)), 4L);
                                            Toasty.error(WinTools.getActivity(), WinTools.getString(R.string.settings_password_error), 0).show();
                                        }
                                        return ret;
                                    }
                                    @Override
                                    public void onHide() {
                                        // The payment screen for the chosen packet opens from
                                        // onHide, once the PIN dialog closes.
                                        startPayment(packets[which]);
                                    }
                                });
                            } else {
                                // Here which is an index into packets; quickPackets renumbers
                                // packet ids to their array positions, so the two line up.
                                startPayment(packets[which]);
                            }
                        },
                        (DialogInterface dialog, int which) -> {
                            // завершаем все
                            if (WinTools.getActivity() != null) {
                                // Leaving the packet dialog closes the current activity, because
                                // the video cannot be played without access.
                                WinTools.getActivity().finish();
                            }
                        }
                );
            }

            @Override
            public void onError(int code, Message message) {
                if (WinTools.getActivity() != null) {
                    // If the packet list fails to load, the activity is closed as well and no
                    // message is shown.
                    WinTools.getActivity().finish();
                }
            }
        });

    }

    public static void sources(Source.Loader loader) {
        // When the use_vod resource flag is false, no request is made, the loader gets null at
        // once, and the static sources stay as they were.
        if(!WinTools.getActivity().getResources().getBoolean(R.bool.use_vod)) {
            if(loader != null) {
                loader.onLoad(null);
            }
            return;
        }
        // Sends GET users/self/videos. On success the parsed array replaces the static sources
        // before the loader is called, so notExist already sees it from inside the callback.
        DataSource.call(new String[]{"users", "self", "videos"}, new ResponseObject.LoaderAll() {
            @Override public void onLoad(String json) {
                try {
                    // если все хорошо
                    sources = new Gson().fromJson(json, Source[].class);
                    // то отдадим массив элементов
                    if (loader != null) loader.onLoad(sources);
                } catch (JsonSyntaxException e) {
                    // если все плохо, то ищем ошибку
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                // Unlike onLoad, this path calls loader without a null check, so callers are
                // expected to pass a non-null loader.
                loader.onError(code, message);
            }
        }, null);
    }

    /**
     * A video source (a catalogue provider), identified by its numeric id and having a title and
     * an image URL.
     */
    public static class Source extends DataObject {
        public interface Loader extends ResponseObject.LoaderResult {
            void onLoad(Source[] channel);
        }
        @SerializedName("img") public String img;
        @SerializedName("title") public String name;
        @SerializedName("id") public int id;

        @Override public long getId() { return id;  }

        /**
         * Loads the packets that can be bought to unlock this source, from
         * videos/sources/{id}/quick_sales_packets.
         */
        private void quickPackets(Channel.QuickPackets.Loader loader) {

            DataSource.call(new String[]{"videos", "sources", String.valueOf(id), "quick_sales_packets"}, new ResponseObject.LoaderAll() {
                @Override public void onLoad(String json) {
                    try {
                        // если все хорошо
                        Channel.QuickPackets[] packets = new Gson().fromJson(json, Channel.QuickPackets[].class);
                        // то отдадим массив элементов
                        for (int i = 0; i < packets.length; i ++) {
                            // Server ids are replaced by array positions (0, 1, 2 for three
                            // packets), so a dialog index can be used directly as the packet id.
                            packets[i].id = i;
                        }
                        if (loader != null) loader.onLoad(packets);
                    } catch (JsonSyntaxException | IllegalStateException e) {
                        // если все плохо, то ищем ошибку
                        if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                    }
                }

                @Override
                public void onError(int code, Message message) {
                    if (loader != null) loader.onError(code, message);
                }
            }, null);
        }
    }

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(Video[] videos);
    }

    /**
     * Builds one Season per distinct season number found in episodes, sorted in ascending order;
     * episodes must not be null. Example: episodes in seasons 2, 1, 2, 3 give seasons numbered 1,
     * 2, 3.
     */
    public Season[] seasons() {
        Map<Integer, Integer> seenSeasons = new HashMap<Integer, Integer>();
        int i = 0;

        for (Episode ep : episodes) {
            // The map only serves as a set of season numbers; key and value are the same number,
            // and i counts how many are new.
            if (seenSeasons.get(ep.season) == null) {
                i++;
                seenSeasons.put(ep.season, ep.season);
            }
        }

        Season[] seasons = new Season[i];
        i = 0;

        // The order in which HashMap iterates is not defined, which is why the sort below is
        // needed.
        for (Map.Entry<Integer, Integer> entry : seenSeasons.entrySet()) {
            Integer value = entry.getValue();
            Season s = new Season();
            s.n = value;
            s.self = this;
            seasons[i] = s;
            i++;
        }

        // сортировка сезонов по номеру
        for ( i = 0; i < seasons.length - 1; i++) {
            // Works as a gnome sort: after a swap, i steps back one place (it stays at 0 when
            // already there), so each element keeps moving left until it is in order. Example:
            // [3,1,2] becomes [1,3,2] and then [1,2,3].
            if (seasons[i].n > seasons[i + 1].n) {
                Season swap = seasons[i + 1];
                seasons[i + 1] = seasons[i];
                seasons[i] = swap;
                if (i > 0) i--;
                i--;
            }
        }

        return seasons;
    }

    /**
     * Returns null when there are no episodes. When no episode matches the id, the first episode
     * is returned instead of null, so callers always get something to play.
     */
    public Episode get(long id) {
        if (episodes == null || episodes.length == 0) return null;

        for (Episode e : episodes) {
            if (e.getId() == id) return e;
        }
        return episodes[0];
    }
    
    /**
     * A season number together with a back reference to its video; the episodes it holds are
     * worked out on demand from self.episodes.
     */
    public static class Season extends DataObject {
        public int n;
        public int count;
        public Video self;
        @Override public long getId() {
            return n;
        }

        /**
         * Two passes over the parent's episodes: the first counts the matches to size the array
         * exactly, and the second fills it in the original order.
         */
        public Episode[] episodes() {
            // This local n shadows the field; this.n is the season number, while the local n is a
            // running count or index.
            int n = 0;

            for (Episode e : self.episodes) {
                if (e.season == this.n) n++;
            }

            Episode[] seasonEpisodes = new Episode[n];
            n = 0;

            for (Episode e : self.episodes) {
                if (e.season == this.n) {
                    seasonEpisodes[n] = e;
                    n++;
                }
            }

            return seasonEpisodes;
        }
    }

    /**
     * One playable episode of a series, identified by its season and series numbers; video_id and
     * source are set by Video.init and not read from JSON.
     */
    public static class Episode extends Play {
        @SerializedName("original") public String original;
        @SerializedName("title") public String name;
        @SerializedName("img") public String img;
        @SerializedName("list_title") public String title; //-	(string) = меняющийся в списке заголовок
        @SerializedName("series") public int series;
        @SerializedName("season") public int season;
        public Source source;
        /**
         * Filled by Video.init; it is 0 if the episode was never passed through init, and it forms
         * the first part of the stream path.
         */
        int video_id;


        /**
         * Requests the stream for this episode at videos/{video_id}/episodes/{id}/stream with a
         * history flag and, when position is positive, a ts start offset.
         */
        public void one(Video video, long position, boolean history_is, Stream.LoaderOne loader) {
            Map<String, String> query = new HashMap<>();
            query.put("history", String.valueOf(history_is));

            // A position of 0 or less leaves out ts, so playback starts from the default point
            // chosen by the server.
            if (position > 0) {
                query.put("ts", String.valueOf(position));
            }
            // If more than one audio track is in English, the last one found wins, because each
            // put overwrites the audio_num set before it.
            if(WinTools.getActivity().getResources().getBoolean(R.bool.use_eng_vod) && video.audio_streams != null) {
                for(StreamDescription s: video.audio_streams) {
                    if(s.stream.language.equals("eng")) {
                        query.put("audio_num", s.num);
                    }
                }
            }

            DataSource.call(new String[]{"videos", String.valueOf(video_id), "episodes", String.valueOf(this.id), "stream"}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String json) {
                    try {

                        // если все хорошо
                        Stream stream = new Gson().fromJson(json, Stream.class);

                        // The URL is settled into hls in this order: hls, then mp4-hd1080,
                        // mp4-hd720, mp4-hi and mp4-lo, so the player only ever reads hls.
                        if (stream.hls == null) {
                            stream.hls = stream.mp4HD1080;
                        }
                        if (stream.hls == null) {
                            stream.hls = stream.mp4HD720;
                        }
                        if (stream.hls == null) {
                            stream.hls = stream.mp4HI;
                        }
                        if (stream.hls == null) {
                            stream.hls = stream.mp4LO;
                        }

                        // When every format is missing, the error is reported with the generic VOD
                        // playback message instead of a parse error.
                        if (stream.hls == null) {
                            if (loader != null) loader.onError(-1, new Message(new Message.Error(WinTools.getString(R.string.error_play_vod))));
                        } else {
                            // то отдадим поток
                            loader.onLoad(stream);
                        }
                    } catch (JsonSyntaxException e) {
                        // если все плохо, то ищем ошибку
                        if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                    }
                }

                @Override
                public void onError(int code, Message message) {
                    // When a subscription is required, the access flow takes over and loader gets
                    // no callback at all.
                    if(code == 403 && "Subscription_needed".equals(message.error_code)) {
                        video.accessMessage();
                    } else {
                        loader.onError(code, message);
                    }
                }
            }, query);
        }

        /**
         * The playback answer, holding the URL fields, preview images with their time marks, and
         * history and statistics handles used to report progress.
         */
        public static class Stream extends DataObject {
            public interface LoaderOne extends ResponseObject.LoaderResult {
                void onLoad(Stream stream);
            }
            public String type;
            public String img;
            @SerializedName("img_times") public String[] img_times;
            @SerializedName("history") public History history;
            @SerializedName("from") public int from;
            @SerializedName("to") public int to;
            @SerializedName("stat") Channel.Stream.Stat stat;
            @SerializedName("hls") public String hls;
            @SerializedName("mp4-hd1080") String mp4HD1080;
            @SerializedName("mp4-hd720") String mp4HD720;
            @SerializedName("mp4-hi") String mp4HI;
            @SerializedName("mp4-lo") String mp4LO;

            /**
             * True when preview time marks exist, which turns getPosition into a lookup in that
             * table.
             */
            public boolean withPosition() {
                return img_times != null && img_times.length > 0;
            }

            /**
             * With time marks present, ms is used as an index into img_times, and that entry's
             * seconds are turned into milliseconds. Example: img_times[2] = "12.5" gives 12500.
             * With no marks, the value is returned as is.
             */
            public long getPosition(long ms) {
                if (withPosition()) {
                    double r = Double.parseDouble(img_times[(int)ms]);
                    return Math.round(r * 1000);
                } else return ms;
            }

            /**
             * Reports the watched position to the user's history entry with PATCH
             * users/self/history/{history.id}; nothing is sent when the stream has no history.
             */
            public void patch(Long seconds, LoaderOne loader) {
                Map<String, String> query = new HashMap<>();
                query.put("seconds", String.valueOf(seconds));
                if (history == null) return;

                DataSource.patch(new String[]{"users", "self", "history", String.valueOf(history.id)}, new ResponseObject.LoaderAll() {
                    @Override
                    public void onLoad(String json) {
                        try {
                            // если все хорошо
                            Stream stream = new Gson().fromJson(json, Stream.class);
                            loader.onLoad(stream);
                        } catch (JsonSyntaxException e) {
                            // если все плохо, то ищем ошибку
                            if (loader != null)
                                loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                        }
                    }

                    @Override
                    public void onError(int code, Message message) {
                        loader.onError(code, message);
                    }

                }, query);
            }

            /**
             * Belongs to each Stream instance, so repeated calls with the same value are skipped
             * only for this object.
             */
            private long lastPatchTime = 0;

            /**
             * Sends watch duration to users/self/stat/{stat.id}. Calls with 30, 30 and then 31
             * seconds send only the first and the third.
             */
            public void patchStat(Long seconds, LoaderOne loader) {
                if (stat == null) {
                    return;
                }
                try {
                    if(lastPatchTime == seconds)
                        return;
                    lastPatchTime = seconds;

                    Map<String, String> query = new HashMap<>();
                    query.put("duration", String.valueOf(seconds));
                    DataSource.patch(new String[]{"users", "self", "stat", stat.id}, new ResponseObject.LoaderAll() {
                        @Override
                        public void onLoad(String json) {
                            try {
                                // если все хорошо
                                Stream stream = new Gson().fromJson(json, Stream.class);
                                loader.onLoad(stream);
                            } catch (JsonSyntaxException | IllegalStateException | OutOfMemoryError e) {
                                // если все плохо, то ищем ошибку
                                if (loader != null)
                                    loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                            }
                        }

                        @Override
                        public void onError(int code, Message message) {
                            loader.onError(code, message);
                        }

                    }, query);
                } catch (JsonSyntaxException e) {
                    if (loader != null)
                        loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                } catch (OutOfMemoryError e) {
                    if (loader != null)
                        loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }
        }

    }

    /**
     * Describes one stream track; num is the value sent as audio_num, and stream holds codec,
     * resolution, bitrate and language.
     */
    public static class StreamDescription extends DataObject {
        @SerializedName("num") String num;

        static class Stream extends DataObject {
            @SerializedName("codec") public String codec;
            @SerializedName("resolution") public String resolution;
            @SerializedName("bitrate") public int bitrate;
            @SerializedName("language") String language;
        }
        @SerializedName("stream") Stream stream;
    }

    /**
     * When present, it marks the video as a favourite; its id is what toggleFavorite passes on for
     * deletion.
     */
    public static class Favorite extends DataObject {
        @SerializedName("id") public String id;
        @SerializedName("created_at") public String created_at;
    }

    /**
     * Returns an empty string instead of null when there are no images, so callers can pass the
     * result straight to image loaders.
     */
    public String getImage() {
        if (img == null || img.length == 0) return "";
        else return img[0].src;
    }

    /**
     * Returns the src of the first image with a matching type, or the first image when none
     * matches. Example: with types poster and back, "back" gives the second and "logo" gives the
     * first.
     */
    public String getImage(String type) {
        if (img == null || img.length == 0) return "";

        for (Image i:img) {
            if (i.type.equals(type)) return i.src;
        }
        return img[0].src;
    }

    /**
     * Works like Episode.one but for a film that has no episodes: it uses the videos/{id}/stream
     * path and sends no history flag or audio choice.
     */
    public void stream(long position, Episode.Stream.LoaderOne loader) {
        Map<String, String> query = new HashMap<>();
        if (position > 0) {
            query.put("ts", String.valueOf(position));
        }

        DataSource.call(new String[]{"videos", String.valueOf(this.id), "stream"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String json) {
                try {
                    // если все хорошо
                    Episode.Stream stream = new Gson().fromJson(json, Episode.Stream.class);
                    if (stream.hls == null) {
                        stream.hls = stream.mp4HD1080;
                    }
                    if (stream.hls == null) {
                        stream.hls = stream.mp4HD720;
                    }
                    if (stream.hls == null) {
                        stream.hls = stream.mp4HI;
                    }
                    if (stream.hls == null) {
                        stream.hls = stream.mp4LO;
                    }

                    if (stream.hls == null) {
                        if (loader != null) loader.onError(-1, new Message(new Message.Error(WinTools.getString(R.string.error_play_vod))));
                    } else {
                        // то отдадим поток
                        loader.onLoad(stream);
                        // The rating event is logged only after a playable URL has been handed to
                        // the loader.
                        FabricWrapper.ratingVideo(Video.this);
                    }
                } catch (JsonSyntaxException e) {
                    // если все плохо, то ищем ошибку
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                if(code == 403 && "Subscription_needed".equals(message.error_code)) {
                   // Opens the guest login or packet purchase flow in place of reporting an error
                   // to loader.
                   accessMessage();
                } else {
                    loader.onError(code, message);
                }
            }
        }, query);
    }

    public static void filters(Filter.Loader loader) {
        Map<String, String> query = new HashMap<>();
        // Asks for the 2.5 version of the filter list only when the api_version resource equals
        // 25; any other value sends no version.
        if(WinTools.getContext().getResources().getInteger(R.integer.api_version) == 25) {
            query.put("version", "2.5");
        }
        DataSource.call(new String[]{"videos", "filters"}, new ResponseObject.LoaderAll() {

            @Override
            public void onLoad(String json) {
                try {
                    // если все хорошо
                    Filter[] filter = new Gson().fromJson(json, Filter[].class);
                    // Both static fields point to the same new array, replacing any earlier filter
                    // list.
                    all = filter;
                    Video.filter = filter;
                    // то отдадим массив элементов
                    if (loader != null) loader.onLoad(filter);

                } catch (JsonSyntaxException e) {
                    // если все плохо, то ищем ошибку
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }

        }, query);
    }

    /**
     * Copies this video's id and source into every episode so that Episode.one can build its
     * request path; nothing happens when there are no episodes.
     */
    private void init() {
        if (episodes == null) return;
        for (Episode e: episodes) {
            e.video_id = this.id;
            e.source = source;
        }
    }

    public interface LoaderOne extends ResponseObject.LoaderResult {
        void onLoad(Video video);
    }

    /**
     * Loads a single video from videos/{id} and prepares its episodes before handing it to loader.
     */
    public static void one(long id, Video.LoaderOne loader) {
        DataSource.call(new String[]{"videos", String.valueOf(id)}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String json) {
                try {
                    // если все хорошо
                    Video video = new Gson().fromJson(json, Video.class);
                    // The null check covers a parse result of null, which Gson returns for an
                    // empty body; in that case loader receives null.
                    if (video != null) video.init();

                    loader.onLoad(video);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    // если все плохо, то ищем ошибку
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                loader.onError(code, message);
            }
        }, null);

    }

    /**
     * Removes the favourite when favorite is set and adds it otherwise; the local favorite field
     * is not changed here, so the caller uses the Video returned to loader.
     */
    public void toggleFavorite(Video.LoaderOne loader) {
        if (favorite != null) {
            Users.favoritesDelete(favorite.id, new Video.LoaderOne() {
                @Override
                public void onLoad(Video video) {
                    if (loader != null) loader.onLoad(video);
                }

                @Override
                public void onError(int code, Message message) {
                    if (loader != null) loader.onError(code, message);
                }
            });
        } else {
            Users.favorites(this, new Video.LoaderOne() {
                @Override
                public void onLoad(Video video) {
                    if (loader != null) loader.onLoad(video);
                }

                @Override
                public void onError(int code, Message message) {
                    if (loader != null) loader.onError(code, message);
                }
            });
        }

    }

    /**
     * cnt counts attempts; each retry after a failed parse adds one and waits 5000 ms, and retries
     * stop once cnt reaches 100. Starting from 0 this allows up to 100 retries.
     */
    public static void recommended(Video.Loader loader, int cnt) {

        // Inside the 60-second window the cached array is handed back without a request; retries
        // go through this check too.
        if(System.currentTimeMillis() - updateTime < 60000 && allVideo != null) {
            if (loader != null) loader.onLoad(allVideo);
            return;
        }

        DataSource.call(new String[]{"users", "self", "videos", "recommended"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String json) {
                Gson g = new Gson();
                try {
                    Video[] videos = g.fromJson(json, Video[].class);
                    if(loader != null) loader.onLoad(videos);
                    // The cache and its timestamp are updated after loader.onLoad, so during that
                    // callback allVideo still holds the earlier array.
                    allVideo = videos;
                    updateTime = System.currentTimeMillis();
                } catch (RuntimeException e) {
                    // The Handler is bound to the thread that runs onLoad, so that thread needs a
                    // Looper for the delayed retry to run.
                    new android.os.Handler().postDelayed(
                            () -> {
                                if (cnt < 100) {
                                    recommended(loader, cnt + 1);
                                }
                            },
                            5000);
                }
            }

            @Override
            public void onError(int code, Message message) {
                // A server error is passed on once, with no retry and no null check on loader.
                loader.onError(code, message);
            }

        }, null);
    }

}
