/*
 * A sliding category column for the guide. It fills a VerticalGrid with the catalogs from DataMain
 * and slides its parent view between two states. Open: translation 0, width scaled from 460.
 * Tucked left: translation scaled from -460, width scaled from 520, showing only the chosen
 * category's title. Focusing a row broadcasts "categorie_focus"; while focus is true, this
 * fragment's handler for that event waits 500 ms and then sends "show_channels" for the category.
 * On "show_epg" it either opens the list when no channel is known, or collapses at once onto the
 * current channel's category.
 */
package ag.a24h.epg.atv;

import ag.a24h.R;
import ag.a24h.api.models.Categorie;
import ag.a24h.api.models.Channel;
import ag.a24h.common.Base24hFragment;
import ag.a24h.tools.DataMain;
import ag.a24h.widgets.VerticalGrid;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.animation.Animator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

public class AtvEpgCategoriesFragment extends Base24hFragment  {
    /**
     * Grid child fragment found in setup; stays null if the layout lacks it.
     */
    private VerticalGrid verticalGridSupportFragment;

    private View mClose;
    private View mList;
    private TextView mSelectCategory;
    /**
     * Catalog array given to the adapter; grid row indexes point into it.
     */
    private Categorie[] data;
    /**
     * Category whose title is shown; read by the right key to send "epg_select_category".
     */
    private Categorie current;
    /**
     * Pending delayed channel load, kept so a newer focus or show_epg can cancel it.
     */
    private Runnable runShowChannels;
    /**
     * Slide animation length in milliseconds.
     */
    private final static int timeHide=300;

    /**
     * Index of the focused row, or -1 when the item is not among DataMain's catalogs.
     */
    private int position=0;
    /**
     * Gates channel loading on "categorie_focus"; show_epg clears it when it finds a channel, and
     * "show_category" sets it again.
     */
    private boolean focus=true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        mMainView = inflater.inflate(R.layout.fragment_atv_epg_categories, container, false);
        init();
        mList = mMainView.findViewById(R.id.mList);
        mClose = mMainView.findViewById(R.id.closeState);
        mClose.setVisibility(View.VISIBLE);
        mSelectCategory = mMainView.findViewById(R.id.selectCategory);

        setup();

        return mMainView;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // true means the key is consumed. On key-down, up and down are consumed only at the first
        // and last row, so focus stays in the list; right and left are always consumed. With 5
        // catalogs and position 4, down is swallowed; at position 2 it reaches the grid. Down is
        // also swallowed while data is null.
        boolean ret = true;


        if (event.getAction() == KeyEvent.ACTION_DOWN ) {
            switch ( event.getKeyCode() ){
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if( data == null || position == data.length-1 )
                        break;
                    ret = false;
                    break;

                case KeyEvent.KEYCODE_DPAD_UP:
                    if( position == 0 )
                        break;
                    ret = false;
                    break;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if( current != null )
                        action("epg_select_category", current.getId());
                    break;

                case KeyEvent.KEYCODE_DPAD_LEFT:

                    break;

                default:
                    ret = false;
            }
        } else {
            ret = false;
        }

        // Unconsumed keys fall through to the base class.
        return ret || super.dispatchKeyEvent( event );
    }

    private  void setup(){
        verticalGridSupportFragment = (VerticalGrid) getChildFragmentManager().findFragmentById(R.id.categoriesGridList);
        // Without the grid fragment, no adapter data or listeners are set.
        if (verticalGridSupportFragment==null)
            return;

        data = DataMain.instance().getCatalogs();
        DataObjectAdapter adapter = (DataObjectAdapter) verticalGridSupportFragment.getAdapter();
        adapter.setData( data );


        verticalGridSupportFragment.setOnItemViewSelectedListener((Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) -> {
            // The row index and category are broadcast as "categorie_focus", which this fragment's
            // onEvent also handles.
            position = getPosition( item  );
            GlobalVar.GlobalVars().action("categorie_focus", position, (Categorie) item);
        });



        verticalGridSupportFragment.setOnItemViewClickedListener((Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) -> {
            // Clicks broadcast the index and category under "categories_focus".
            GlobalVar.GlobalVars().action( "categories_focus", getPosition( item  ), (Categorie)item);

        });
    }


    @Override
    protected void onEvent(String action, long value, @Nullable Intent param) {
        super.onEvent(action, value, param);
        switch (action){
            case "show_category":
                // Opening the list turns channel loading on focus back on.
                focus = true;
                show_category( value );
                break;
            case "show_epg":
                show_epg();
                break;

            case "categorie_focus":
                if (focus)
                    categorie_focus( (int) value);
                break;

            case "hide_category":
                hideCatalog( value );
                break;

            case "show_category_text":
                showCategoryTitle( value );
                break;

        }
    }

    private void categorie_focus(int position) {
        // Ignores -1 and indexes past the array, for example position 7 with 5 catalogs.
        if (position==-1) return;
        if (position > data.length-1) return;
        categorie_focus_channel( data[position].getId() );
    }

    private final Handler showChannels = new Handler();

    private void categorie_focus_channel( final long category_id){
        // Each call cancels the pending load and schedules a new one 500 ms later, so scrolling
        // quickly loads only the row the user stops on.
        if ( runShowChannels!=null ) {
            showChannels.removeCallbacks(runShowChannels);
        }
        showChannels.postDelayed(runShowChannels = () -> {
            Metrics.event("select_category", category_id);
            showChannels( category_id );
            mList.setVisibility(View.VISIBLE);
        }, 500);
    }


    /**
     * Matches by reference, so item must be the very object DataMain returned; -1 otherwise or
     * when catalogs are null.
     */
    private int getPosition( Object category ){
        Categorie[] categories = DataMain.instance().getCatalogs();
        if (categories!=null) {
            int index = 0;
            for (Categorie c : categories) {
                if (c == category ) {
                    return index;
                }
                index++;
            }
        }
        return -1;
    }


    /**
     * Same search by id; -1 when no catalog has that id.
     */
    private int getPosition( long category_id ){
        Categorie[] categories = DataMain.instance().getCatalogs();
        if (categories!=null) {
            int index = 0;
            for (Categorie c : categories) {
                if (c.id == category_id ) {
                    return index;
                }
                index++;
            }
        }
        return -1;
    }

    /**
     * Makes show_epg open the list at category 0 only on its first call without a channel.
     */
    private boolean bFirst=true;
    private void show_category(final long data) {
        // Expands the column: the list is shown, width set, the grid focused and moved to the
        // category whose id is data, then the parent slides back to x=0. A NullPointerException
        // from the grid is logged and ignored.
        mList.setVisibility(View.VISIBLE);
        final ViewGroup.LayoutParams params = mMainView.getLayoutParams();
        params.width = GlobalVar.scaleVal(460);
        verticalGridSupportFragment.getVerticalGridView().requestFocus();
        try {
            verticalGridSupportFragment.getVerticalGridView().setSelectedPosition(getPosition(data));
        }catch (NullPointerException e){
            e.printStackTrace();
        }

        ((View)mMainView.getParent()).animate()
                .translationX(GlobalVar.scaleVal(0))
                .setDuration(timeHide)
                .setListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The selection is applied again once the slide ends.
                        verticalGridSupportFragment.setSelectedPosition(getPosition(data));
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
   }

    /**
     * Collapses without animation, so show_epg can open the column already tucked left.
     */
    private void hideCatalogQuick(long data){
        mClose.setVisibility(View.VISIBLE);

        final ViewGroup.LayoutParams params = mMainView.getLayoutParams();
        params.width = GlobalVar.scaleVal(520);

        showCategoryTitle(data);

        ((View)mMainView.getParent()).setTranslationX(GlobalVar.scaleVal(-460));
        mList.setVisibility(View.INVISIBLE);

    }

    private void showCategoryTitle(long data ){
        // current takes whatever DataMain returns for the id, null included; when it is null the
        // title keeps its previous text.
        current = DataMain.instance().getCategorie(data);
        if (current !=null ){
            mSelectCategory.setText( current.name);
        }
    }

    private void show_epg() {
        // The channel comes from Channel.current, or else from the activity's "channel_id" extra,
        // where 0 means none.
        Channel ch = Channel.current;
        if( ch == null && getActivity().getIntent()!=null ){
            long ch_id = getActivity().getIntent().getIntExtra("channel_id", 0);
            if (ch_id!=0)
                ch = DataMain.instance().get( ch_id );
        }

        if (ch==null ) {
            focus = true;
            if (bFirst)
                show_category( 0 );
            bFirst = false;
            mList.setVisibility(View.VISIBLE);
        }else{
            // With a channel, loading on focus is turned off. current is kept if it holds the
            // channel and is otherwise searched by channel id. Then the column collapses and
            // "show_channels_focus" is sent with the category id.
            focus = false;
            if ( current==null || !current.existChannel(ch.id) )
                current = Categorie.Search((int)ch.getId());

            if ( current!=null ) {
                hideCatalogQuick(current.id);
                Log.i( TAG, "show_channels_focus:" + current.name);
                action("show_channels_focus", current.getId());
            }
        }
        if (current != null) {
            showCategoryTitle(current.getId());
        }
        // Cancels a load scheduled by earlier focus, so it cannot send "show_channels" after this.
        if ( runShowChannels!=null ) {
            showChannels.removeCallbacks(runShowChannels);
        }
    }


    // скрыть каталоги
    private void hideCatalog(long value) {
        // Collapses with animation to the same end state as hideCatalogQuick, the parent sliding
        // to the scaled -460 over timeHide ms.
        mClose.setVisibility(View.VISIBLE);
        mList.setVisibility(View.INVISIBLE);
        final ViewGroup.LayoutParams params = mMainView.getLayoutParams();
        params.width = GlobalVar.scaleVal(520);

        showCategoryTitle(value);

        // скрываем фрагмент в лево

        ((View)mMainView.getParent()).animate()
                .translationX(GlobalVar.scaleVal(-460))
                .setDuration(timeHide)
                .setListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                })
        .start();
    }

    // Подгружаем список каналов по категории
    private void  showChannels( long id ){
        // The request uses current, which showCategoryTitle has just set from id.
        showCategoryTitle(id);
        action( "show_channels", current.getId() );
    }
}
