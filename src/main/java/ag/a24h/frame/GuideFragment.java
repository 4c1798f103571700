/*
 * Shows the schedule entry of the current channel that covers the playback time: program title,
 * age rating, and episode name or short description. Named events arrive through onEvent, and
 * several of them fetch one day's schedule from the current channel and hand the list to
 * showGuide, Search or selectGuide. Those methods store the matching entry in guide and call
 * drawGuide, which saves it to preferences and DataMain before filling the labels. "progress"
 * events record the position and clear guide once it leaves the entry's time window, which
 * triggers a fresh search. prevGuide and nextGuide start playback of a neighbouring entry.
 */
package ag.a24h.frame;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Schedule;
import ag.a24h.common.Base24hFragment;
import ag.a24h.tools.DataMain;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;

////////////////////////////////////////////////////////////////////////////////////////////////////
public class GuideFragment  extends Base24hFragment{

    private static final String TAG = GuideFragment.class.getSimpleName();
    /**
     * Entry currently shown; null means none is known. It is cleared when progress leaves its
     * window, when Search starts a lookup, and by playBack, and the progress check is skipped
     * while it is null.
     */
    private Schedule guide;
    private TextView mProdTitle, mProdAge, mTitle;
    /**
     * Last playback position in milliseconds from a progress event. 0 means none has arrived yet,
     * and the day lookups then use the current clock instead.
     */
    private long nProgress=0;

    @Override
    protected void onEvent(String name, final long value, Intent data) {
        // Times differ by event: the showGuide value is in seconds, since it is compared directly
        // with entry timestamps, while search_guide and progress values are in milliseconds.
        switch (name){
            case "channel":
                mTitle.setText("");
                break;

            case "view_channels":
                mTitle.setText("");
                // value is a channel id. The channel's name replaces the program title and the
                // subtitle is cleared.
                Channel channel = DataMain.instance().get(value);
                if(channel != null)
                    mProdTitle.setText( channel.name );
                break;

            case "guideUpdate":
                // Reads back the entry that drawGuide last stored in DataMain, then redraws the
                // labels from it.
                guide = DataMain.instance().getGuide();
                drawGuide();
                break;

            case "showGuide":
                Log.i(TAG,"showGuide:"+value + " time:"+ TimeFunc.timeShort().format( value * 1000));
                if(DataMain.instance().getChannel() != null){
                    SimpleDateFormat sdf = TimeFunc.sysDayFormat();
                    // The day is taken from the playback position, so a rewound stream looks up
                    // the schedule of the day being played rather than today's.
                    String day = sdf.format(nProgress == 0? System.currentTimeMillis(): nProgress);
                    DataMain.instance().getChannel().scheduleList(day, new Schedule.Loader() {
                        @Override
                        public void onLoad(Schedule[] list) {
                            showGuide(list, value);
                        }

                        @Override
                        public void onError(int code, Message message) {
                            GlobalVar.GlobalVars().error(message, 2);
                        }
                    });
                }
                break;

            case "search_guide":
                // A value of 0 means "now".
                long time = value== 0? System.currentTimeMillis(): value;
                Log.i(TAG,"GuideSearch:"+ TimeFunc.dateFormat().format(value));
                if(DataMain.instance().getChannel() == null)
                    break;

                SimpleDateFormat sdf = TimeFunc.sysDayFormat();
                String day = sdf.format(nProgress == 0 ? System.currentTimeMillis(): nProgress);
                final long searchValue = time;
                DataMain.instance().getChannel().scheduleList( day, new Schedule.Loader() {
                    @Override
                    public void onLoad(Schedule[] list) {
                        Search( list, searchValue);
                    }

                    @Override
                    public void onError(int code, Message message) {
                        GlobalVar.GlobalVars().error(message, 2);
                    }
                });
                break;

            case "progress":
                nProgress = value;

                // The search runs only when no seek is in progress. Example: timestamp 1000 s and
                // duration 1800 s give a window of 1,000,000 to 2,800,000 ms, so progress
                // 2,900,000 starts a search.
                if(guide != null && DataMain.instance().getSeekMode() == 0
                        && ( value < guide.timestamp * 1000 || value > (guide.timestamp + guide.duration)*1000)){
                    Log.i(TAG, "search_guide:"+ value);

                    // guide is cleared before the action so that later progress events skip the
                    // check and don't start repeated searches until a new entry is set.
                    guide = null;
                    action("search_guide", value );
                }
                break;
            case "prevGuide":
                if(guide == null)
                    break;
                // Seek mode 0 re-enables the window check in the progress case.
                DataMain.instance().setSeekMode(0);
                Log.i(TAG,"Prev:"+ (nProgress / 1000  - guide.timestamp));
                // More than 60 s into the entry restarts it. Example: nProgress 1,090,000 ms with
                // timestamp 1000 s gives 90, so the current entry replays. Otherwise there is no
                // break: control falls into the nextGuide case with name still "prevGuide".
                if((nProgress / 1000  - guide.timestamp) > 60){
                    Log.i(TAG,"Prev:"+ (nProgress / 1000  - guide.timestamp) + "  --- play");
                    action("pause", 0);
                    playBack( guide);
                    break;
                }

            case "nextGuide":
                if(guide == null)
                    break;
                DataMain.instance().setSeekMode(0);
                Log.i(TAG,"Prev: prevGuide!!!");
                final SimpleDateFormat sdfm = TimeFunc.sysDayFormat();
                // For next, the end of the current entry is used, so the fetched day holds the
                // entry that follows. For prev, its start is used.
                long ts = name.equals("nextGuide") ? guide.timestamp + guide.duration : guide.timestamp;
                day = sdfm.format( ts * 1000);
                DataMain.instance().getChannel().scheduleList(day, new Schedule.Loader() {
                    @Override
                    public void onLoad(Schedule[] list) {
                        Log.i(TAG,"list action: "+ list.length);
                        action("pause", 0);
                        // When reached by fall-through, name is "prevGuide", so the entry before
                        // guide is chosen.
                        selectGuide(list, name.equals("nextGuide"));
                    }

                    @Override
                    public void onError(int code, Message message) {
                        GlobalVar.GlobalVars().error(message, 2);
                    }
                });
                break;
        }
    }

    /**
     * An empty list selects nothing; otherwise list[0] seeds prev. prev trails item by one entry. A match
     * on item gives the previous program; a match on prev gives the next one.
     */
    private void selectGuide(Schedule[] list, boolean next) {
        if(list.length == 0)
            return;
        Schedule prev = list[0];
        Log.i(TAG, "selectGuide:"+list.length+" next:"+next);
        for(Schedule item: list){
            // With no current entry, every item is skipped and nothing plays.
            if(guide == null)
                continue;

            // If guide is list[0], prev is still list[0] here, so the same entry is replayed.
            if(item.id.equals(guide.id) && !next) {
                Log.i(TAG, "PlayBack:" + prev.program.name+ " current:"+ guide.program.name);
                playBack(prev );
                break;
            }
            // prev != item skips the first pass, where both are list[0]. Trace for [A,B,C] with
            // guide B: the pass on C sees prev == B and plays C. If guide is the last entry or
            // absent, nothing plays.
            if(guide.id.equals(prev.id) && next && prev != item){
                Log.i(TAG, "next: "+ item.program.name + " |> " + TimeFunc.dateFormat().format( item.timestamp * 1000));
                playBack(item);
                break;
            }
            prev=item;
        }
    }

    private void playBack(Schedule guide) {
        // The parameter shadows the field. The field is cleared so the progress check stops
        // comparing against the old entry.
        this.guide=null;
        guide.playBack();
        Log.i(TAG, "playBack:"+guide.program.name+ "|"+guide.timestamp);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate( R.layout.fragment_guide, container, false);
        // All display paths write to these three labels.
        mTitle = (TextView)rootView.findViewById(R.id.guide_title);
        mProdTitle = (TextView)rootView.findViewById(R.id.prodTitle);
        mProdAge = (TextView)rootView.findViewById(R.id.prodAge);
        return rootView;
    }

    // показываем и устанавливаем программу передачи
    private void showGuide(Schedule[] items, long time){
        for(Schedule item:items ){
            // time is in seconds and the window is half-open, so an entry ending exactly at time
            // doesn't match. The first covering entry wins. If none covers time, guide and the
            // labels stay unchanged.
            if(item.timestamp <= time && item.etm() > time){
                // A redraw happens only when the entry differs from the one shown, so repeated
                // events for the same entry cost nothing.
                if( guide ==null || !guide.id.equals(item.id)){
                    guide = item;
                    drawGuide();
                }
                return;
            }
        }
    }

    /**
     * Ищем нужную программу передач
     * @param list массив текущей открытой программы
     * @param value время для поиска
     */
    private void Search(Schedule[] list, final long value){
        if(guide == null || guide.timestamp * 1000 < value || (guide.timestamp + guide.duration) * 1000 > value ) {
            guide = null;
            final Channel channel = DataMain.instance().getChannel();
            boolean found = false;

            // выбраная дата начала выходит за рамки выбраной постной передачи
            if( list.length > 0 && list[0].timestamp * 1000 > value){
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day before the list's first entry.
                String day = TimeFunc.sysDayFormat().format(list[0].timestamp * 1000 - 24 * 60 * 60 * 1000);
                final Schedule[] items = list;
                DataMain.instance().getChannel().scheduleList(
                        day,
                        new Schedule.Loader() {
                            @Override
                            public void onLoad(Schedule[] list1) {
                                // The first-entry comparison stops the recursion when the same
                                // day's list comes back again.
                                if(list1.length > 0 && list1[0].timestamp != items[0].timestamp)
                                    Search(list1, value);
                            }
                            @Override
                            public void onError(int code, Message error) {
                                Log.i(TAG,"code:"+code + " error:" + error);
                            }
                        });
            }else {
                for( Schedule item:list ){
                    // Scanning stops at the first entry from another channel.
                    if(item.channel_id != channel.id)
                        break;
                    if(item.timestamp * 1000 <= value && (item.timestamp + item.duration)*1000 > value){
                        guide = item;
                        found = true;
                        break;
                    }
                }
                if(!found){
                    // With no match, the labels fall back to the channel name.
                    showEmptyGuide();
                }else {
                    if(list.length == 0)
                        showEmptyGuide();
                }
            }
        }
        // In the previous-day branch, guide is still null here, so nothing is drawn until the
        // recursive Search finds an entry.
        showGuide(value);
    }

    private void showEmptyGuide() {
        // With no current channel, the title is left empty.
        String title = DataMain.instance().getChannel() == null ? "" : DataMain.instance().getChannel().name;
        mProdAge.setVisibility(View.GONE);
        mProdTitle.setText(title);
        mTitle.setText("");
    }

    // показываем и устанавливаем программу передачи
    private void showGuide( long time){
        if( guide != null){
            drawGuide();
            // The labels are drawn first, then the position is broadcast as guideUpdate.
            action("guideUpdate", time );
        }
    }

    private void drawGuide(){
        if( guide == null)
            return;
        Log.i(TAG,"Guide:"+guide.program.name);

        // The id is stored under the "guide" preference key, and the entry goes into DataMain,
        // where the guideUpdate case reads it back.
        GlobalVar.GlobalVars().setPrefStr( "guide", guide.getStrId());
        DataMain.instance().setGuide(guide);
        onLoad();
    }

    private void onLoad() {
        if(guide == null)
            return;

        // A positive age shows as, for example, "16+". Zero or below hides the label.
        if(guide.program.age > 0){
            mProdAge.setText(this.guide.program.age + "+");
            mProdAge.setVisibility(View.VISIBLE);
        }else{
            mProdAge.setVisibility(View.GONE);
        }
        Program program= guide.program;
        // The subtitle is the episode name when the entry has an episode, else the program's short
        // description.
        if( guide.episode == null ) {
            mProdTitle.setText( program.name );
            mTitle.setText( program.shortDescription  );
        }else{
            mProdTitle.setText( program.name );
            mTitle.setText( guide.episode.name );
        }
    }

}
