/*
 * Shows a program's schedules as a single horizontal Leanback row and plays one when it is
 * clicked. onActivityCreated must run first: it installs the row adapter and creates
 * cardPresenterSelector, which select() passes to each new row's data adapter. select() loads the
 * schedules, stores them in scheduleList, appends a ListRow and records zIndex, the position of a
 * requested schedule, which CommonListRowPresenter applies when it initializes a row view.
 * Returning from any launched activity triggers reload(), which refreshes the stored program's
 * schedules in place. On a "playVideo" event, onEvent plays the schedule carried in the intent, or
 * the first loaded one.
 */
package ag.a24h.v5.program;

import ag.a24h.api.Message;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Schedule;
import ag.a24h.common.AtvFragment;
import ag.a24h.home.CardPresenterSelector;
import ag.common.data.ArrayObjectAdapter;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.R;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.RowHeaderPresenter;
import androidx.leanback.widget.RowHeaderView;
import androidx.leanback.widget.RowPresenter;

public class ScheduleFragment extends AtvFragment {

    /**
     * Program last passed to select(); reload() queries its schedules again and does nothing while
     * it is null.
     */
    private Program nCurrentProgram;
    /**
     * Schedules from the latest successful load by select() or reload(); null before the first
     * load, and onEvent drops playback while it is null or empty.
     */
    private Schedule[] scheduleList;
    /**
     * -1 until select() finds a schedule matching its entity; a later select() with no match
     * leaves the earlier value in place.
     */
    private int zIndex = -1;
    /**
     * Created in onActivityCreated only when an activity is attached; it stays null otherwise.
     */
    private CardPresenterSelector cardPresenterSelector;

    /**
     * Loads asynchronously; each successful load appends a new row to the adapter rather than
     * replacing row 0. entity may be null, and then no position is recorded.
     */
    public void select(Program program, Schedule entity) {
        nCurrentProgram = program;
        program.schedule(new Schedule.Loader() {
            @Override
            public void onLoad(Schedule[] schedules) {
                scheduleList = schedules;
                DataObjectAdapter dataAdapter = new DataObjectAdapter(cardPresenterSelector);
                // Header id 0 with no name; HomeHeaderPresenter hides any header whose text is
                // empty.
                HeaderItem headerItem = new HeaderItem(0, null);
                dataAdapter.setDataIndex(schedules);
                ListRow listRow = new ListRow(headerItem, dataAdapter);
                ((ArrayObjectAdapter) getAdapter()).add(listRow);
                action("loadData", 0L);

                // Remember the position of the requested schedule so the row can be focused on it
                if (entity != null) {
                    // Linear search by id; e.g. if entity matches the third loaded schedule,
                    // zIndex becomes 2.
                    int l = 0;
                    for (Schedule sch : schedules) {
                        if (sch.id.equals(entity.id)) {
                            zIndex = l;
                            break;
                        }
                        l++;
                    }
                }
            }

            @Override
            public void onError(int error_code, Message message) {
                // The error action is sent for every failure; only code 504 also repeats the whole
                // select() with the same program and entity after 1000 ms, and it keeps repeating
                // for as long as that code comes back.
                action("loadDataError", 0L);
                if (error_code == 504)
                    new Handler().postDelayed(() -> select(program, entity), 1000);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        reload();
    }

    @Override
    protected void onEvent(final String event, final long id, Intent obj) {
        super.onEvent(event, id, obj);
        if ("playVideo".equals(event)) {
            // With nothing loaded there is no fallback schedule, so the event is dropped.
            if (scheduleList == null || scheduleList.length == 0) return;

            // The clicked object arrives as the "obj" serializable extra; when it is absent, the
            // first loaded schedule plays.
            Schedule schedule = (Schedule) obj.getSerializableExtra("obj");
            if (schedule == null)
                schedule = scheduleList[0];
            playGuide(schedule);
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onActivityCreated(savedInstanceState);
        init();

        // One ListRowPresenter instance serves every ListRow that select() adds.
        ClassPresenterSelector rowSelector = new ClassPresenterSelector();
        CommonListRowPresenter cardPresenter = new CommonListRowPresenter();
        rowSelector.addClassPresenter(ListRow.class, cardPresenter);
        final ArrayObjectAdapter rowObjectAdapter = new ArrayObjectAdapter(rowSelector);
        setAdapter(rowObjectAdapter);

        // Listeners and cardPresenterSelector are set up only when the fragment has an activity.
        if (getActivity() != null) {
            cardPresenterSelector = new CardPresenterSelector();
            setOnItemViewClickedListener((OnItemViewClickedListener) (itemViewHolder, o, rowViewHolder, row) -> {
                // Each clicked item is a DataObjectAdapter.DataView; its wrapped object supplies
                // both the id and the payload of the "playVideo" action.
                action("playVideo", ((DataObjectAdapter.DataView) o).object.getId(), ((DataObjectAdapter.DataView) o).object);
            });

            setOnItemViewSelectedListener((OnItemViewSelectedListener) (itemViewHolder, o, rowViewHolder, row) -> {
                // Reports the row's id, which is 0 for the header that select() builds.
                action("select_row", row.getId());
            });
        }

    }

    /**
     * Updates row 0 once select() has loaded it; before that only scheduleList changes. Only the
     * first item is marked changed. A failed refresh sends "loadData"
     * rather than an error event.
     */
    private void reload() {
        if (nCurrentProgram != null) {
            nCurrentProgram.schedule(new Schedule.Loader() {
                @Override
                public void onLoad(Schedule[] schedules) {
                    scheduleList = schedules;
                    // No row yet: select()'s own load adds it.
                    if (getAdapter().size() == 0) return;
                    ListRow listRow = (ListRow) (getAdapter().get(0));
                    // The existing row's adapter gets the new data through setDataIndex, so the
                    // number of rows stays the same.
                    DataObjectAdapter dataAdapter = (DataObjectAdapter) listRow.getAdapter();
                    dataAdapter.setDataIndex(schedules);
                    listRow.getAdapter().notifyItemRangeChanged(0, 1);
                }

                @Override
                public void onError(int error_code, Message message) {
                    action("loadData", 0L);
                }
            });
        }
    }

    /**
     * Passing 0 and false to ListRowPresenter turns off focus zoom and the focus dimmer.
     */
    class CommonListRowPresenter extends ListRowPresenter {

        CommonListRowPresenter() {
            super(0, false);
        }

        @SuppressLint("RestrictedApi")
        @Override
        protected void initializeRowViewHolder(RowPresenter.ViewHolder vh) {
            super.initializeRowViewHolder(vh);
            ListRowPresenter.ViewHolder rh = (ListRowPresenter.ViewHolder) vh;
            rh.getGridView().setHorizontalSpacing(GlobalVar.scaleVal(10));
            rh.getGridView().setVerticalSpacing(0);
            HorizontalGridView hg = rh.getGridView();
            // The header presenter is replaced, and shadows turned off, each time a row view
            // holder is initialized.
            setHeaderPresenter(new HomeHeaderPresenter());
            setShadowEnabled(false);
            // Selection is restored only after select() has found a match; -1 leaves the grid at
            // its default position.
            if (zIndex != -1)
                hg.setSelectedPosition(zIndex);
        }
    }

    /**
     * Styles the row header at sizes passed through GlobalVar.scaleVal, applies the
     * opensans_regular font on API 26 and later, where Resources.getFont exists, and hides the
     * header when it has no text.
     */
    @SuppressWarnings({"RestrictedApi", "deprecation"})
    class HomeHeaderPresenter extends RowHeaderPresenter {

        @Override
        public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
            super.onBindViewHolder(viewHolder, item);

            RowHeaderPresenter.ViewHolder vh = (RowHeaderPresenter.ViewHolder) viewHolder;
            RowHeaderView headerView = (RowHeaderView)vh.view.findViewById(R.id.row_header);
            headerView.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalVar.scaleVal(22));
            headerView.setPadding(GlobalVar.scaleVal(30), 0, 0, 0);

            final ViewGroup.LayoutParams layoutParams = vh.view.getLayoutParams();
            // The height is written into the view's existing LayoutParams object.
            layoutParams.height = GlobalVar.scaleVal(30);

            // getResources() below needs the fragment attached, so binding stops here when it is
            // not; size, padding and height have already been applied.
            if (getActivity() == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Typeface typeface = getResources().getFont(ag.a24h.R.font.opensans_regular);
                headerView.setTypeface(typeface);
            }

            // A header with empty text is set to GONE so it takes no layout space; any other text
            // makes it visible again.
            if (headerView.getText().equals("")) {
                headerView.setVisibility(View.GONE);
            } else {
                headerView.setVisibility(View.VISIBLE);
            }
        }
    }

}
