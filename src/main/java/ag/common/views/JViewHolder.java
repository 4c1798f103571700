/*
 * Base view holder for ApiViewAdapter. It reports focus gains and clicks on its item view to the
 * adapter through selectData, and keeps the JObject it last drew. When focus enters a different
 * adapter's list, it first lets that adapter restore focus to its remembered item. Subclasses
 * override draw and the focus hook.
 */
package ag.common.views;

import ag.a24h.R;
import ag.common.models.JObject;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class JViewHolder extends RecyclerView.ViewHolder implements View.OnFocusChangeListener, View.OnClickListener {
    /**
     * The item view's tag must already hold this holder, which onBindViewHolder sets, or the cast
     * fails.
     */
    public void selectItem(FocusType type) {
        int activePosition = ((RecyclerView.ViewHolder) itemView.getTag()).getAdapterPosition();
        adapter.selectData(itemView, activePosition, mData, type, this);
        focus(true);
    }

    protected ApiViewAdapter adapter;

    protected JViewHolder(View itemView) {
        super(itemView);
        itemView.setOnFocusChangeListener(this);
        itemView.setOnClickListener(this);
    }

    private static final int LAYOUT_ID = R.layout.jobject_view;

    private JViewHolder(ViewGroup viewGroup, ApiViewAdapter _adapter){
        // A null group yields a holder with no inflated layout.
        this(viewGroup == null ? null : LayoutInflater.from(viewGroup.getContext()).inflate(LAYOUT_ID, viewGroup, false));
        adapter = _adapter;
    }

    protected JViewHolder(View v, ApiViewAdapter _adapter){
        this(v);
        adapter = _adapter;
    }

    private JObject mData;

    public void setData(JObject data) {
        mData = data;
    }
    public JObject data(){ return mData; }
    public void draw(JObject data){
        mData = data;
    }

    @Override
    public void onFocusChange(View view, boolean has) {
        // Holders built without an adapter ignore focus changes.
        if(adapter == null) return;
        focus(has);
        if(has) {
            // When focus arrives from a different adapter, restore moves it to this adapter's
            // remembered item; if restore handled it, this item is not selected.
            if (adapter.bIsButtons && (ApiViewAdapter.activeAdapter == null || ApiViewAdapter.activeAdapter != adapter)) {
                ApiViewAdapter.activeAdapter = adapter;
                if(adapter.restore(true)) return;
            }
            ApiViewAdapter.activeAdapter = adapter;
            selectItem(FocusType.focus);
        }
    }


    @Override
    public void onClick(View view) {
        selectItem(FocusType.click);
    }

    /**
     * Empty hook that subclasses override to restyle the item when its focus state changes.
     */
    public void focus(boolean has){
    }

}
