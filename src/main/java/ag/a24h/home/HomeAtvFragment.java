/*
 * Builds and refreshes a leanback home screen whose rows come from a server-supplied list of
 * filters. loadData fetches the filters, adds one typed ListRow per filter, and schedules loadRow
 * for each row so the first rows fill at once and later ones are staggered. loadRow keeps the
 * adapter and index of the channel and history rows, and partUpdate reuses them to reload only
 * those rows after returning from another screen. Nested presenters set each row's height, shadow
 * and header styling. A selection listener reports whether the focused card is at the left edge
 * and shifts the header margins of visible rows.
 */
package ag.a24h.home;

import ag.a24h.a24hApplication;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Filter;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Video;
import ag.a24h.common.AtvFragment;
import ag.a24h.common.EventsFrame;
import ag.common.data.ArrayObjectAdapter;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.leanback.R;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowHeaderPresenter;
import androidx.leanback.widget.RowHeaderView;
import androidx.leanback.widget.RowPresenter;
import androidx.recyclerview.widget.RecyclerView;

public class HomeAtvFragment extends AtvFragment
{

    /**
     * Static handle to the most recently created instance, assigned in onActivityCreated.
     */
    public static EventsFrame self = null;



    private static final String TAG = HomeAtvFragment.class.getName();



    /**
     * Handles the "partUpdate" event with a throttled reload of the recommendation rows, and
     * "fullUpdate" by rebuilding every row. Other event names are only passed to the superclass.
     */
    @Override
    protected void onEvent(String event, long param, Intent intent)
    {
        super.onEvent(event, param, intent);
        switch (event){
            case "partUpdate":
                partUpdate();
                break;
            case "fullUpdate":
                loadData();
                break;
        }
    }

    /**
     * Wall-clock time in milliseconds of the last partUpdate that ran, used to drop repeated
     * calls.
     */
    private long lastTimeUpdate = 0;

    /**
     * Records the return in Metrics with a running counter, then asks for a partial refresh,
     * because channel and history rows may be stale after the other screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Metrics.back("home", String.valueOf(init_count++));
        super.onActivityResult(requestCode, resultCode, data);
        action("partUpdate", 0);
    }

    /* partUpdate обновляет данные, которые зависят от изменений на других странцах и устаревают при переходе: канал с текущей программой (архив), архив (что смотрел),.. */
    private void partUpdate()
    {
        // Calls within one second of the previous run are ignored. A call at 10.4 s after one at
        // 10.0 s returns, and a call at 11.2 s runs.
        if (System.currentTimeMillis() - lastTimeUpdate < 1000) return ;
        lastTimeUpdate = System.currentTimeMillis();

                // The channel adapter and index are set only by loadRow, so this row is skipped
                // until loadRow has run for a "channel" filter. Errors here are reported but not
                // retried, unlike in loadRow.
                Users.channelsRecommended( new Channel.Loader()
                {
                    @Override public void onLoad(Channel[] data)
                    {
                        if (channelAdapter != null) channelAdapter.setDataIndex(channel_index, data);
                    }
                    @Override public void onError(int code, Message mess)
                    {
                        GlobalVar.GlobalVars().error(mess, 2);
                    }
                });
                Users.recommended( new Program.Loader()
                {
                    @Override public void onLoad(Program[] data)
                    {
                        // Every returned program is flagged as history before it is shown, as
                        // loadRow does for the same row.
                        for (int i = 0, size = data.length; i < size; i++) data[i].isHistory = true;
                        if (programAdapter != null) programAdapter.setDataIndex(program_index, data);
                    }
                    @Override public void onError(int code, Message mess)
                    {
                        GlobalVar.GlobalVars().error(mess, 2);
                    }
                });
                Video.recommended( new Video.Loader()
                {
                    @Override
                    public void onLoad(Video[] data)
                    {
                        for (int i = 0, size = data.length; i < size; i++) data[i].isHistory = true;
                        if (videoAdapter != null) videoAdapter.setDataIndex(video_index, data);
                    }

                    @Override
                    public void onError(int code, Message mess)
                    {
                        GlobalVar.GlobalVars().error(mess, 2);
                    }
                }, 0);
    }


    /**
     * Empty ListRow subclasses exist only so the ClassPresenterSelector can give each kind of row
     * its own presenter, chosen by row class.
     */
    class PromoWidesStandartListRow extends ListRow
    {
        public PromoWidesStandartListRow(HeaderItem header, ObjectAdapter adapter)
        { super(header, adapter); }
    }
    class PromoWidesListRow extends ListRow
    {
        public PromoWidesListRow(HeaderItem header, ObjectAdapter adapter)
        { super(header, adapter); }
    }
    class VideoListRow extends ListRow
    {
        public VideoListRow(HeaderItem header, ObjectAdapter adapter)
        { super(header, adapter); }
    }
    class ProgramListRow extends ListRow
    {
        public ProgramListRow(HeaderItem header, ObjectAdapter adapter)
        { super(header, adapter);}
    }


    /**
     * Sets up the presenter map, selects the first row, starts the first load and installs the
     * selection listener. Storing self here makes it point at the newest instance.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        Log.i(TAG, "onCreate");
        super.onActivityCreated(savedInstanceState);
        self = this;

        mPresenterSelector = new ClassPresenterSelector();
        ChannelListRowPresenter channelPresenter = new ChannelListRowPresenter();

        mPresenterSelector.addClassPresenter(ChannelListRow.class, channelPresenter);
        // Each constructor argument is a row height in unscaled units, later passed through
        // GlobalVar.scaleVal.
        mPresenterSelector.addClassPresenter(PromoWidesStandartListRow.class, new CommonWidthListRowPresenter(176));
        mPresenterSelector.addClassPresenter(PromoWidesListRow.class, new CommonWidthListRowPresenter(270));

        mPresenterSelector.addClassPresenter(VideoListRow.class, new CommonWidthListRowPresenter(233));
        mPresenterSelector.addClassPresenter(ProgramListRow.class, new CommonWidthListRowPresenter(167));

        // Plain ListRow and any row class not registered above use the common presenter with no
        // fixed height.
        mPresenterSelector.addClassPresenter(ListRow.class, new CommonListRowPresenter());

        setupUIElements();
        loadData();


        // On every selection, tells the rest of the app via "select_left" whether focus is at the
        // start of its row, then adjusts the header margins of the visible rows.
        setOnItemViewSelectedListener((OnItemViewSelectedListener) ( Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) -> {

            if (row instanceof ListRow)
            {
                ListRow r = ((ListRow)row);
                if (r.getAdapter() != null && r.getAdapter().size() > 0)
                {
                    // The comparison below is by reference, so only the exact first object of the
                    // row counts as the left edge.
                    Object first_item = r.getAdapter().get(0);
                    if (item instanceof DataObjectAdapter.DataView && ((DataObjectAdapter.DataView)item).object instanceof Channel)
                    {
                        int index = ((DataObjectAdapter.DataView)item).position;

                        // The channel row is laid out as a two-row grid, so positions 0 and 1 both
                        // count as the left edge. For example, position 1 sends 1 and position 2
                        // sends 0.
                        GlobalVar.GlobalVars().action("select_left",index < 2 ? 1 : 0);
                    }
                    else
                    {
                        Log.i(TAG, "select_left:" + ((first_item == item) ? 1 : 0));
                        GlobalVar.GlobalVars().action("select_left",(first_item == item) ? 1 : 0);
                    }

                }
                // Walks all row positions in the vertical grid. Only rows that currently have a
                // view holder are changed.
                for (int i=0; i<getVerticalGridView().getAdapter().getItemCount(); i++)
                {
                    RecyclerView.ViewHolder vh = getVerticalGridView().findViewHolderForLayoutPosition(i);
                    // Rows scrolled out of view have no holder at their layout position and are
                    // skipped.
                    if (vh == null) continue;
                    View tv = vh.itemView.findViewById(R.id.row_header);
                    if (tv != null){
                        if (i == getVerticalGridView().getSelectedPosition())
                        {
                            ((LinearLayout.LayoutParams)((ViewGroup)tv.getParent().getParent()).getLayoutParams()).setMargins(0,0,0, -GlobalVar.scaleVal(8));
                        }
                        else
                        {
                            ((LinearLayout.LayoutParams)((ViewGroup)tv.getParent().getParent()).getLayoutParams()).setMargins(0,0,0, -GlobalVar.scaleVal(0));
                        }

                    }
                }
            }
        });
    }

    /**
     * The index and adapter of the channel, archive-program and video-history rows, kept so
     * partUpdate can reload those rows in place. They stay 0 and null until loadRow sees a
     * matching filter.
     */
    private int channel_index = 0;
    private int program_index = 0;
    private int video_index = 0;
    private DataObjectAdapter channelAdapter ;
    private DataObjectAdapter programAdapter ;
    private DataObjectAdapter videoAdapter;
    /**
     * Fills one row's adapter according to the filter type. "channel" and "history" call the
     * recommendation endpoints, and every other type loads the filter's own contents. On any error
     * the same load is posted again after 100 ms, with no retry limit.
     */
    private void loadRow(int index, Filter filter, DataObjectAdapter dataObjectAdapter)
    {
        switch (filter.type){

            case "channel":
                channel_index = index;
                channelAdapter = dataObjectAdapter;
                Users.channelsRecommended( new Channel.Loader()
                {
                    @Override
                    public void onLoad(Channel[] data)
                    {
                        dataObjectAdapter.setDataIndex(index,data);
                    }

                    @Override
                    public void onError(int code, Message mess)
                    {
                        GlobalVar.GlobalVars().error(mess, 2);
                        new android.os.Handler().postDelayed(() -> {loadRow(index, filter, dataObjectAdapter);}, 100);
                    }
                });
                break;
            case "history":
                // A "history" filter with template "archive" loads program history. Any other
                // template loads video history.
                if (filter.template.equals("archive"))
                {
                    programAdapter = dataObjectAdapter;
                    program_index = index;
                    Users.recommended(new Program.Loader() {
                        @Override
                        public void onLoad(Program[] data) {
                            for (int i = 0, size = data.length; i < size; i++) data[i].isHistory = true;
                            dataObjectAdapter.setDataIndex(index, data);
                        }
                        @Override
                        public void onError(int code, Message mess) {
                            GlobalVar.GlobalVars().error(mess, 2);
                            new android.os.Handler().postDelayed(() -> {loadRow(index, filter, dataObjectAdapter);}, 100);
                        }
                    });
                }
                else
                {
                    video_index = index;
                    videoAdapter = dataObjectAdapter;
                    Video.recommended(new Video.Loader() {
                        @Override
                        public void onLoad(Video[] data) {
                            for (int i = 0, size = data.length; i < size; i++) data[i].isHistory = true;
                            dataObjectAdapter.setDataIndex(index, data);
                        }
                        @Override
                        public void onError(int code, Message mess) {
                            GlobalVar.GlobalVars().error(mess, 2);
                            new android.os.Handler().postDelayed(() -> {loadRow(index, filter, dataObjectAdapter);}, 100);
                        }
                    }, 0);
                }
                break;
            // For other filter types, the contents come from the filter itself and the array is
            // chosen by type. Types not listed below leave the row empty.
            default:
                // Для обычных загружаем фильтры (категории)
                filter.load(new Filter.LoaderOn()
                {
                    @Override
                    public void onLoad(Filter data)
                    {
                        switch (filter.type)
                        {
                            case "promo_wide":
                                dataObjectAdapter.setDataIndex(index,data.promo_wides);
                                break;
                            case "promo_standart":
                                dataObjectAdapter.setDataIndex(index, data.promo_standarts);
                                break;
                            case "video":
                                // A missing video list leaves the row as it is.
                                if (data == null || data.videos == null) return ;
                                dataObjectAdapter.setDataIndex(index, data.videos);
                                break;
                            case "program":
                                // A null or empty program list also returns early, so the row
                                // keeps whatever it already showed.
                                if (data == null || data.programs == null || data.programs.length <= 0) return ;
                                dataObjectAdapter.setDataIndex(index, data.programs);
                                break;
                        }
                    }

                    @Override
                    public void onError(int code, Message mess)
                    {
                        GlobalVar.GlobalVars().error(mess, 2);
                        new android.os.Handler().postDelayed(() -> {loadRow(index, filter, dataObjectAdapter);}, 100);
                    }
                });
                break;
        }
    }


    /**
     * Rebuilds the whole page. The row adapter is set on the fragment before the filters arrive,
     * and rows are appended to it from the loader callback. On failure the filter request is
     * retried every 500 ms.
     */
    private void loadData()
    {
        ArrayObjectAdapter mAdapter = new ArrayObjectAdapter(mPresenterSelector);
        // Without an attached activity nothing is loaded and the current adapter stays in place.
        if (getActivity() == null) return ;

        final CardPresenterSelector selector = new CardPresenterSelector();

        Filter.Loader loader = new Filter.Loader()
        {
            @Override
            public void onLoad(Filter[] data)
            {
                int row_index = 0;
                for (Filter filter: data)
                {
                    DataObjectAdapter dataObjectAdapter = new DataObjectAdapter(selector);
                    String name = filter.name;
                    // Promo rows get a null header title, which leaves HomeHeaderPresenter with no
                    // text to show.
                    if (filter.type.equals("promo_standart") || filter.type.equals("promo_wide")) name = null;
                    HeaderItem headerItem = new HeaderItem(filter.id, name);
                    switch (filter.type)
                    {
                        case "channel": mAdapter.add(new ChannelListRow(headerItem, dataObjectAdapter)); break;
                        case "program": mAdapter.add(new ProgramListRow(headerItem, dataObjectAdapter)); break;
                        case "promo_standart": mAdapter.add(new PromoWidesStandartListRow(headerItem, dataObjectAdapter)); break;
                        case "promo_wide": mAdapter.add(new PromoWidesListRow(headerItem, dataObjectAdapter)); break;
                        case "video": mAdapter.add(new VideoListRow(headerItem, dataObjectAdapter)); break;
                        case "history":
                            // A history row shows video cards only for template "archive_video".
                            // Every other history template gets a program row.
                            if (filter.template.equals("archive_video")) mAdapter.add(new VideoListRow(headerItem, dataObjectAdapter));
                            else mAdapter.add(new ProgramListRow(headerItem, dataObjectAdapter));
                            break;
                        default: break;
                    }
                    // Первые строки загружаем сразу, остальные с задержкой
                    long delay = row_index < 3 ? 0 : row_index * 200;
                    // The counter is incremented before it is captured, so loadRow gets a 1-based
                    // index: the first filter gets 1.
                    row_index++;
                    int final_index = row_index;
                    // The delay comes from the counter before the increment. Filters 0–2 load
                    // immediately, filter 3 after 600 ms, filter 4 after 800 ms. Filters of
                    // unknown type add no row but are still loaded.
                    new android.os.Handler().postDelayed(() -> {loadRow(final_index, filter, dataObjectAdapter);}, delay);
                }
            }

            @Override
            public void onError(int code, Message mess)
            {
                new android.os.Handler().postDelayed(() -> {loadData();}, 500);
            }
        };
        Filter.mainFilters(loader );

        // When the check_pings resource flag is set, a ping statistic is sent one second after the
        // load starts.
        setAdapter(mAdapter);
        //noinspection ConstantConditions
        if (getResources().getBoolean(ag.a24h.R.bool.check_pings))
            new android.os.Handler().postDelayed(() -> a24hApplication.getSelf().pingStat(), 1000);
    }



    /**
     * Common row presenter whose grid row height is fixed to the scaled value given at
     * construction. For example, 233 is used for video rows.
     */
    class CommonWidthListRowPresenter extends CommonListRowPresenter
    {
        private int height;
        CommonWidthListRowPresenter(int height)
        {
            super();
            this.height = height;
        }


        /**
         * The height is applied after the base setup so it overrides the grid's default row
         * height.
         */
        @Override
        protected void initializeRowViewHolder(RowPresenter.ViewHolder holder)
        {
            super.initializeRowViewHolder(holder);
            ((ListRowPresenter.ViewHolder)holder).getGridView().setRowHeight(GlobalVar.scaleVal(height));
        }
    }

    /**
     * Base row presenter with no focus zoom, no dimming, no select effect and no shadow, using the
     * styled HomeHeaderPresenter for headers.
     */
    class CommonListRowPresenter extends ListRowPresenter
    {
        CommonListRowPresenter()
        {
            super(0, false);
            setSelectEffectEnabled(false);
            setShadowEnabled(false);

            setHeaderPresenter(new HomeHeaderPresenter());

        }
        @Override
        protected void initializeRowViewHolder(RowPresenter.ViewHolder holder)
        {
            // A NoSuchFieldError thrown by the base initialization is caught and printed, so row
            // creation continues without crashing.
            try
            {
                super.initializeRowViewHolder(holder);
                ListRowPresenter.ViewHolder vh = ((ListRowPresenter.ViewHolder)holder);
                setShadowEnabled(false);
            }
            catch (NoSuchFieldError sfe)
            {
                sfe.printStackTrace();
            }
        }
    }

    /**
     * Presenter for the channel row: a two-row grid of cards with a scaled height of 84 and
     * spacing of 14 in both directions.
     */
    class ChannelListRowPresenter extends ListRowPresenter
    {
        ChannelListRowPresenter()
        {
            super(0, false);
            setShadowEnabled(false);
            setSelectEffectEnabled(false);

            setHeaderPresenter(new HomeHideHeaderPresenter());
        }
        @Override
        protected void initializeRowViewHolder(RowPresenter.ViewHolder holder)
        {
            // The shadow is enabled before the base initialization so this holder is built with
            // it, although the constructor disabled it.
            setShadowEnabled(true);
            super.initializeRowViewHolder(holder);
            ListRowPresenter.ViewHolder vh = ((ListRowPresenter.ViewHolder)holder);
            vh.getGridView().setNumRows(2);
            vh.getGridView().setRowHeight(GlobalVar.scaleVal(84));
            vh.getGridView().setHorizontalSpacing(GlobalVar.scaleVal(14));
            vh.getGridView().setVerticalSpacing(GlobalVar.scaleVal(14));
            // Construction installs the hiding header presenter, and each holder initialized
            // afterwards switches the presenter to the styled header.
            setHeaderPresenter(new HomeHeaderPresenter());
        }
    }

    /**
     * Header presenter that binds normally and then hides the title view completely.
     */
    class HomeHideHeaderPresenter extends RowHeaderPresenter
    {
        @Override
        public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item)
        {
            super.onBindViewHolder(viewHolder, item);

            RowHeaderPresenter.ViewHolder vh = (RowHeaderPresenter.ViewHolder)viewHolder;
            RowHeaderView tv = (RowHeaderView) vh.view.findViewById(R.id.row_header);
            tv.setVisibility( View.GONE);
        }
    }

    /**
     * Header presenter that styles the title with a scaled 28 px size, zero padding and a negative
     * bottom margin of 8 scaled units, and hides it when the text is empty.
     */
    class HomeHeaderPresenter extends RowHeaderPresenter
    {
        @Override
        public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item)
        {
            super.onBindViewHolder(viewHolder, item);

            RowHeaderPresenter.ViewHolder vh = (RowHeaderPresenter.ViewHolder)viewHolder;
            RowHeaderView tv = (RowHeaderView)vh.view.findViewById(R.id.row_header);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,GlobalVar.scaleVal(28));
            tv.setPadding(0,0,0,0);

            ((LinearLayout.LayoutParams)vh.view.getLayoutParams()).setMargins(0,0,0, -GlobalVar.scaleVal(8));

            // Fonts from resources need API 26, so older devices load the font from an asset file,
            // and only while an activity is attached.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                tv.setTypeface(getResources().getFont(ag.a24h.R.font.opensans_semibold));
                tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
            }
            else if (getActivity() != null){
                // A missing asset throws a RuntimeException, which is printed, and the default
                // typeface stays.
                try
                {
                    tv.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts2/OpenSans-Semibold.ttf"));
                }
                catch (RuntimeException e)
                {
                    //Java.lang.RuntimeException: Font asset not found fonts2/OpenSans-Semibold.ttf
                    e.printStackTrace();
                }
            }
            // An empty title is hidden so the row takes no header space. A non-empty one is made
            // visible again, since views can be reused.
            if (tv.getText().equals("")) tv.setVisibility(View.GONE);
            else tv.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Removes the padding of the base fragment's root view so rows start at its edges.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mMainView = super.onCreateView(inflater,container,savedInstanceState);
        if (mMainView != null)
            mMainView.setPadding(0,0,0,0);
        return mMainView;
    }


    /**
     * Maps each row class to its presenter. It is created in onActivityCreated and must exist
     * before loadData builds its adapter.
     */
    private ClassPresenterSelector mPresenterSelector;

    /**
     * Начальная настройка: выбрана первая строка.
     */
    private void setupUIElements()
    {
        // Selects the first row. It runs before loadData, so the rows are not yet present at this
        // point.
        setSelectedPosition(0);
    }

}
