/*
 * Shows History entries as focusable rows in a RecyclerView, each labelled either to play from the
 * beginning or to continue from a saved position. Row ids come from History ids, so RecyclerView
 * can track rows by entry. Clicking a row posts a "play_history" action with the entry's id and
 * the entry itself, and focus changes recolour the row's text.
 */
package ag.a24h.dialog.adapter;

import ag.a24h.R;
import ag.a24h.api.models.system.History;
import ag.a24h.tools.DataMain;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class ContinueAdapter extends RecyclerView.Adapter<ContinueAdapter.ItemHolder> {
    private final History[] mDataSet;

    /**
     * Stable ids are switched on here, before the adapter can be attached, so getItemId below is
     * used to identify rows.
     */
    public ContinueAdapter(History[] data) {
        this.mDataSet = data;
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int id) {
        // When the array is null or the position is past its end, this falls back to the base
        // adapter's id (RecyclerView.NO_ID).
        return (mDataSet != null && id < mDataSet.length) ? mDataSet[id].getId() : super.getItemId(id);
    }

    @Override
    public int getItemCount() {
        return mDataSet == null ? 0 : mDataSet.length;
    }

    @NonNull
    @Override
    public ContinueAdapter.ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_history, parent, false);
        return new ItemHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
        holder.data = mDataSet[position];
        TextView mName = holder.itemView.findViewById(R.id.continueName);
        // An entry whose id is 0 shows the play-from-beginning string; any other id shows the
        // continue string, a space and its seconds formatted by DataMain.getHumanMin.
        String name = (holder.data.getId() == 0) ? WinTools.getActivity().getString(R.string.play_from_beginning) :
                WinTools.getString(R.string.play_continue_sec) + " " + DataMain.getHumanMin(holder.data.seconds);
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
        // The id-0 row gets no bottom margin, while every other row gets GlobalVar.scaleVal(10)
        // below it.
        params.bottomMargin = holder.data.getId()==0?0:GlobalVar.scaleVal(10);
        holder.itemView.setLayoutParams(params);
        mName.setText(name);
        // Each bind sets this listener again, replacing the one set in the ItemHolder constructor;
        // both call focus.
        holder.itemView.setOnFocusChangeListener((v, hasFocus) -> holder.focus(hasFocus));
    }

    public class ItemHolder extends RecyclerView.ViewHolder {
        /**
         * Set on every bind; the click listener reads it, so a row must be bound before it is
         * clicked.
         */
        History data;

        ItemHolder(View v) {
            super(v);
            v.setOnFocusChangeListener((view, hasFocus) -> focus(hasFocus));
            v.setOnClickListener(view -> GlobalVar.GlobalVars().action("play_history", data.getId(), data));
        }

        void focus(boolean hasFocus) {
            if (hasFocus) {
                ((TextView) itemView.findViewById(R.id.continueName)).setTextColor(Color.parseColor("#212121"));
            } else {
                ((TextView) itemView.findViewById(R.id.continueName)).setTextColor(Color.parseColor("#ffffff"));
            }
        }
    }
}
