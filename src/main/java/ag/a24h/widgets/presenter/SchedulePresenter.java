/*
 * Shows one schedule entry as a row with its start time and program name, and restyles the row as
 * focus changes. Binding sets up a long-press handler that posts "schedule_click_long" through
 * GlobalVar and fills in the text. It then applies styling through updateState once right away and
 * again on each focus change. updateState makes an entry that is airing now bold. It gives live
 * colors to the entry that matches DataMain's guide, and otherwise picks colors by focus and
 * availability.
 */
package ag.a24h.widgets.presenter;

import ag.a24h.R;
import ag.a24h.api.models.Schedule;
import ag.a24h.tools.DataMain;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;

import android.graphics.Typeface;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

public class SchedulePresenter extends CommonPresenter {

    @Override
    public CommonViewHolder onCreateViewHolder(ViewGroup parent) {
        try {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.holder_epg_schedule, parent, false);
            return new CommonViewHolder(view);
        } catch (NullPointerException | InflateException e) {
            e.printStackTrace();
        }
        // Reached only when inflation threw, so the caller gets a null holder.
        return null;
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder holder, final Object item) {
        final Schedule schedule = (Schedule) item;
        holder.view.setOnLongClickListener(v -> {
            GlobalVar.GlobalVars().action("schedule_click_long", schedule.getId(), schedule);
            return true;
        });

        TextView gdnTime = (TextView) holder.view.findViewById(R.id.gdnTime);
        TextView gdnName = (TextView) holder.view.findViewById(R.id.gdnName);

        // A zero timestamp means no start time, so the time field is cleared. Otherwise the
        // seconds value is shifted by TimeFunc.gmt() and multiplied by 1000 to give the formatter
        // milliseconds.
        if (schedule.timestamp == 0) {
            gdnTime.setText("");
        } else
            gdnTime.setText(TimeFunc.dataShort().format(
                    (schedule.timestamp - TimeFunc.gmt()) * 1000));
        gdnName.setText(schedule.program != null ? schedule.program.name : "");
        // The focus listener fires only on later changes, so the current focus state is applied
        // here first.
        updateState(holder.view.isFocused(), schedule, holder.view);
        holder.view.setOnFocusChangeListener((v, focused) -> updateState(focused, schedule, v));

    }

    private void updateState(boolean focus, Schedule schedule, View view) {
        if (schedule == null)
            return;

        TextView gdnTime = (TextView) view.findViewById(R.id.gdnTime);
        TextView gdnName = (TextView) view.findViewById(R.id.gdnName);

        // Both bounds are strict and compared in seconds. With start 1000, duration 600 and now
        // 1300 the row is bold. At now 1000 or 1600 it is normal.
        if ((schedule.timestamp + schedule.duration) > System.currentTimeMillis() / 1000 &&
                schedule.timestamp < System.currentTimeMillis() / 1000) {
            gdnName.setTypeface(null, Typeface.BOLD);
            gdnTime.setTypeface(null, Typeface.BOLD);
        } else {
            gdnName.setTypeface(null, Typeface.NORMAL);
            gdnTime.setTypeface(null, Typeface.NORMAL);
        }
        Schedule guide = DataMain.instance().getGuide();
        // Entries are matched by string id, so a different object for the same entry still gets
        // live colors.
        if (guide != null && guide.getStrId().equals(schedule.getStrId())) {
            int color = view.getResources().getColor(focus ? R.color.epg_text_focus_live : R.color.epg_text_live);
            int focusState = focus ? R.color.epg_background_focus_live : R.color.epg_background;
            view.findViewById(R.id.mainHolder).setBackgroundColor(view.getResources().getColor(focusState));

            gdnName.setTextColor(color);
            gdnTime.setTextColor(color);
        } else {
            if (focus) {
                initFocus(view, schedule);
            } else {
                // When unfocused, an unavailable entry uses the unavailable color for its text on
                // the plain background.
                int color = view.getResources().getColor(schedule.isAvailable() ? R.color.epg_text_color : R.color.epg_background_focus_unavailable);
                gdnName.setTextColor(color);
                gdnTime.setTextColor(color);
                view.findViewById(R.id.mainHolder).setBackgroundColor(view.getResources().getColor(R.color.epg_background));
            }
        }
    }

    private void initFocus(View view, Schedule schedule) {
        // This checks the view's actual focus, not the passed flag. If the view is not focused,
        // the colors are left as they were.
        if (view.isFocused()) {
            TextView gdnTime = (TextView) view.findViewById(R.id.gdnTime);
            TextView gdnName = (TextView) view.findViewById(R.id.gdnName);
            int color = view.getResources().getColor(R.color.epg_text_focus);

            gdnName.setTextColor(color);
            gdnTime.setTextColor(color);
            view.findViewById(R.id.mainHolder).setBackgroundColor(view.getResources().getColor(schedule.isAvailable() ? R.color.epg_background_focus : R.color.epg_background_focus_unavailable));
        }
    }

    @Override
    public void onUnbindViewHolder(final Presenter.ViewHolder holder) {
        // Clearing the listener stops a recycled view from restyling itself with the schedule it
        // was last bound to. The long-click listener stays until the next bind replaces it.
        holder.view.setOnFocusChangeListener(null);
    }

}
