/*
 * Shows the schedule for the current guide entry in a full-screen dialog that works with a
 * ScheduleFragment held by the activity's fragment manager. show() reads the guide from DataMain
 * and opens nothing when it is null; after showing, loadData sets the title and selects the
 * program in the fragment. Load events hide the spinner, play events start playback of the chosen
 * schedule, and back or D-pad up close the dialog. Every dismissal removes the fragment from the
 * activity.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.models.Schedule;
import ag.a24h.common.EventsActivity;
import ag.a24h.tools.DataMain;
import ag.a24h.v5.program.ScheduleFragment;
import ag.common.tools.GlobalVar;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class ScheduleDialog extends EventDialog {

    private final EventsActivity eventsActivity;
    private ScheduleFragment scheduleFragment;
    private Schedule liveGuide;

    public ScheduleDialog(EventsActivity eventsActivity) {
        super(eventsActivity, R.style.full_screen_dialog);
        this.eventsActivity = eventsActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_schedule);
        findViewById(R.id.pbProductLoading).setVisibility(View.VISIBLE);

        if (getWindow() != null) {
            getWindow().setLayout(GlobalVar.scaleVal(1280), GlobalVar.scaleVal(720));
            getWindow().getAttributes().windowAnimations = R.style.ScheduleTheme;
        }

        // Removes the fragment whenever the dialog is dismissed, in addition to the removal in
        // dismiss().
        setOnDismissListener(dialogInterface -> {
            if (scheduleFragment != null) {
                eventsActivity.getSupportFragmentManager().beginTransaction().remove(scheduleFragment).commitAllowingStateLoss();
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // The event goes to the views first and their result is returned unchanged; back or up
        // then closes the dialog, and up also sends "showEPG".
        boolean res = super.dispatchKeyEvent(event);

        if(event.getAction() == KeyEvent.ACTION_DOWN && (GlobalVar.isBack(event) || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP)) {
            dismiss();
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                action("showEPG",0);
            }
        }

        return res;
    }

    @Override
    protected void onEvent(String event, long id, Intent intent) {
        super.onEvent(event, id, intent);
        switch (event) {
        case "loadDataError":
            // A load error closes the dialog; a successful load only hides the spinner made
            // visible in onCreate.
            findViewById(R.id.pbProductLoading).setVisibility(View.GONE);
            dismiss();
            break;
        case "loadData":
            findViewById(R.id.pbProductLoading).setVisibility(View.GONE);
            break;
        case "more_schedule_play":
        case "play_schedule":
            schedule_play((Schedule) intent.getSerializableExtra("obj"));
            break;
        }
    }

    private void schedule_play(final Schedule schedule) {
        // Null or unavailable schedules are ignored; otherwise pbLoading is raised, the dialog
        // closes and the activity view is restored before playBack starts.
        if (schedule == null || !schedule.isAvailable())
            return;

        action("pbLoading", 1);
        dismiss();
        activity.restoreView();
        schedule.playBack();
    }

    /**
     * Needs the content view, so it runs only after super.show() has created it; liveGuide must be
     * non-null, which show() checks first.
     */
    private void loadData() {
        ((TextView)findViewById(R.id.title)).setText(liveGuide.program.name);
        scheduleFragment = (ScheduleFragment) eventsActivity.getSupportFragmentManager().findFragmentById(R.id.schedule_fragment);
        if (scheduleFragment != null)
            scheduleFragment.select(liveGuide.program, liveGuide);
    }

    @Override
    public void dismiss() {
        if (scheduleFragment != null)
            eventsActivity.getSupportFragmentManager().beginTransaction().remove(scheduleFragment).commitAllowingStateLoss();
        super.dismiss();
    }

    @Override
    public void show() {
        liveGuide = DataMain.instance().getGuide();

        if (liveGuide == null)
            return;

        ag.counters.Metrics.event("schedule_dialog", liveGuide.program.getId());
        super.show();
        loadData();
        android.os.Handler mHandler = new android.os.Handler();
        // restoreView runs 100 ms later on the current thread's looper.
        mHandler.postDelayed(() -> activity.restoreView(), 100);
    }

}
