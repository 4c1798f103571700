package ag.a24h.v4.holders;

import ag.a24h.R;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.common.models.JObject;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Row of the payment dialog: a pay form or the saved card, with its description below.
 */
public class PaymentHolder extends JViewHolder {

    private PaymentHolder(View view) {
        super(view);
    }

    public PaymentHolder(ViewGroup parent, ApiViewAdapter adapter) {
        this(parent == null ? null : LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_payment, parent, false));
        this.adapter = adapter;
    }

    @Override
    public void focus(boolean focus) {
        // Focused, the texts turn dark on the light focus background; unfocused, they are white.
        ((TextView) itemView.findViewById(R.id.name)).setTextColor(Color.parseColor(focus ? "#212121" : "#ffffff"));
        ((TextView) itemView.findViewById(R.id.description)).setTextColor(Color.parseColor(focus ? "#424242" : "#aaaaaa"));
        itemView.setBackgroundColor(Color.parseColor(focus ? "#eeeeee" : "#00000000"));
    }

    @Override
    public void draw(JObject object) {
        super.draw(object);
        SettingsTypeMenu item = (SettingsTypeMenu) object;
        ((TextView) itemView.findViewById(R.id.name)).setText(item.name);
        ((TextView) itemView.findViewById(R.id.description)).setText(item.description);
    }
}
