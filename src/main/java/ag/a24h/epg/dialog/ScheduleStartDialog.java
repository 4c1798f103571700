/*
 * Shows a full-screen dialog with the programme's title and time range and two buttons: the start
 * button dismisses the dialog and then calls start(), and the cancel button just cancels.
 * setSchedule has to run before the first show, because onCreate reads the schedule only once to
 * fill the texts. start() checks the channel and the archive, records the choice in DataMain and
 * the preferences, and asks the channel to play from the programme's start. If the channel reports
 * success, it switches the main screen to the player.
 */
package ag.a24h.epg.dialog;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Schedule;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.EventDialog;
import ag.a24h.tools.DataMain;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * Opened by a long press on a programme of the guide: plays the programme from the archive from
 * its start, without offering the stored position.
 */
public class ScheduleStartDialog extends EventDialog {

    private static final String TAG = ScheduleStartDialog.class.getSimpleName();

    private Schedule schedule;

    public ScheduleStartDialog(EventsActivity activity_) {
        super(activity_, R.style.full_screen_dialog);
    }

    /**
     * onCreate reads this field only on the first show, so setting it afterwards does not refresh
     * the texts of a dialog that is already created.
     */
    public void setSchedule(Schedule schedule_) {
        schedule = schedule_;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_schedule_start);
        Window window = getWindow();
        if (window != null) {
            window.setLayout(GlobalVar.scaleVal(1280), GlobalVar.scaleVal(720));
            window.setBackgroundDrawableResource(R.color.transparent);
        }
        // With no schedule the title and time keep the layout's own texts, and the start button
        // does nothing because start() returns at once.
        if (schedule != null) {
            if (schedule.program != null)
                ((TextView) findViewById(R.id.title)).setText(schedule.program.name);
            ((TextView) findViewById(R.id.time)).setText(schedule.time() + " - " + schedule.timeEnd());
        }
        Button btnStart = findViewById(R.id.btnStart);
        btnStart.setText(R.string.play_from_beginning);
        btnStart.setOnClickListener(view -> {
            // Dismissing first means the dialog is already gone when playback switches the main
            // screen to the player.
            dismiss();
            start();
        });
        Button btnCancel = findViewById(R.id.btnCancel);
        btnCancel.setText(R.string.bt_cancel);
        btnCancel.setOnClickListener(view -> cancel());
        btnStart.requestFocus();
    }

    /**
     * Same checks as Schedule.playBack: an unknown channel shows the access message, a programme
     * outside the archive shows no_archive. Then the channel plays from the programme start.
     */
    private void start() {
        if (schedule == null) return;
        Channel channel = DataMain.instance().get(schedule.channel_id);
        if (channel == null) {
            Channel.accessMessage(schedule.channel_id);
            return;
        }
        if (!schedule.isAvailable() || channel.NotAvailable(schedule.timestamp)) {
            GlobalVar.GlobalVars().error(new Message(new Message.Error(activity.getString(R.string.no_archive))), 4);
            return;
        }
        Metrics.event("playback_start", schedule.id);
        if (schedule.program != null)
            GlobalVar.GlobalVars().setPrefInt("product_id", schedule.program.id);
        DataMain.instance().setGuide(schedule);
        DataMain.instance().setChannel(schedule.channel_id);
        // These static flags mark the coming playback as archive playback from the guide, not
        // live.
        Channel.bPlaybackLive = false;
        Channel.bPlaybackGuideLive = true;

        // A realTimestamp of 0 counts as unset. With timestamp 5000 and realTimestamp 0 playback
        // starts at 5000; with realTimestamp 5030 it starts at 5030.
        long position = schedule.realTimestamp == 0 ? schedule.timestamp : schedule.realTimestamp;
        Log.i(TAG, "start:" + position);
        // The progress action receives the position times 1000, so 5000 is sent as 5000000.
        GlobalVar.GlobalVars().actionMain("progress", position * 1000);
        if (schedule.program != null)
            GlobalVar.GlobalVars().actionMain("recommended", schedule.program.getId());

        // The main screen changes only when playBack reports success. The player controls are
        // requested 100 ms later, after the player has been shown.
        if (channel.playBack(position, true, true, true)) {
            GlobalVar.GlobalVars().actionMain("hideCatalog", 0);
            GlobalVar.GlobalVars().actionMain("showPlayer", 0);
            new Handler().postDelayed(()
                    -> GlobalVar.GlobalVars().actionMain("showPlayerControls", 0), 100);
        }
    }
}
