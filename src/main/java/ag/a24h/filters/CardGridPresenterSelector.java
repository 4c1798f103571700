/*
 * Chooses the leanback presenter for a grid item by the simple class name of the item, or of the
 * object wrapped in a DataObjectAdapter.DataView, and caches one presenter per name in a static
 * map shared by every selector.
 */
package ag.a24h.filters;

import ag.a24h.filters.presenters.ProgramGridPresenter;
import ag.a24h.filters.presenters.VideoGridPresenter;
import ag.common.data.DataObjectAdapter;

import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;

import java.util.HashMap;

class CardGridPresenterSelector extends PresenterSelector {

    private static final String TAG = "CardPresenterSelector";


    private static final HashMap<String, Presenter> presenters = new HashMap<>();

    public CardGridPresenterSelector() {

    }

    @Override
    public Presenter getPresenter(Object item) {
        if (item == null)
            return null;

        String className = item.getClass().getSimpleName();

        if (className.equals("DataView"))
            className = ((DataObjectAdapter.DataView)item).object.getClass().getSimpleName();

        Presenter presenter = presenters.get( className );
        if (presenter != null )
            return presenter;

        // Names other than Program and Video leave presenter null, and that null is cached too.
        switch (className) {
            case "Program": {
                presenter = new ProgramGridPresenter();
                break;
            }
            case "Video": {
                presenter = new VideoGridPresenter();
                break;
            }
        }
        presenters.put(className, presenter);
        return presenter;
    }
}
