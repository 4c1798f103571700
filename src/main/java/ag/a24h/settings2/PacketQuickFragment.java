/*
 * Lists the quick packets passed in the host activity's intent under packet_list, showing each
 * packet's title and total price. An HTML description of the focused packet is shown alongside the
 * list. Focusing a row raises select_menu with that row's packet, and onEvent turns it into the
 * description text. Clicking a row raises show_packet, which opens Settings2Activity on page 202
 * for the packet carried in the obj extra. The activity result is preset to ActivityResult.none
 * when the view is created.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.models.Channel;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.events.ActivityResult;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class PacketQuickFragment extends Base24hFragment {
    private TextView description;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_packet_quick, container, false);
        init();

        // Without an activity there is no intent to read, so the list, description and result are
        // all left unset.
        if(getActivity() != null) {
            Channel.QuickPackets[] mTariffsType = (Channel.QuickPackets[]) (getActivity()).getIntent().getSerializableExtra("packet_list");
            description = mMainView.findViewById(R.id.description);

            RecyclerView list = mMainView.findViewById(R.id.tariffs);
            LinearLayoutManager layoutManager = new LinearLayoutManager(mMainView.getContext());
            list.setLayoutManager(layoutManager);
            list.setAdapter(new ListAdapter(mTariffsType));

            getActivity().setResult(ActivityResult.none.index());
        }

        return mMainView;
    }

    @Override
    protected void onEvent(String event, long id, Intent data) {
        super.onEvent(event, id, data);
        switch (event) {
            case "select_menu":
                // A null packet leaves the previous description in place.
                Channel.QuickPackets item = (Channel.QuickPackets) (data.getSerializableExtra("obj"));
                if( item  != null) {
                    Spanned text = Html.fromHtml(item.getDescription());
                    description.setText(text);
                }
                break;
            case "show_packet": {
                // The packet is passed on unchanged as the obj extra, and the activity is started
                // with request code 100.
                Intent packet = new Intent(getActivity(), Settings2Activity.class);
                packet.putExtra("page", 202);
                packet.putExtra("obj", data.getSerializableExtra("obj"));

                startActivityForResult(packet, 100);
            }
            break;
        }
    }
    public static class ListAdapter extends ApiViewAdapter<ListAdapter.ItemHolder> {
        /**
         * Indexed by position in onBindViewHolder to pick each row's packet.
         */
        final Channel.QuickPackets[] mDataSet;

        ListAdapter(Channel.QuickPackets[] mDataSet) {
            super(mDataSet, null, ItemHolder.class, 0L, false);
            this.mDataSet = mDataSet;
        }

        public class ItemHolder extends JViewHolder {
            ItemHolder(View v, ListAdapter adapter) {
                super(v, adapter);
            }

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                super.onFocusChange(v, hasFocus);
                // An unfocused background keeps alpha 0.01 rather than 0, so it is nearly
                // invisible; focus restores full opacity and swaps the background and title
                // colors.
                itemView.findViewById(R.id.bg).setAlpha(hasFocus ? 1f : 0.01f);
                itemView.findViewById(R.id.bg).setBackgroundColor(v.getContext().getResources().getColor(hasFocus ? R.color.settings_background_color_focus :R. color.settings_background_color));
                ((TextView) itemView.findViewById(R.id.tariff_title)).setTextColor( v.getContext().getResources().getColor(hasFocus ? R.color.settings_text_color_focus :R. color.settings_text_color));
                if (hasFocus) {
                    // Only gaining focus announces the packet; losing focus leaves the description
                    // as it was.
                    GlobalVar.GlobalVars().action("select_menu", 0, data());
                }
            }
        }

        @NonNull
        @Override
        public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_pakets_type, parent, false);
            return new ItemHolder(v, this);
        }

        @Override
        public void onBindViewHolder(@NonNull ItemHolder holder, @SuppressLint("RecyclerView") final int position) {
            // setData runs first because the title and price below are read back through
            // holder.data().
            holder.setData(mDataSet[position]);
            holder.itemView.setTag(holder);

            ((TextView) holder.itemView.findViewById(R.id.tariff_title)).setText(((Channel.QuickPackets) holder.data()).getTitle());
            TextView v = holder.itemView.findViewById(R.id.tariff_name);
            // The price text is the packet's totalPrice formatted by the app's amount helper.
            v.setText(GlobalVar.GlobalVars().app().amount(((Channel.QuickPackets) holder.data()).totalPrice));
            v.setText(GlobalVar.GlobalVars().app().amount(((Channel.QuickPackets) holder.data()).totalPrice));
            ((ImageView) holder.itemView.findViewById(R.id.icon)).setImageDrawable(
                    holder.itemView.getContext().getResources().getDrawable(R.drawable.tariff_off));

            holder.itemView.setOnClickListener((view)-> {
                // The position is captured at bind time and sent as the event id; onEvent reads
                // only the obj extra.
                GlobalVar.GlobalVars().action("show_packet", position, data());
            });
        }
    }
}
