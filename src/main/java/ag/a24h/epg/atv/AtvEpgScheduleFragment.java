/*
 * Shows a channel's program guide as one vertical list in which each day header (a DayArchive) is
 * followed by that day's schedules, and reacts to named app-wide events received in onEvent and
 * sent with action. Channel events build bare day headers with channelDay and ask the channel for
 * a day's schedules. show_schedule_day_inner then flattens every day the channel already holds
 * into dayArchive, gives it to the grid adapter and selects the program airing now or a requested
 * one. select_schedule events, which the grid's selection listener also emits, call
 * schedule_focus, which may load a neighbouring day and rebuild the list; after a delay
 * mGuideRunnable loads the program details. The flags show_schedule_day and
 * show_schedule_day_inner stop a second load from starting while one is pending, and isLoading
 * swallows key presses while the grid is refilled.
 */
package ag.a24h.epg.atv;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.Categorie;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Schedule;
import ag.a24h.api.models.system.DayArchive;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.EventsActivity;
import ag.a24h.epg.dialog.ScheduleStartDialog;
import ag.a24h.tools.DataMain;
import ag.a24h.widgets.VerticalGrid;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Calendar;

public class AtvEpgScheduleFragment extends Base24hFragment {

    private final static String TAG = AtvEpgScheduleFragment.class.getSimpleName();

    /**
     * Holds the loading or empty-guide message; while it is visible the epg_select_channel event
     * is ignored, so its visibility also marks a load in progress.
     */
    private TextView mTitle;
    private TextView mDate;
    /**
     * True while this list owns focus; only then does a grid selection focus the row and emit
     * select_schedule.
     */
    private boolean isFocus = false;

    private VerticalGrid verticalGrid;
    /**
     * Runs mGuideRunnable; removing and re-posting it on each focus change means only a schedule
     * that stays focused for 500 ms gets its details loaded.
     */
    private final Handler mHideHandler = new Handler();
    /**
     * Time in ms of the last accepted left key press, so return_channel is sent at most once per
     * second.
     */
    private long start_show_time = 0;
    /**
     * Set just before the grid is refilled and cleared 10 ms later; while set, dispatchKeyEvent
     * consumes every key-down.
     */
    private boolean isLoading = false;

    /**
     * Channel whose guide is shown; channelDay, scheduleList and the focus code all read it, so it
     * must be set before they run.
     */
    private Channel mChannelCurrent;

    /**
     * Rows backing the grid: first only day headers from channelDay, later headers plus schedules,
     * so an index here is a grid position.
     */
    private DataObject[] dayArchive;

    /**
     * mSchedule is read again when the reply arrives, and the reply is dropped when focus has
     * moved to another program, so a late answer is not shown.
     */
    private final Runnable mGuideRunnable = new Runnable() {
        @Override
        public void run() {
            if (mSchedule == null) return;
            if (mSchedule.program == null) return;
            Program.one(mSchedule.program.getId(), new Program.LoaderOne() {
                @Override
                public void onLoad(Program prg) {
                    if( prg == null) return;
                    if(mSchedule == null) return;
                    if( prg.getId() != mSchedule.program.id) return;
                    String  name = prg.name;
                    // For an episode the shown name becomes the episode name, prefixed with its
                    // series number when that is positive; series 3 gives "3. " before the name.
                    if(mSchedule.episode != null) {
                        name = mSchedule.episode.name;
                        if(mSchedule.episode.series > 0)
                            name = mSchedule.episode.series+". "+name;
                    }
                    prg.name = name;
                    // Re-emits select_schedule, then show_program with the renamed program, both
                    // keyed by schedule id.
                    action("select_schedule", mSchedule.getScheduleId(), mSchedule);
                    action("show_program", mSchedule.getScheduleId(), prg);
                }

                @Override
                public void onError(int err, Message msg) {
                    GlobalVar.GlobalVars().error( msg, 2);
                }
            });

        }
    };
    /**
     * Last focused schedule; schedule_focus compares against it to skip repeats, and
     * epg_select_channel clears it.
     */
    private Schedule mSchedule;

    /**
     * Catalog set by hide_category; schedule_play stores it as the selected category before
     * playback.
     */
    private Categorie mCatalogCurrent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mMainView = inflater.inflate(R.layout.fragment_atv_epg_schedule, container, false);
        init();
        mTitle = mMainView.findViewById(R.id.emptyEpg);
        mDate = mMainView.findViewById(R.id.date);

        setup();

        return mMainView;
    }

    private void setup(){
        // The grid is a child fragment; when the layout has none, no listeners are set.
        verticalGrid = (VerticalGrid) getChildFragmentManager().findFragmentById(R.id.dayList);
        if( verticalGrid != null){
            verticalGrid.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
                // Day headers are rows too; selecting one does nothing.
                if( !(item instanceof Schedule) ) return;
                if(isFocus){
                    if( !itemViewHolder.view.isFocused()) {
                        itemViewHolder.view.requestFocus();
                    }
                    Schedule schedule = (Schedule) item;
                    action("select_schedule",  schedule.getId(),  schedule);
                }
            });
            verticalGrid.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
                // A click emits schedule_play, which onEvent acts on only when the item is a
                // Schedule.
                GlobalVar.GlobalVars().action("schedule_play", ((DataObject)item).getId(),  (DataObject) item);
            });
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean done = false;
        if( event.getAction() == KeyEvent.ACTION_DOWN ){
            // Consumes every key-down while the grid is being refilled, so a press cannot act on
            // the list mid-rebind.
            if( isLoading) return true;
            switch ( event.getKeyCode()){
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // A second left press within 1000 ms is swallowed without sending
                    // return_channel again.
                    if(System.currentTimeMillis() - start_show_time > 1000) {
                        start_show_time = System.currentTimeMillis();
                        isFocus = false;
                        GlobalVar.GlobalVars().action("return_channel", mChannelCurrent.getId());
                    }
                    done = true;
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if(mSchedule != null)
                        action("select_info", mSchedule.getScheduleId(), mSchedule);
                    done = true;
                    break;
            }
        }
        // Only left and right key-downs are consumed here; every other key goes to the base class.
        return done || super.dispatchKeyEvent(event);
    }

    private void show_schedule_prepare(){
        if( verticalGrid.getAdapter() == null) return;
        Log.i( TAG, "show_schedule_prepare:setData");
        ((DataObjectAdapter)verticalGrid.getAdapter()).setData(null);
        // After 100 ms the emptied grid is hidden and the loading message shown in its place.
        new Handler().postDelayed( () -> {
            verticalGrid.getVerticalGridView().setVisibility(View.GONE);
            mTitle.setText(R.string.loading_epg);
            mTitle.setVisibility(View.VISIBLE);
        }, 100);
    }

    @Override
    protected void onEvent(String name, long id, Intent data) {
        super.onEvent(name, id, data);
        switch ( name){
            case "schedule_click_long":
                if( getActivity() == null) return;
                Schedule schedule = (Schedule) data.getSerializableExtra("obj");
                if (schedule == null) break;

                ScheduleStartDialog dialog = new ScheduleStartDialog((EventsActivity) getActivity());
                dialog.setSchedule(schedule);
                dialog.show();
                // On dismiss a back metric is recorded with the schedule id.
                dialog.setOnDismissListener(p1 ->
                        Metrics.back("play_epg", schedule.id)
                );
                break;

            case "show_category":
            case "categorie_focus":
                Log.i( TAG, "categorie_focus");
                mMainView.setVisibility(View.GONE);
                break;

            case "epg_select_channel":
                Log.i( TAG, "epg_select_channel:"+mTitle.getVisibility());

                // Skipped while a guide is loading, when the event is for another channel, or
                // before any day list exists.
                if( mTitle.getVisibility() == View.VISIBLE) break;
                if( mChannelCurrent == null || (id != mChannelCurrent.getId()) ) break;
                if( dayArchive == null || dayArchive.length == 0 ) break;
                // The event's channel object replaces the current one, and the program airing now
                // is focused.
                mChannelCurrent = (Channel) data.getSerializableExtra("obj");
                mSchedule = null;
                isFocus = true;
                focusList();
                break;

            case "epg_select_channel_archive":
                mMainView.setVisibility(View.VISIBLE);
                isFocus = true;
                Channel channel = (Channel) data.getSerializableExtra("obj");
                if( channel == null) break;
                // Clearing the guard lets the new channel's load start even if an earlier one is
                // still pending.
                show_schedule_day = false;
                mChannelCurrent = channel;
                epg_select_channel_archive(channel);
                break;

            case "hide_category":
                hide_category(id);
                break;

            case "hide_epg":
            case "show_epg":
                isFocus = false;
                show_schedule_day = false;
                break;

            case "select_schedule":
                show_schedule_day = false;
                Log.i( TAG, "select_schedule:"+id);
                DataObject obj = (DataObject) data.getSerializableExtra("obj");
                // Only schedules are focused; other objects are ignored.
                if( obj instanceof Schedule){
                    Schedule schedule1 = (Schedule) obj;
                    Log.i( TAG, "select_schedule:"+schedule1.program.name);
                    schedule_focus(schedule1);
                }
                break;

            case "return_schedule":
                // Matches on program id, not schedule id.
                if( mSchedule  != null && (mSchedule.program.getId() == id)){
                    return_schedule(mSchedule);
                }
                break;

            case "show_schedule":
                mMainView.setVisibility(View.VISIBLE);
                Channel channel1 = (Channel) data.getSerializableExtra("obj");
                show_schedule_day = false;
                show_schedule(channel1 );

                break;
            case "show_schedule_prepare":
                Log.i( TAG, "show_schedule_prepare");
                mMainView.setVisibility(View.VISIBLE);
                show_schedule_prepare();
                break;
            case "schedule_play":
                DataObject obj1 = (DataObject) data.getSerializableExtra("obj");
                if( obj1 instanceof Schedule){
                    schedule_play((Schedule) obj1);
                }
                break;
        }
    }

    /**
     * pos advances on every element, headers included, so it equals the grid row of the matching
     * schedule.
     */
    private void return_schedule( Schedule schedule){
        for (int i=0, pos=0; i < dayArchive.length; i++){
            if( !(dayArchive[i] instanceof  Schedule)) {
                pos++;
                continue;
            }
            if(((Schedule)dayArchive[i]).id.equals(schedule.id)){
                verticalGrid.getVerticalGridView().requestFocus();
                // Selection is only set when the row exists in the adapter; the schedule is still
                // refocused either way.
                if( pos < verticalGrid.getVerticalGridView().getAdapter().getItemCount())
                    verticalGrid.getVerticalGridView().setSelectedPosition(pos);
                schedule_focus(schedule);
                break;
            }
            pos++;
        }
    }

    /**
     * Resets the list to bare headers and loads the day of the guide's current schedule when it
     * belongs to this channel, otherwise today, and then focuses that schedule.
     */
    private void epg_select_channel_archive(final Channel channel){
        Log.i( TAG, "epg_select_channel_archive");
        mTitle.setText(R.string.loading_epg);
        mTitle.setVisibility(View.VISIBLE);
        dayArchive = channelDay();
        Schedule sch = DataMain.instance().getGuide();
        if( sch != null && sch.channel_id !=  channel.getId()){
            sch = null;
        }
        // Schedule timestamps are in seconds, so they are scaled to milliseconds before the day is
        // formatted.
        long tmd = (sch == null) ? System.currentTimeMillis() : (sch.timestamp * 1000);
        String day = TimeFunc.sysDayFormat().format(tmd);
        Log.i( TAG, "epg_select_channel_archive: "+((sch == null) ? "null": sch.program.name ));
        show_schedule_day(day, sch );
    }

    private void hide_category( long id){
        mMainView.setVisibility(View.VISIBLE);
        mCatalogCurrent = DataMain.instance().getCatalog(id);
        Log.i(TAG, "hide_category");
    }

    private void schedule_play( Schedule schedule){
        // Unavailable schedules do nothing.
        if( ! schedule.isAvailable()) return;
        if( mCatalogCurrent != null) {
            GlobalVar.GlobalVars().setPrefInt("selectCatalog", (int)mCatalogCurrent.getId() );
            GlobalVar.GlobalVars().setCategory( mCatalogCurrent.id);
        }
        schedule.playBack();
    }
    /**
     * Selects the program airing now; cnt counts headers too, so it is the grid row. With now at
     * 1000 s, a schedule from 900 s ending at 1100 s matches, one starting at 1100 s does not.
     */
    private void focusList(){
        long tmd = System.currentTimeMillis();
        tmd = tmd / 1000;

        int cnt = 0;
        for (DataObject k: dayArchive) {
            if( k instanceof Schedule){
                Schedule it = (Schedule) k;
                if( it.timestamp <= tmd && tmd < it.etm()){
                    try {
                        verticalGrid.getVerticalGridView().requestFocus();

                        verticalGrid.getVerticalGridView().setSelectedPosition(cnt);
                        schedule_focus( it);
                    }catch (NullPointerException e){
                        e.printStackTrace();
                    }
                    return;
                }
            }
            cnt++;
        }
    }

    /**
     * Records the focused schedule, restarts the details timer and, when its row sits next to a
     * day whose schedules are not in the list, rebuilds the headers and loads that day with this
     * schedule to refocus.
     */
    private void schedule_focus(Schedule schedule){
        // hide_channel is sent on every call, before the repeat check.
        action("hide_channel", mChannelCurrent.getId());
        if( mSchedule != null && mSchedule.id.equals(schedule.id)) return;
        // While a day load is pending, focus changes are ignored and mSchedule keeps its old
        // value.
        if( show_schedule_day) return;
        show_schedule_day = true;
        mSchedule = schedule;
        mHideHandler.removeCallbacks(mGuideRunnable);
        mHideHandler.postDelayed(mGuideRunnable, (mSchedule == null) ? 0: 500);

        // A trailing header means the newest day has no schedules in the list yet, so that day is
        // loaded.
        if( dayArchive[dayArchive.length-1] instanceof DayArchive){
            dayArchive = channelDay();
            show_schedule_day_inner( ((DayArchive)dayArchive[dayArchive.length-1]).day, schedule);
            return;
        }

        int cnt = 0;
        for (DataObject k: dayArchive) {
            if( k instanceof Schedule){
                Schedule it = (Schedule) k;
                if( it.id.equals(schedule.id) ){
                    // Looks back for two adjacent headers, which mark a day with no schedules; for
                    // cnt 10 it checks rows 8 and 9 down to 4 and 5, for cnt 3 rows 1 and 2, then
                    // 0 and 1.
                    int scan = 5;
                    int  scan_left = (cnt - scan) < 1 ? 1: (cnt - scan);
                    int  i;
                    for (i = cnt; i > scan_left; i--){
                        if( i < 2) continue;
                        DataObject k1 = dayArchive[i - 2];
                        DataObject k0 = dayArchive[i-1];
                        if( k1 instanceof DayArchive && k0 instanceof DayArchive){
                            dayArchive = channelDay();
                            // k1 is the first of the two headers, the day that has no schedules.
                            show_schedule_day_inner( ((DayArchive)k1).day, schedule);
                            return;
                        }
                    }
                    // Then scans forward from the next row for two adjacent headers and loads the
                    // first of them.
                    int scan_right = cnt + 1;
                    for (i = scan_right; i < (dayArchive.length-2); i++ ){
                        k  = dayArchive[i];
                        DataObject k1 = dayArchive[i+1];
                        if( k instanceof DayArchive && k1 instanceof DayArchive){
                            dayArchive = channelDay();
                            show_schedule_day_inner( ((DayArchive)k).day, schedule);
                            return;
                        }
                        if( (k1 instanceof DayArchive) && (i == (dayArchive.length - 2))) {
                            dayArchive = channelDay();
                            show_schedule_day_inner( ((DayArchive)k1).day, schedule);
                            return;
                        }
                    }
                }
            }
            cnt++;
        }
        // No neighbouring day needed loading, so the guard set above is released.
        show_schedule_day = false;
    }

    /**
     * Builds 2 + archived_days headers, oldest first and 86400 s apart, ending at now, or one day
     * later from 11:00 on; archived_days 3 gives 5 headers from four days before that end up to
     * it.
     */
    private DayArchive[] channelDay( ) {
        long tmh = System.currentTimeMillis();
        if( Calendar.getInstance().get(Calendar.HOUR_OF_DAY) > 10)
            tmh += 86400 * 1000;
        tmh = tmh / 1000;
        if( tmh == 0)
            tmh = System.currentTimeMillis() / 1000;
        int count = 2 + ( (mChannelCurrent.archived_days == 0) ? 0: mChannelCurrent.archived_days);
        DayArchive[] days = new DayArchive[count];

        long day;
        int i, dayId;
        for(i = 1; i <= count; i++){
            day = tmh + -1 * ( count - i ) * 86400;
            // Each header gets the channel's id for that day and keeps its time in seconds.
            dayId = mChannelCurrent.dayId(day);
            days[i-1]  = new DayArchive( dayId, day, mChannelCurrent);
        }
        return days;
    }


    /**
     * Switches to the channel, resets the list to headers, requests the newest header's day with
     * no loader, and requests yesterday with a loader that then shows today.
     */
    private void show_schedule(final Channel channel ){
        if( channel == null) return;
        mChannelCurrent = channel;
        long tmd = System.currentTimeMillis();
        dayArchive = channelDay();

        final String day = TimeFunc.sysDayFormat().format(tmd);
        // The day 24 hours before now, in the same format as day.
        String day_start =TimeFunc.sysDayFormat().format(tmd - 86400 * 1000);

        mChannelCurrent.scheduleList(((DayArchive) dayArchive[dayArchive.length-1]).day, null);
        mChannelCurrent.scheduleList(day_start, new Schedule.Loader() {
            @Override
            public void onLoad(Schedule[] schedules) {
                show_schedule_day( day, null);
            }

            @Override
            public void onError(int err, Message msg) {
                GlobalVar.GlobalVars().error( msg, 2);
            }
        });
    }

    /**
     * Guard for a pending day load, set by show_schedule_day and schedule_focus and cleared when
     * the load finishes.
     */
    private boolean show_schedule_day = false;
    private void  show_schedule_day(final String day, final Schedule schedule){
        if( show_schedule_day) return;
        show_schedule_day = true;
        show_schedule_day_inner( day, schedule);
    }

    /**
     * Lets only one onLoad rebuild the list at a time; the retry for an earlier day clears it
     * before asking again.
     */
    private boolean show_schedule_day_inner = false;
    /**
     * Requests one day, then rebuilds the whole list from every header whose day the channel
     * already holds, so loaded days accumulate across calls.
     */
    private void  show_schedule_day_inner(final String day, final Schedule schedule){
        mChannelCurrent.scheduleList(day, new Schedule.Loader() {
            @Override
            public void onLoad(Schedule[] schedules) {
                if( show_schedule_day_inner) return;
                show_schedule_day_inner = true;
                show_schedule_day = false;
                if( schedules != null && schedules.length > 0 ){
                    //Если первая передача начинается с будущего времени, берем ещё день
                    if(schedules[0].timestamp > System.currentTimeMillis() / 1000 ) {
                        String day1 = TimeFunc.sysDayFormat().format(System.currentTimeMillis() - 86400 * 1000);
                        // The earlier day is fetched only when the channel lacks it, so this retry
                        // happens at most once per day.
                        if( ! mChannelCurrent.exist(day1) ){
                            show_schedule_day_inner = false;
                            show_schedule_day_inner( day1, schedule);
                            return;
                        }
                    }
                    // Row count is every current entry plus the schedules of each held day; five
                    // headers with held days of 20 and 18 schedules give 5 + 38 = 43 rows.
                    int size = dayArchive.length;
                    for(DataObject e : dayArchive){
                        if( e instanceof DayArchive){
                            String day = ((DayArchive) e).day;
                            if( ! mChannelCurrent.exist(day)) continue;
                            Schedule[] temp = mChannelCurrent.getScheduleDay( day);
                            size += ( temp == null ) ? 0 : temp.length;
                        }
                    }
                    DataObject[] items = new DataObject[size];
                    int cnt = 0, cnt_focus = 0;

                    long tmd = System.currentTimeMillis();
                    tmd = tmd / 1000;


                    for(DataObject e : dayArchive ){
                        if( e instanceof DayArchive){
                            items[cnt++] = e;
                            String day = ((DayArchive) e).day;
                            Log.i(TAG, "Day:"+day+" exist:"+mChannelCurrent.exist(day));
                            if( ! mChannelCurrent.exist(day)) continue;
                            Schedule[] temp = mChannelCurrent.getScheduleDay( day);
                            if( temp != null)
                            for(Schedule sch: temp ){
                                items[cnt++] = sch;
                                // cnt - 1 is the row just written, so cnt_focus ends on the
                                // program airing now, or stays 0, the first header, when none is.
                                if( sch.timestamp <= tmd && tmd < sch.etm()) cnt_focus = cnt - 1;
                            }
                        } else {
                            items[cnt++] = e;
                        }
                    }

                    dayArchive =  items;
                    isLoading = true;
                    ((DataObjectAdapter)verticalGrid.getAdapter()).setData(dayArchive);
                    verticalGrid.getVerticalGridView().setVisibility(View.VISIBLE);

                    // Key presses are swallowed for 10 ms after the refill.
                    new Handler().postDelayed( () -> isLoading = false, 10);

                    if(schedule != null){// Заданное значение ставим в фокус
                        int cnt_ = 0;
                        // cnt_ always equals i, so cnt_focus becomes the row of the requested
                        // schedule when it is present.
                        for(int i = 0; i < size; i++){
                            DataObject k = items[i];
                            if( k instanceof Schedule && ((Schedule) k).id.equals(schedule.id)){
                                cnt_focus = cnt_;
                            }
                            cnt_ ++;
                        }

                    }
                    try {
                        // An out-of-range row sends return_channel with the channel id, or 0 with
                        // no channel, instead of selecting.
                        if( cnt_focus < verticalGrid.getVerticalGridView().getAdapter().getItemCount()) {
                            verticalGrid.getVerticalGridView().setSelectedPosition(cnt_focus);
                        } else {
                            action("return_channel", (mChannelCurrent == null) ? 0 : mChannelCurrent.getId());
                        }
                    }catch (NullPointerException | IllegalArgumentException e){
                        e.printStackTrace();
                    }
                    final int focus = cnt_focus;
                    // The selection is applied again after 100 ms with the same range check.
                    new Handler().postDelayed( () -> {
                        try {
                            if( focus < verticalGrid.getVerticalGridView().getAdapter().getItemCount()) {
                                verticalGrid.getVerticalGridView().setSelectedPosition(focus);
                            } else {
                                action("return_channel", (mChannelCurrent == null) ? 0 : mChannelCurrent.getId());
                            }
                        }catch (NullPointerException e){
                            e.printStackTrace();
                        }

                    }, 100);


                    mTitle.setVisibility(View.GONE);
                    show_schedule_day_inner = false;
                } else {
                    // With no schedules only the message text changes, to the empty-guide one.
                    mTitle.setText(R.string.empty_epg);
                }
                // Both guards are released on either branch, so the next request can run.
                show_schedule_day_inner = false;
                show_schedule_day = false;
            }
            @Override
            public void onError(int err, Message msg) {
                // Errors go to the global error handler; the list is left as it was.
                GlobalVar.GlobalVars().error( msg, 2);
            }
        });

    }

}
