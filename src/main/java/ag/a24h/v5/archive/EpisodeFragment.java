/*
 * Shows a video's seasons as stacked horizontal rows of episode cards, one row per season, built
 * from the Video in the host activity's "video" intent extra. Clicking a card raises a "playVideo"
 * action with the episode id. onEvent handles "playVideo" by calling playVideo, and stores
 * "vodProgress" values for select. playVideo either switches episodes through the global action
 * bus when hosted in VodActivity, or launches VodActivity for a result. Any returning activity
 * triggers reload, which fetches the video again and rebinds each row's episodes in place.
 */
package ag.a24h.v5.archive;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.Video;
import ag.a24h.api.models.system.AgeTime;
import ag.a24h.api.models.system.Destination;
import ag.a24h.api.models.system.History;
import ag.a24h.common.AtvFragment;
import ag.a24h.home.CardPresenterSelector;
import ag.a24h.v4.vod.VodActivity;
import ag.common.data.ArrayObjectAdapter;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowHeaderPresenter;
import androidx.leanback.widget.RowHeaderView;
import androidx.leanback.widget.RowPresenter;


public class EpisodeFragment extends AtvFragment {

    /**
     * Source of the rows. It is set from the intent in onActivityCreated and replaced on each
     * reload, so select and playVideo read the latest copy.
     */
    private Video nCurrentVideo;
    /**
     * Last value from a "vodProgress" event. Zero means there is nothing to write into an
     * episode's history.
     */
    private long currentProgress = 0;

//выделение серии и обновление прогресса просмотра
    public void select(final Video.Episode episode) {
        // Runs against the season row's view holder after setSelectedPosition moves to that row,
        // so the row's grid exists when the episode is selected.
        Presenter.ViewHolderTask r = new Presenter.ViewHolderTask() {
            @Override
            public void run(Presenter.ViewHolder holder) {
                super.run(holder);
                final ListRowPresenter.ViewHolder row_holder = (ListRowPresenter.ViewHolder) holder;
                // episode.season is 1-based and rows are 0-based, so season 2 maps to row index 1.
                // The same offset is used when selecting the row below.
                final Video.Episode[] episodes = nCurrentVideo.seasons()[episode.season - 1].episodes();
                int postion = 0;
                // Matches by id. postion counts the cards passed, so on a match it equals that
                // card's adapter position.
                for (final Video.Episode episode_ : episodes) {
                    if (episode_.getId() == episode.getId()) {
                        row_holder.getGridView().setSelectedPosition(postion);
                        if (currentProgress > 0) {
                            if (episode_.history == null) episode_.history = new History();
                            // History is created on demand. For example, currentProgress 95500
                            // stores 95 seconds, and notifyItemChanged rebinds only that card.
                            episode_.history.seconds = Math.round(currentProgress/1000);
                            row_holder.getGridView().getAdapter().notifyItemChanged(postion);
                        }
                        break;
                    }
                    postion++;
                }
            }
        };

        // Selects the season row without smooth scrolling, then runs the task on its holder.
        setSelectedPosition(episode.season - 1, false, r);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refreshes after any returned activity so that updated watch history shows on the cards.
        reload();
    }

    @Override
    protected void onEvent(String key, long select_row, Intent data) {
        super.onEvent(key, select_row, data);
        switch (key) {
            case "vodProgress":
                // For this event the long argument carries the playback progress, not a row.
                currentProgress =  select_row;
                break;
            case "playVideo":
                playVideo(select_row);
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onActivityCreated(savedInstanceState);
        init();

        ClassPresenterSelector presenterSelector = new ClassPresenterSelector();
        presenterSelector.addClassPresenter(ListRow.class, new CommonListRowPresenter());
        ArrayObjectAdapter mRowsAdapter = new ArrayObjectAdapter(presenterSelector);

        // The adapter is attached before the intent checks, so the fragment has an empty adapter
        // even when there is no activity or intent.
        setAdapter(mRowsAdapter);
        if (getActivity() == null || getActivity().getIntent() == null) return;

        final Intent intent = getActivity().getIntent();
        nCurrentVideo = (Video) intent.getSerializableExtra("video");
        if (nCurrentVideo != null) {
            /**
             * Проходим по элементам раздела
             */
            final Video.Season[] seasons = nCurrentVideo.seasons();


            CardPresenterSelector cardPresenterSelector =new CardPresenterSelector();

            // k is both the header id and the row index, so it matches the season index used by
            // reload and select.
            int k = 0;
            for (Video.Season season : seasons) {
                DataObjectAdapter serialsRowData = new DataObjectAdapter(cardPresenterSelector);
                // For example, a season with id 1 gets "1 " followed by the localized season word.
                String title = season.getId() + " " + WinTools.getString(R.string.season);
                HeaderItem headerItem = new HeaderItem(k, title);
                serialsRowData.setDataIndex(season.episodes());
                ListRow row = new ListRow(headerItem, serialsRowData);
                mRowsAdapter.add(row);

                k++;
            }

//выбор видео
            setOnItemViewClickedListener((Presenter.ViewHolder ItemViewHolder, Object item, RowPresenter.ViewHolder RowViewHolder, Row row) -> action("playVideo", ((DataObjectAdapter.DataView) item).object.getId()));
            // Reports the focused row's header id, which equals its season index, as "select_row".
            setOnItemViewSelectedListener((Presenter.ViewHolder ItemViewHolder, Object item, RowPresenter.ViewHolder RowViewHolder, Row row) -> action("select_row", row.getId()));
        }
    }

    /**
     * перезагружаем данные видео
     */
    private void reload() {
        // Rebinds existing rows instead of rebuilding them, which keeps headers and presenters.
        // Row k receives seasons[k].
        Video.one(nCurrentVideo.id, new Video.LoaderOne() {
            @Override
            public void onLoad(Video video) {
                nCurrentVideo = video;
                final Video.Season[] seasons = nCurrentVideo.seasons();
                for (int k = 0; k < getAdapter().size(); k++) {
                    DataObjectAdapter serialsRowData = (DataObjectAdapter)((ListRow)getAdapter().get(k)).getAdapter();
                    serialsRowData.setDataIndex(seasons[k].episodes());
                }
            }

            @Override
            public void onError(int code, Message error) {
                GlobalVar.GlobalVars().error(error,2L);
            }
        });
    }
    /**
     * запускаем просмотр видео серии
     */
    private void playVideo(long vod_id) {
        // Inside the player activity, playback switches to the episode through global actions
        // instead of starting another activity.
        if (getActivity() instanceof VodActivity) {
            Metrics.event("play_episode", vod_id);
            GlobalVar.GlobalVars().action("vodVideo", vod_id, this.nCurrentVideo);
            GlobalVar.GlobalVars().action("hide_mode_video", 0L);
        } else {
            //проверка видимости продукта
            if (Video.notExist(nCurrentVideo.source.id)) {
                // When the source is unavailable, a Destination records this fragment and the
                // pending "playVideo" action with the episode id before the access message is
                // shown.
                Destination.baseFragment = this;
                WinTools.getActivity().setDestination(new Destination(nCurrentVideo.id, "playVideo", vod_id));
                nCurrentVideo.accessMessage();
            } else {
                //проверка ограничений по времени на возраст
                if (nCurrentVideo == null || nCurrentVideo.age >= 18 && AgeTime.notAccess()) return;
                Intent intent = new Intent(getActivity(), VodActivity.class);
                intent.putExtra("video", nCurrentVideo);
                intent.putExtra("episode_id", vod_id);
                // Request code 1. The result returns through onActivityResult, which reloads the
                // rows.
                startActivityForResult(intent, 1);
            }
        }
    }


    /**
     * Нстройка списков сезонов
     */
    class CommonListRowPresenter extends ListRowPresenter {
        CommonListRowPresenter() {
            // Zoom factor 0 disables focus zoom, and false disables the focus dimmer.
            super(0, false);
        }

        @Override
        protected void initializeRowViewHolder(RowPresenter.ViewHolder holder) {
            super.initializeRowViewHolder(holder);
            ListRowPresenter.ViewHolder vh = (ListRowPresenter.ViewHolder) holder;
            // All sizes go through GlobalVar.scaleVal, so the layout follows the device scale.
            vh.getGridView().setPadding(GlobalVar.scaleVal(140), 0, 0, 0);
            vh.getGridView().setWindowAlignmentOffsetPercent(GlobalVar.scaleVal(30));
            vh.getGridView().setHorizontalSpacing(GlobalVar.scaleVal(14));
            vh.getGridView().setVerticalSpacing(0);
            setHeaderPresenter(new HomeHeaderPresenter());
            setShadowEnabled(false);
        }
    }

    /**
     * настройка шрифта каталога в списке сериалов
     */
    class HomeHeaderPresenter extends RowHeaderPresenter {
        @Override
        public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
            super.onBindViewHolder(viewHolder, item);
            RowHeaderPresenter.ViewHolder holder = (RowHeaderPresenter.ViewHolder) viewHolder;
            RowHeaderView rowView = (RowHeaderView) holder.view.findViewById(androidx.leanback.R.id.row_header);
            rowView.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalVar.scaleVal(22));
            rowView.setPadding(GlobalVar.scaleVal(30), 0, 0, 0);
            // Fixes the header height at 30 scaled units, in addition to the text size and left
            // padding.
            holder.view.getLayoutParams().height = GlobalVar.scaleVal(30);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Font resources are loaded only on Android O and later, so older versions keep
                // the default typeface.
                Typeface myfont = getResources().getFont(R.font.opensans_regular);
                rowView.setTypeface(myfont);
            }

            // Headers with empty text are hidden so they take no space.
            if (rowView.getText().equals("")) {
                rowView.setVisibility(View.GONE);
            } else {
                rowView.setVisibility(View.VISIBLE);
            }
        }
    }
}
