/*
 * Gson model of one broadcast slot on a channel, with its program, episode, watch history and
 * timing, plus the logic that starts archive playback for it. Times are epoch seconds: timestamp
 * is the start, etm() adds duration, and time() and timeEnd() format them after subtracting
 * TimeFunc.gmt(). playBack reloads the slot from schedules/{id} to get fresh history and copies it
 * into this instance. playBackInternal then either reports that the channel or archive is
 * unavailable, offers a continue dialog when more than 60 seconds were already watched, or seeks
 * the channel player directly. UI changes are requested through named GlobalVar actions rather
 * than direct view calls.
 */
package ag.a24h.api.models;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.system.History;
import ag.a24h.api.models.system.Image;
import ag.a24h.common.FabricWrapper;
import ag.a24h.epg.dialog.ScheduleContinueDialog;
import ag.a24h.tools.DataMain;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

public class Schedule extends DataObject {
    private static final String TAG = Schedule.class.getSimpleName();

    @SerializedName("id")
    public String id;
    @SerializedName("channel_id")
    public int channel_id;
    @SerializedName("program")
    public Program program;
    @SerializedName("episode")
    public Video.Episode episode;
    @SerializedName("channel")
    public Channel channel;
    @SerializedName("time")
    public String time;
    @SerializedName("timestamp")
    public long timestamp;
    @SerializedName("date")
    public String date;
    @SerializedName("img")
    public Image img;
    @SerializedName("duration")
    public long  duration;
    @SerializedName("history")
    public History history;
    /**
     * Private; it is filled from JSON, replaced by playBack's reload, then passed to the continue
     * dialog.
     */
    @SerializedName("histories")
    private History[] histories;
    /**
     * When non-zero, direct playback seeks here instead of to timestamp.
     */
    @SerializedName("real_timestamp")
    public long  realTimestamp;

    public long getDuration() {
        if(duration > 0) return duration;
        return  (etm()-timestamp)/1000;
    }

    @Override
    public long getId() {
        // Packs channel and start time into one long. Channel 5 at timestamp 1,700,000,000 gives
        // 5,000,000,000 + 1,700,000,000 = 6,700,000,000. The cast keeps channel_id times
        // 1,000,000,000 from overflowing int.
        return timestamp + ((long)channel_id)*1000000000;
    }

    public long getScheduleId() {
        // Integer division turns the current time into whole days since the epoch, then multiplies
        // back to the second at which today began in UTC. Example: channel 2, starting 3,600
        // seconds after that point, gives 200,000 + 3,600 = 203,600.
        return timestamp + ((long)channel_id)*100000 - Math.round(System.currentTimeMillis()/1000/60/60/24)*24*60*60;
    }

    public String getStrId() {
        return id;
    }

    public long etm() {
        return timestamp+ duration;
    }

    public String time() {
        // Removes the TimeFunc.gmt() offset, converts seconds to milliseconds, then formats with
        // the short date pattern.
        return TimeFunc.dataShort().format(  (timestamp-TimeFunc.gmt())*1000);
    }

    public String timeEnd() {
        return TimeFunc.dataShort().format(  (etm()-TimeFunc.gmt())*1000);
    }

    public interface LoaderOne extends ResponseObject.LoaderResult {
        void onLoad(Schedule item);
    }

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(Schedule[] item);
    }

    /**
     * Fetches schedules/{id}. On a parse failure it returns early, so onLoad is not called.
     */
    public static void load(String id, final LoaderOne loader) {

        DataSource.call(new String[]{"schedules", id }, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                Schedule schedule;
                try {
                    Gson gson = new Gson();
                    schedule = gson.fromJson(data, Schedule.class);
                }
                catch (JsonSyntaxException e) {
                    if(loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage()) ));
                    return;
                }

                if(loader != null) loader.onLoad(schedule);
            }

            @Override
            public void onError(int code, Message error) {
                if(loader != null) loader.onError(code, error);
            }
        }, null);
    }

    /**
     * Sends the same request as load, but for this slot's own id; playBack uses it to refresh the
     * history.
     */
    private void reload(LoaderOne loader) {
        DataSource.call(new String[]{"schedules", getStrId() }, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    Gson gson = new Gson();
                    Schedule schedule = gson.fromJson(data, Schedule.class);
                    if (loader != null) loader.onLoad(schedule);
                } catch (JsonSyntaxException e) {
                    if(loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage()) ));
                }
            }

            @Override
            public void onError(int code, Message error) {
                if(loader != null) loader.onError(code, error);
            }
        }, null);
    }

    public void playBack() {
        // The pbLoading flag is set here and cleared in both callbacks, whether the reload
        // succeeds or fails.
        GlobalVar.GlobalVars().action("pbLoading",  1);
        reload( new LoaderOne() {

            @Override
            public void onLoad(Schedule date) {
                GlobalVar.GlobalVars().action("pbLoading", 0);
                // Only the two history fields are copied from the fresh copy; every other field of
                // this instance stays as it was.
                history = date.history;
                histories = date.histories;
                playBackInternal();
            }

            @Override
            public void onError(int code, Message error) {
                GlobalVar.GlobalVars().action("pbLoading", 0);
                GlobalVar.GlobalVars().error(error, 2);
            }
        });
    }

    private void playBackInternal() {

        // The channel comes from the channel list held in DataMain, not from the channel field.
        Channel      channel = DataMain.instance().get(channel_id);

        GlobalVar.GlobalVars().actionMain("hidePreview",  0);

        if (channel == null) {

            // For an unknown channel only the access message is shown, and playback does not
            // start.
            Channel.accessMessage(channel_id);

        } else if (channel.NotAvailable(timestamp)) {
            // A slot the channel reports as not available gets the no-archive error at level 4,
            // and nothing is played.
            GlobalVar.GlobalVars().error(new Message(new Message.Error(WinTools.getActivity().getString(R.string.no_archive) )), 4);
            return;
        } else if(history != null && history.seconds > 60) {

            // Android cannot show a dialog on a finishing or destroyed activity, so the method
            // stops here in those cases.
            if(WinTools.getActivity().isFinishing()) return;
            if(WinTools.getActivity().isDestroyed()) return;

            // A lone history record is wrapped in an array so the dialog always receives an array.
            if(histories == null || histories.length == 0) {
                histories = new History[]{history};
            }

            ScheduleContinueDialog dialog = new ScheduleContinueDialog(WinTools.getActivity());
            dialog.setSchedule(this, histories);
            dialog.setOnCancelListener(d -> Metrics.event("cancel", id) );
            dialog.setOnDismissListener(d -> Metrics.back("play", "0") );
            // chosen is the history entry the user picked; its seconds field is the offset from
            // timestamp at which to resume.
            dialog.show(chosen -> {

                if (program != null) {
                    GlobalVar.GlobalVars().setPrefInt("product_id", program.id);
                }
                DataMain.instance().setGuide( this);

                GlobalVar.GlobalVars().actionMain("hideCatalog",  0);
                GlobalVar.GlobalVars().actionMain("showPlayer",  0);


                if(chosen.getId() == 0) { // seekTo 0 = не использовать

                    Metrics.event( "playback_start", id);
                    
                    // Clearing history makes the recursive call skip this dialog branch. It takes
                    // the direct path below, which starts at realTimestamp or timestamp.
                    history = null;
                    playBackInternal();

                } else {
                    Metrics.event( "playback_continue", id );

                    Channel.bPlaybackLive = false;
                    Channel.bPlaybackGuideLive = true;
                    // Example: timestamp 1,000,000 and chosen.seconds 600 seek to 1,000,600.
                    channel.playBack(timestamp + chosen.seconds , true, true, true);
                }

                if(program != null) {
                    GlobalVar.GlobalVars().actionMain("recommended", program.getId());
                }

                // This runs for both choices, so chosen.seconds is added even when the user starts
                // over.
                GlobalVar.GlobalVars().actionMain("progress", (timestamp + chosen.seconds) * 1000);

                // After 500 ms the player and its controls are requested again.
                new Handler().postDelayed(()->{
                    Log.i(TAG, "showPlayerControls");
                    GlobalVar.GlobalVars().actionMain("showPlayer",  0);
                    GlobalVar.GlobalVars().actionMain("showPlayerControls",   0);
                }, 500);

            });
            return;
        } else {
            if (program != null) {
                FabricWrapper.ratingProgram(this, 1);
            }

            DataMain.instance().setGuide( this);
            DataMain.instance().setChannel(channel_id);

            Channel.bPlaybackLive = false;
            Channel.bPlaybackGuideLive = true;

            DataMain.instance().setGuide( this);
            Log.i(TAG, "GuideSearch:" + TimeFunc.dateFormat().format(Long.valueOf(timestamp * 1000L)));

            if (program != null) {
                GlobalVar.GlobalVars().setPrefInt("product_id", program.id);
            }

            // Example: a realTimestamp of 0 falls back to timestamp; any other value is used as
            // is.
            long position = realTimestamp == 0 ? timestamp : realTimestamp;

            GlobalVar.GlobalVars().actionMain("progress", position * 1000);
            if (program != null) {
                GlobalVar.GlobalVars().actionMain("recommended", program.getId() );
            }

            // Catalog, player and controls are switched only when playBack returns true; on false
            // the method returns without changing them.
            if (channel.playBack(
                    position, true, true, true)) {
                GlobalVar.GlobalVars().actionMain("hideCatalog", 0);
                GlobalVar.GlobalVars().actionMain("showPlayer", 0);
                new Handler().postDelayed(()
                        -> GlobalVar.GlobalVars().actionMain("showPlayerControls", 0), 100);
                return;
            }
            return;
        }

    }

    /**
     * True only when the slot has already started and its start lies within the channel's archive
     * window. Example: archived_days 7 allows starts back to now minus 604,800 seconds.
     */
    public boolean isAvailable() {
        long now = System.currentTimeMillis()/1000;

        if(timestamp > now) return  false;

        Channel cnl = DataMain.instance().get(channel_id);
        // A channel missing from DataMain's list counts as unavailable.
        if(cnl == null) return false;

        Log.i(TAG, "cnl.archived_days:" + cnl.archived_days);

        return (System.currentTimeMillis()/1000 - cnl.archived_days * 24 * 60 * 60 <= timestamp);
    }

}
