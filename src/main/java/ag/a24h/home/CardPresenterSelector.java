/*
 * Chooses a leanback Presenter for each item from its class's simple name, unwrapping DataView
 * items to the object they hold. Each name's presenter is built once and kept in a static map, so
 * all selector instances share and reuse the same presenters. A null item yields null, and so does
 * any name not listed in the switch.
 */
package ag.a24h.home;

import ag.a24h.home.presenter.ChannelPresenter;
import ag.a24h.home.presenter.EpisodePresenter;
import ag.a24h.home.presenter.FilterPresenter;
import ag.a24h.home.presenter.ProgramPresenter;
import ag.a24h.home.presenter.PromoWidesPresenter;
import ag.a24h.home.presenter.PromoWidesStandartPresenter;
import ag.a24h.home.presenter.SchedulePresenter;
import ag.a24h.home.presenter.SearchResultPresenter;
import ag.a24h.home.presenter.VideoPresenter;
import ag.a24h.widgets.presenter.EpgCategoriesPresenter;
import ag.common.data.DataObjectAdapter;

import android.util.Log;

import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;

import java.util.HashMap;

////////////////////////////////////////////////////////////////////////////////////////////////////
public class CardPresenterSelector extends PresenterSelector {


    private final static String TAG = "CardPresenterSelector";
    /**
     * Static, so it lives for the process and is shared by every selector. Classes with the same
     * simple name in different packages get the same presenter.
     */
    private final static HashMap<String, Presenter> presenters = new HashMap<>();

    @Override
    public Presenter getPresenter(Object item) {

        if (item == null) {
            Log.i(TAG, "getPresenter:null");
            return null;
        }
        String type = item.getClass().getSimpleName();
        // For a DataView, the wrapped object's class name picks the presenter and is the key it
        // is looked up and stored under.
        if(type.equals("DataView"))
            type = ((DataObjectAdapter.DataView)item).object.getClass().getSimpleName();
        Presenter presenter = presenters.get(type);
        if(presenter != null)
            return presenter;

        // Names must match exactly, including the lower-case "promoWides" and "promoStandart".
        switch ( type ){
            case "Channel":
                presenter = new ChannelPresenter();
                break;

            case "Categorie":
                presenter = new EpgCategoriesPresenter();
                break;

            case "Episode":
                presenter = new EpisodePresenter();
                break;
            case "Schedule":
                presenter = new SchedulePresenter();
                break;

            case "Program":
                presenter = new ProgramPresenter();
                break;

            case "Video":
                presenter = new VideoPresenter();
                break;

            case "SearchResult":
                presenter = new SearchResultPresenter();
                break;

            case "Filter":
                presenter = new FilterPresenter();
                break;

            case "promoWides":
                presenter = new PromoWidesPresenter();
                break;

            case "promoStandart":
                presenter = new PromoWidesStandartPresenter();
                break;

        }
        // An unknown name is stored with a null value. Since get then returns null, the switch
        // runs again on each later call for that name.
        presenters.put(type, presenter);

        return presenter;
    }
}
