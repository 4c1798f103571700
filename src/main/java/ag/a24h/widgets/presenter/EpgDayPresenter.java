/*
 * Draws an archive-day row with its name and a loading indicator that stays visible until the
 * day's schedule is held by its channel. Each bind asks the channel for that day's schedule and
 * updates the indicator from the loader callback.
 */
package ag.a24h.widgets.presenter;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.Schedule;
import ag.a24h.api.models.system.DayArchive;
import ag.common.tools.TimeFunc;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

public class EpgDayPresenter extends CommonPresenter {
    private static final String TAG = "EpgDayPresenter";

    @Override
    public CommonViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from( parent.getContext() ).inflate( R.layout.holder_atv_epg_day, parent,false);
        return new CommonViewHolder(view);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        DayArchive dayArchive = (DayArchive) item;
        ((TextView)viewHolder.view.findViewById( R.id.name )).setText( dayArchive.name );
        // timestamp is in seconds, so it is scaled to milliseconds. The formatted day is both the
        // scheduleList key and the row's tag.
        String day = TimeFunc.sysDayFormat().format( dayArchive.timestamp * 1000L );

        viewHolder.view.setTag( day );

        // exist(checkDay) decides the indicator: GONE when the schedule is already held, VISIBLE
        // while it is not.
        viewHolder.view.findViewById( R.id.loading ).setVisibility( dayArchive.channel.exist( dayArchive.checkDay ) ? View.GONE : View.VISIBLE );

        // Every bind requests the day's schedule; once it loads, the indicator is refreshed
        // if the row is still bound to the same day.
        dayArchive.channel.scheduleList( day, new Schedule.Loader() {
            @Override
            public void onLoad(Schedule[] s) {
                Log.i(TAG, "Schedule:"+s.length);
                if ( day.equals( viewHolder.view.getTag() ) ) {
                    viewHolder.view.findViewById( R.id.loading ).setVisibility( dayArchive.channel.exist( dayArchive.checkDay ) ? View.GONE : View.VISIBLE );
                }
            }

            @Override
            public void onError(int error, Message message) {
                // On a load error the indicator keeps its current state.
                Log.i(TAG, "error:"+ message);
            }

        } );

    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
