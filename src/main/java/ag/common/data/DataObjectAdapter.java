/*
 * Feeds a Leanback list from a plain array of DataObject items held in mItems, and reports every
 * replacement or append to observers through notifyChanged. setDataIndex wraps each item in a
 * DataView that carries its index and a row number before storing the array, so get then returns
 * those DataView wrappers. Stable ids come from each object's getId, and getPosition turns an id
 * back into an index by scanning the array.
 */
package ag.common.data;

import ag.common.tools.WinTools;

import android.util.Log;

import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.PresenterSelector;

public class DataObjectAdapter extends ObjectAdapter {

    private final String TAG = DataObjectAdapter.class.getSimpleName();

    private DataObject mItems[];

    private final DataSource.dataClient dataClient = null;

    public DataObjectAdapter(PresenterSelector presenterSelector) {
        super(presenterSelector);
        // Stable ids mean observers match items across notifications by getId, so an object's id
        // must not change while it is shown.
        setHasStableIds(true);
    }

    @Override
    public long getId(int position) {
        Object obj = get(position);

        if (obj != null && obj instanceof DataObject) {
            // Anything that is null or not a DataObject gets -1, including positions past the end,
            // where get returns null.
            return ((DataObject) obj).getId();
        }
        return -1;
    }

    public int getPosition(long id) {
        if (mItems != null) {
            int position = 0;
            // Returns the first index whose id matches, so with duplicate ids the later items are
            // never found; an unset array or no match gives -1.
            for (DataObject obj : mItems) {
                if (obj.getId() == id) return position;
                position += 1;
            }
        }
        return -1;
    }

    @Override
    public int size() {
        return mItems == null ? 0 : mItems.length;
    }

    @Override
    public Object get(int position) {
        return (mItems == null || position >= mItems.length) ? null : mItems[position];
    }

    public void setDataIndex(DataObject[] items) {
        setDataIndex(0, items);
    }

    public void setDataIndex(int row, DataObject[] items) {
        if (items == null) return;

        // Example: items a, b, c with row 2 become DataView(0,2,a), DataView(1,2,b),
        // DataView(2,2,c); a null array leaves the adapter unchanged.
        DataView[] view = new DataView[items.length];

        int position = 0;
        for (DataObject i : items) {
            view[position] = new DataView(position, row, i);
            position += 1;
        }

        setData(view);
    }

    public void setData(DataObject[] items) {
        mItems = items;
        try {
            // Key events are blocked only while observers react to the change, and the finally
            // releases the block even when notifyChanged throws the caught IllegalStateException.
            WinTools.blockKeyEvents(true);
            notifyChanged();
        } catch (IllegalStateException e)  {
            e.printStackTrace();
        } finally {
            WinTools.blockKeyEvents(false);
        }
    }

    public void add(DataObject item) {
        // Copies into a new array one longer and puts the item last; unlike setData, no key
        // blocking surrounds the notification.
        DataObject[] newItems = new DataObject[size() + 1];
        if (mItems != null && size() > 0) {
            System.arraycopy(mItems, 0, newItems, 0, size());
        }
        newItems[size()] = item;
        mItems = newItems;

        notifyChanged();
    }


    public DataObject[] getData() {
        return mItems;
    }

    /**
     * An inner class, so each wrapper also holds a reference to the adapter that built it.
     */
    public class DataView extends DataObject {

        public final int position;
        public final DataObject object;
        public final int row;

        DataView(int position, int row, DataObject obj) {
            this.position = position;
            this.object = obj;
            this.row = row;
        }
    }

    public void update() {
        Log.i(TAG, "update:" + getClass().getName());
    }
}
