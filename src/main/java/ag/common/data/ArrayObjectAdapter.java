/*
 * Leanback ObjectAdapter over an append-only list; add is the only way in, and it reports each
 * item as a one-item insertion.
 */
package ag.common.data;

import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.PresenterSelector;

import java.util.ArrayList;

/**
 * Leanback adapter over a growing list of rows.
 */
public class ArrayObjectAdapter extends ObjectAdapter {

    private final ArrayList<Object> mItems = new ArrayList<>();

    public ArrayObjectAdapter(PresenterSelector presenterSelector) {
        super(presenterSelector);
    }

    @Override
    public int size() {
        return mItems.size();
    }

    @Override
    public Object get(int position) {
        return mItems.get(position);
    }

    public void add(Object item) {
        mItems.add(item);
        // The index is taken after the add, so the third item is reported at position 2.
        notifyItemRangeInserted(mItems.size() - 1, 1);
    }
}
