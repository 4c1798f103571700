/*
 * Shows one quick packet offer from a Channel.QuickPackets value. draw writes its title and its
 * total price, formatted by the app's amount method. focus switches the title colour and its
 * selected state.
 */
package ag.a24h.v4.holders;

import ag.a24h.R;
import ag.a24h.api.models.Channel;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class PacketHolder extends JViewHolder {

    private PacketHolder(View view) {
        super(view);
    }

    public PacketHolder(ViewGroup parent, ApiViewAdapter adapter) {
        // A null parent passes a null view to the private constructor instead of inflating
        // holder_packet.
        this(parent == null ? null : LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_packet, parent, false));
        this.adapter = adapter;
    }

    @Override
    public void focus(boolean focus) {
        if (focus) {
            ((TextView) itemView.findViewById(R.id.itemName)).setTextColor(Color.parseColor("#212121"));
            // The title's selected state follows focus, which a TextView needs for marquee
            // scrolling when the layout enables it.
            itemView.findViewById(R.id.itemName).setSelected(true);
        } else {
            ((TextView) itemView.findViewById(R.id.itemName)).setTextColor(Color.parseColor("#ffffff"));
            itemView.findViewById(R.id.itemName).setSelected(false);
        }
    }

    @Override
    public void draw(JObject object) {
        super.draw(object);

        Channel.QuickPackets it = (Channel.QuickPackets) object;
        ((TextView) itemView.findViewById(R.id.itemName)).setText(it.getTitle());
        ((TextView) itemView.findViewById(R.id.price)).setText(GlobalVar.GlobalVars().app().amount(it.totalPrice));
    }
}
