/*
 * Models a server-sent command that tells the app what to open or do, read from JSON through the
 * serialized fields. run first makes sure the shared DataMain metadata is loaded, then start
 * dispatches on the type string: it plays a channel, opens a promo, video, product, packet
 * settings page or filter, or activates a promo key. Channels are taken from the DataMain cache
 * when present and fetched by id otherwise. getDeepLink turns the same type and id into an Android
 * intent URI string.
 */
package ag.a24h.api.models.system;

import ag.a24h.Login2Activity;
import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.PromoKeys;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Packet;
import ag.a24h.api.models.Video;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.EventsFrame;
import ag.a24h.dialog.DialogTools;
import ag.a24h.settings2.Settings2Activity;
import ag.a24h.tools.DataMain;
import ag.a24h.v4.vod.VodActivity;
import ag.a24h.views.PromoActivity;
import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.counters.Metrics;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

/**
 * Команда для приложения открыть что-то там на экране или другие действия
 * <p>
 * Дополнительно к команде передаем данные в JSON для запроса и тип (что открыть)
 */

public class Destination extends DataObject {
    private static final String TAG = Destination.class.getSimpleName();

    @SerializedName("id")
    public long id;
    /**
     * тип действия надо открыть  channel|video или в промо открыть промо
     */
    @SerializedName("type")
    public String type;
    @SerializedName("timestamp")
    public long timestamp;

    @SerializedName("title")
    public String title;
    @SerializedName("description")
    public String description;
    @SerializedName("src")
    public String src;


    public static EventsFrame baseFragment;

    @Override
    public long getId() {
        return id;
    }

    public Destination() {
    }

    public Destination(int id, String type, long timestamp) {
        this.id = id;
        this.type = type;
        this.timestamp = timestamp;
    }


    /**
     * Runs the command once metadata is ready. If it isn't, it asks DataMain to load it and calls
     * run again from onLoad, so the flag is checked a second time before start. Load errors and
     * info text are reported through GlobalVar with code 4.
     */
    public void run(EventsFrame baseFragment) {
        if (DataMain.instance().getLoadMetaData()) {
            start(baseFragment);
        } else {
            DataMain.instance().load(new DataMain.Loader() {
                @Override
                public void onError(int err, Message msg) {
                    GlobalVar.GlobalVars().error(msg, 4);
                }

                @Override
                public void onInfo(String text) {
                    GlobalVar.GlobalVars().error(new Message(new Message.Error(text)), 4);
                }

                @Override
                public void onLoad() {
                    Destination.this.run(baseFragment);
                }
            });
        }

    }


    /**
     * Requests fresh payment data so that a newly activated promo key shows up. Every callback is
     * empty, so neither success nor failure is acted on here.
     */
    protected void reload() {
        DataMain.instance().loadPaymentData(new DataMain.Loader() {
            @Override
            public void onLoad() {

            }

            @Override
            public void onError(int err, Message msg) {

            }

            @Override
            public void onInfo(String text) {

            }
        });
    }

    /**
     * Activates a promo key built from a fixed prefix and the given id, and logs metrics for each
     * outcome. On success it shows the server's description. On error it either offers guest users
     * a way to log in or shows the error text.
     */
    protected void promoKey(final String id) {
        Metrics.event("deeplink_promo_key", id);
        String key = "pubW7B3a_" + id;
        Metrics.page("promo_key", id);
        PromoKeys.active(key, new PromoKeys.PromoKeysResult.Result() {

            @Override
            public void onLoad(PromoKeys.PromoKeysResult res) {
                String mess = res.description;
                Metrics.event("promo_key_ok", id);
                // Refreshes payment data at once and again after 5 * 60 * 1000 = 300000 ms, five
                // minutes, so a change that the server applies later is still picked up.
                reload();
                // The no-argument Handler posts to the Looper of the calling thread, so this
                // callback must run on a thread that has one.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reload();
                    }
                }, 5 * 60 * 1000);

                DialogTools.alert(WinTools.getActivity().getString(R.string.ok_promo_code),
                        mess, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                Metrics.backPage(0);

            }

            @Override
            public void onError(int err, Message msg) {
                Metrics.event("promo_key_error", id);
                Metrics.backPage(0);
                // Stays empty unless msg, msg.error and msg.error.message are all non-null. The
                // alert or confirm dialog then shows an empty text.
                String message = "";
                if (msg != null && msg.error != null && msg.error.message != null)
                    message = msg.error.message;

                if (msg != null && msg.error_code != null && msg.error_code.equals("Promo_key_for_guest_not_allowed")) {
                    Metrics.event("guest_promo_key_register", id);
                    DialogTools.confirm(WinTools.getString(R.string.enter_title),
                            message,
                            WinTools.getString(R.string.enter_message_no),
                            WinTools.getString(R.string.enter_message_ok),
                            (dialog, which) -> {
                                // Lets the current events activity restore its view after the
                                // dialog, before any login screen is started.
                                Activity act = DialogTools.getActivity();
                                if (act instanceof EventsActivity)
                                    ((EventsActivity) act).restoreView();

                                if (which == 0) {
                                    Metrics.event("guest_promo_key_register_start", id);
                                    // Uses the class of a live Login2Activity instance when one
                                    // exists, so a subclass in use is started instead of the base
                                    // class.
                                    Class c = Login2Activity.class;
                                    if (Login2Activity.self != null)
                                        c = Login2Activity.self.getClass();

                                    Intent login = new Intent(DialogTools.getActivity(), c);
                                    login.putExtra("enter_phone", true);
                                    login.setAction("PROMO_KEY");
                                    login.setData(Uri.parse("content://" + GlobalVar.GlobalVars().app().getPackageName() + "/promo_key/" + id));
                                    DialogTools.getActivity().startActivityForResult(login, 100);
                                } else
                                    Metrics.event("guest_promo_key_register_no", id);
                            }
                    );
                } else {
                    reload();
                    DialogTools.alert(WinTools.getActivity().getString(R.string.error_promo_code),
                            message, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                }
            }
        });
    }

    /**
     * Dispatches on type. A type that matches no case does nothing, and a null type throws because
     * a String switch dereferences it. Only the text, image and filter cases check baseFragment
     * for null. The channel, video and program cases need a non-null fragment.
     */
    public void start(EventsFrame baseFragment) {
        switch (type) {
            case "channel": {
                // Looks the channel up in the DataMain cache first. On a miss it loads it by id
                // narrowed to int and plays it in the callback.
                Channel channel = DataMain.instance().get(id);
                if (channel == null) {
                    Channel.one((int) id, new Channel.LoaderOne() {
                        @Override
                        public void onLoad(Channel data) {
                            baseFragment.playChannel(data, Destination.this.timestamp);
                        }

                        @Override
                        public void onError(int err, Message msg) {
                            GlobalVar.GlobalVars().error(msg, 2);
                        }
                    });
                } else {
                    baseFragment.playChannel(channel, this.timestamp);
                }
                break;
            }
            case "text":
            case "image":
                if (baseFragment != null) {
                    Intent intent = new Intent(baseFragment.getContext(), PromoActivity.class);
                    // Passes this Destination itself as the "promo" extra, so PromoActivity gets
                    // title, description and src.
                    intent.putExtra("promo", this);
                    baseFragment.startActivityForResult(intent, 2);
                }
                break;
            case "video":
                baseFragment.showVideo(getId());
                break;

            case "playChannel": {
                Channel channel = DataMain.instance().get(id);
                if (channel == null) {
                    Channel.one((int) id, new Channel.LoaderOne() {
                        @Override
                        public void onLoad(Channel data) {
                            // Unlike "channel", this plays directly in the player through
                            // channelPlayback instead of asking the fragment.
                            channelPlayback(data, timestamp);
                        }

                        @Override
                        public void onError(int err, Message msg) {
                            GlobalVar.GlobalVars().error(msg, 2);
                        }
                    });
                } else {
                    channelPlayback(channel, timestamp);
                }
                break;
            }

            case "playVideo": {
                // Always fetches the video from the server; there is no cache lookup as there is
                // for channels.
                Video.one(id, new Video.LoaderOne() {
                    @Override
                    public void onLoad(Video data) {
                        Intent intent = new Intent(WinTools.getActivity(), VodActivity.class);
                        intent.putExtra("video", data);
                        // Reuses the timestamp field as the episode id for the VOD screen.
                        intent.putExtra("episode_id", timestamp);
                        WinTools.getActivity().startActivityForResult(intent, 1);
                    }

                    @Override
                    public void onError(int err, Message msg) {
                        GlobalVar.GlobalVars().error(msg, 2);
                    }
                });
                break;
            }

            case "program":
                baseFragment.showProduct((int) id);
                break;

            case "packet":
                Packet.packetsOne(id, new Packet.LoaderOne() {
                    @Override
                    public void onLoad(Packet packet) {
                        Intent intent = new Intent(WinTools.getActivity(), Settings2Activity.class);
                        // Opens settings page 202 for the packet. Errors are reported to the user.
                        intent.putExtra("page", 202);
                        intent.putExtra("obj", packet);
                        WinTools.getActivity().startActivityForResult(intent, 100);
                    }

                    @Override
                    public void onError(int err, Message msg) {
                        GlobalVar.GlobalVars().error(msg, 2);
                    }
                });
                break;
            case "promo_key": {
                // Turns the numeric id into its decimal text, for example 123 becomes "123",
                // before the key prefix is added.
                promoKey(String.valueOf(id));
                break;
            }

            case "filter": {
                if (baseFragment != null)
                    baseFragment.showFilter(id);
                break;
            }
        }
    }

    /**
     * Starts playback at the given time and passes whether the timestamp is 0 as the second flag.
     * Only when playBack reports success does it hide the catalog, show the player and clear the
     * active adapter. It then shows the player controls 100 ms later, after those actions are
     * posted.
     */
    private void channelPlayback(Channel data, long timestamp) {
        if (data.playBack(timestamp, (timestamp == 0), true, true)) {
            GlobalVar.GlobalVars().action("hideCatalog", 0);
            GlobalVar.GlobalVars().action("showPlayer", 0);
            ApiViewAdapter.activeAdapter = null;
            new Handler().postDelayed(() -> GlobalVar.GlobalVars().action("showPlayerControls", 0), 100);
        }
    }

    public String getDeepLink(String pack) {
        String intent = "";
        String path = "";
        switch (type) {
            case "image":
                intent = "IMAGE";
                path = "image";
                break;
            case "text":
                intent = "text";
                path = "text";
                break;
            case "video":
                intent = "VIDEO";
                path = "videos";
                break;
            case "program":
                intent = "PREVIEW";
                path = "program";
                break;
            case "channel":
                intent = "CHANNEL";
                path = "channels";
                break;
            case "packet":
                intent = "PACKET";
                path = "packet";
                break;
            case "filter":
                intent = "FILTER";
                path = "filter";
                break;
            case "promo_key":
                intent = "PROMO_KEY";
                path = "promo_key";
                break;
        }
        return "content://" + pack + "/" + path + "/" + id
                + "#Intent;action=" + intent
                + ";category=android.intent.category.LAUNCHER;launchFlags=0x20000000;package=" + pack
                + ";component=" + pack + "/.TvLoginActivity;end";
    }

}
