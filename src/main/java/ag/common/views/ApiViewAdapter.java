/*
 * RecyclerView adapter over a JObject array that creates holders of a given class by reflection
 * and tracks which item is active (selectData), which view is highlighted (focused, focusedItem)
 * and which id should be selected (selectID). Holders report focus and clicks through selectData,
 * which updates this state and notifies the onSelectItem listener. restore and mFocusRunnable keep
 * asking the highlighted view for focus until it accepts. onKey consumes D-pad keys that would
 * move focus past the list's ends.
 */
package ag.common.views;

import ag.common.models.JObject;

import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.InvocationTargetException;

public class ApiViewAdapter <T extends JViewHolder> extends RecyclerView.Adapter<T> implements View.OnKeyListener{
    private final String TAG = ApiViewAdapter.class.getSimpleName();
    private JObject[] mDataSet;
    static final boolean bBlock = false;
    /**
     * Position of the highlighted view, with -1 meaning none. onBindViewHolder only claims a view
     * while this is -1.
     */
    private long focusedItem = -1L;
    private JObject focusedObj = null;
    public boolean bIsButtons = true;
    /**
     * Shared by every adapter: JViewHolder sets it to the adapter whose item last gained focus.
     */
    public static ApiViewAdapter activeAdapter;
    private View active = null;
    private View focused;
    private final Class typeViews;
    /**
     * Id of the item to highlight when its view is bound; selectData keeps it in step with the
     * active item.
     */
    public long selectID;
    private final boolean bFirstSelect;

    public JObject[] getDataSet() {
        return mDataSet;
    }

    /**
     * Focus state is kept, so stored positions may now refer to different items.
     */
    public void setDataSet(JObject[] dataSet) {
        mDataSet = dataSet;
        notifyDataSetChanged();
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        boolean r = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // RIGHT is consumed unless the highlighted item is also the active one.
                r = !isUpdateFocus();
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                r = activePosition == 0;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                r = activePosition == (getItemCount() - 1);
                break;
        }
        return r;
    }

    public void setOnLongClickListener(OnLongClickListener onLongClickListener) {
        this.onLongClickListener = onLongClickListener;
    }

    public static interface OnLongClickListener {
        public boolean onLongClick(JViewHolder holder);
    }

    private OnLongClickListener onLongClickListener;
    private final onSelectItem mSelectItem;

    /**
     * Falls back to the first item when nothing has been focused yet, and returns null for an
     * empty or missing list.
     */
    public JObject getFocusedObj() {
        if(mDataSet == null || mDataSet.length == 0) return null;
        if(focusedObj == null) return mDataSet[0];
        return focusedObj;
    }

    private boolean isUpdateFocus(){
        return focusedItem != -1L && focusedItem == activePosition;
    }

    /**
     * Returns false without change when a highlighted view already sits at the active position;
     * otherwise it re-highlights the active view and reselects it.
     */
    public boolean updateFocus() {
        if(focused != null && focusedItem == activePosition) return false; // do not update
        Log.i("UPDATE", "updateFocus" + typeViews);
        // Without active data, the data at the highlighted position is used instead; an
        // out-of-range position gives null and nothing is selected.
        if(activeData == null) activeData = getObjectByPos((int) focusedItem);
        if(activeData != null) {
            updateFocus(active, activePosition);
            selectData(active, activePosition, activeData, FocusType.focus, lastObject);
        }
        return true;
    }


    protected JObject data() {
        return activeData;
    }

    private JViewHolder lastObject = null;

    /**
     * Moves the selected state from the previously highlighted view to this one.
     */
    private void updateFocus(View view, int position){
        if(focused != null) focused.setSelected(false);
        focused = view;
        if(focused != null) focused.setSelected(true);
        focusedItem = position;
    }

    /**
     * activePosition and selectID are left as they are, so the next bind of the selected item
     * highlights it again.
     */
    public void clear(){
        if(focused != null) focused.setSelected(false);
        focused = null;
        focusedItem = -1;
    }

    private int nRestore = 0;

    /**
     * Returns false only when no view is highlighted. bInit starts a new count, and each retry
     * adds one.
     */
    boolean restore(boolean bInit){
        if(bInit) nRestore = 0;
        else nRestore++;
        if(focused != null) {
            // retry focusing up to 10 times before giving up and selecting anyway
            if(focused.requestFocus() || nRestore >= 10){
                mSelectItem.select(focused, focusedObj, FocusType.focus);
                if(lastObject != null) lastObject.selectItem(FocusType.focus);
            }else {
                Log.i(TAG, "restore:postDelayed");
                mHideHandler.postDelayed(mFocusRunnable, 500L);
            }
            return true;
        }
        return false;
    }

    private final Handler mHideHandler = new Handler();
    /**
     * When restore finds no highlighted view, it polls every 100 ms until a bind sets one.
     */
    private final Runnable mFocusRunnable = new Runnable() {
        @Override
        public void run() {
            if( !restore(false) ) {
                mHideHandler.postDelayed(mFocusRunnable, 100L);
            }
        }
    };

    /**
     * If no item has the given id, activePosition stays -1 and activeData stays null.
     */
    public ApiViewAdapter(JObject[] dataSet, onSelectItem onSelectItem, Class type, long id, boolean bFirstSelect) {
        this.bFirstSelect = bFirstSelect;
        mDataSet = dataSet;
        mSelectItem = onSelectItem;
        typeViews = type;
        selectID = id;
        // Stable ids come from JObject.getId, so each item needs its own id.
        setHasStableIds(true);
        if(mDataSet != null) {
            int cc = -1;
            for (JObject item : mDataSet) {
                cc++;
                if (id == item.getId()) {
                    activePosition = cc;
                    activeData = item;
                    break;
                }
            }
        }

        Log.i("GUIDE", "pos?: " + activePosition);
    }

    /**
     * Records the active view, position and data, and notifies the listener.
     */
    void selectData(View view, int position, JObject data, FocusType type, JViewHolder obj)
    {
        lastObject = obj;
        active = view;
        activePosition = position;
        activeData = data;
        selectID = activeData.getId();
        // Without a listener, focusedObj and the highlight are not updated.
        if(mSelectItem == null) return;
        focusedObj = activeData;

        // Clicks and other non-focus events move the highlight before the listener runs; plain
        // focus only does so below, when nothing is highlighted.
        if (type != FocusType.focus) updateFocus(active, activePosition);

        mSelectItem.select(view, data, type);
        if(focused == null)  updateFocus(active, activePosition);
    }

    @Override
    public void onBindViewHolder(final T viewHolder, int position) {
        JObject item = mDataSet[position];
        viewHolder.draw(item);
        // The tag lets JViewHolder.selectItem find this holder and its adapter position.
        viewHolder.itemView.setTag(viewHolder);
        viewHolder.itemView.setOnLongClickListener(view -> {
            if (onLongClickListener != null) return onLongClickListener.onLongClick(viewHolder);
            return false;
        });
        // Only the first bound view whose item matches selectID claims the highlight, until clear
        // resets focusedItem.
        if(focusedItem == -1L && selectID == item.getId()){
            focusedItem = position;
            focusedObj = item;
            focused = viewHolder.itemView;
            if(bFirstSelect) restore(true); //first set focus from view
        }
    }

    @NonNull
    @Override
    public T onCreateViewHolder(ViewGroup parent, int viewType) {
        // typeViews needs a public (ViewGroup, ApiViewAdapter) constructor; on any failure this
        // returns null.
        T viewHolder = null;
        try {
            viewHolder = (T) typeViews.getConstructor(ViewGroup.class, ApiViewAdapter.class).newInstance(parent, this);
        } catch (NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
            e.printStackTrace();
        }
        return viewHolder;
    }

    @Override
    public int getItemCount() {
        return mDataSet == null ? 0 : mDataSet.length;
    }



    /**
     * Returns the stable ID of the item at the given position, or -1 if there is none.
     *
     * @param i Adapter position to query
     * @return the stable ID of the item at position
     */
    @Override
    public long getItemId(int i) {
        if(mDataSet == null) return -1L;
        if (i == RecyclerView.NO_POSITION) {
            return RecyclerView.NO_ID;
        }
        // Positions past the end give -1 instead of throwing.
        return i < mDataSet.length ? mDataSet[i].getId() : -1;
    }

    @Nullable
    private JObject getObjectByPos(int i)
    {
        if(i < 0) return null;
        if(i >= getItemCount()) return null;
        return mDataSet[i];
    }

    /**
     * Returns the index of the first item with this id, or -1 when none has it or there is no
     * data.
     */
    public long getPositionId(long id){
        if(mDataSet == null) return -1L;
        int cc = -1;
        for(JObject item: mDataSet) {
            cc++;
            if (id == item.getId()) {
                return cc;
            }
        }
        return -1;
    }

    public static interface onSelectItem {
        public void select(View view, JObject api, FocusType type);
    }

    private int activePosition = -1;
    private JObject activeData = null;


}
