/*
 * Lists audio tracks as focusable rows, reusing the history row layout, and posts a
 * "play_language" action with the track's id and object when a row is clicked. Track ids double as
 * stable row ids, and getItem and getPosition search the same array by id. set replaces the whole
 * array and redraws every row. Focus changes recolour the row text as in the history list.
 */
package ag.a24h.dialog.adapter;

import ag.a24h.R;
import ag.a24h.api.models.system.Track;
import ag.common.tools.GlobalVar;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.ItemHolder> {
    private Track[] mDataSet;

    /**
     * Starts with an empty array, so getItemCount returns 0 and both lookups find nothing.
     */
    private LanguageAdapter() {
        this.mDataSet = new Track[]{};
        setHasStableIds(true);
    }

    private LanguageAdapter(Track[] data) {
        this.mDataSet= data;
        setHasStableIds(true);
    }

    public LanguageAdapter(ArrayList<Track> items) {
        // toArray fills a new array, so later changes to the list do not reach the adapter.
        this.mDataSet = items.toArray(new Track[items.size()]);
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int id) {
        // Falls back to RecyclerView.NO_ID from the base adapter when the array is null or the
        // position is past its end.
        return (mDataSet != null && id < mDataSet.length) ? mDataSet[id].getId() : super.getItemId(id);
    }

    /**
     * Linear scan that returns the first track with the given id; with duplicate ids the earlier
     * track wins, and no match returns null.
     */
    public Track getItem(long id) {
        for (Track track : mDataSet) {
            if (track.getId() == id)
                return track;
        }
        return null;
    }

    /**
     * Returns the index of the first track with the id, or -1 when none matches; for ids [5, 7,
     * 9], getPosition(9) returns 2.
     */
    public int getPosition(long id) {
        int position = 0;
        for (Track track : mDataSet) {
            if (track.getId() == id)
                return position;
            position++;
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        return mDataSet == null ? 0 : mDataSet.length;
    }

    /**
     * notifyDataSetChanged redraws every row because the old and new arrays are not compared; a
     * null array makes getItemCount report 0.
     */
    public void set(Track[] data) {
        this.mDataSet = data;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public LanguageAdapter.ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates the same holder_history layout as ContinueAdapter, so the row's text view is
        // continueName here too.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_history, parent, false);
        return new ItemHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
        // Stored on the holder so the click listener can send this track with its id.
        holder.data = mDataSet[position];
        TextView mName = holder.itemView.findViewById(R.id.continueName);
        String name = holder.data.name;
        // Upper-cases only the first character, e.g. "english" becomes "English". An empty
        // name is shown as it is.
        mName.setText(name.isEmpty() ? name : String.valueOf(name.charAt(0)).toUpperCase()+name.subSequence(1,name.length()));
        // Replaces the listener set in the ItemHolder constructor; both only call focus.
        holder.itemView.setOnFocusChangeListener((v, hasFocus) -> holder.focus(hasFocus));
    }

    public class ItemHolder extends RecyclerView.ViewHolder {
        Track data;

        ItemHolder(View v) {
            super(v);
            v.setOnFocusChangeListener((view, hasFocus) -> focus(hasFocus));
            // data is set during binding, so the click needs a bound row.
            v.setOnClickListener(view -> GlobalVar.GlobalVars().action("play_language", data.getId(), data));
        }

        /**
         * Applies one text colour while the row has focus and another when it loses it.
         */
        void focus(boolean hasFocus) {
            if (hasFocus) {
                ((TextView) itemView.findViewById(R.id.continueName)).setTextColor(Color.parseColor("#212121"));
            } else {
                ((TextView) itemView.findViewById(R.id.continueName)).setTextColor(Color.parseColor("#ffffff"));
            }
        }
    }
}
