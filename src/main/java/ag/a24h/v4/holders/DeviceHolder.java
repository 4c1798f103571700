/*
 * Fills a device row from a DeviceList item and colors it by focus. draw sets the name, a model
 * line built from vendor and model, and the login time. It then calls focus with the row's current
 * focus, so a recycled row is restyled for its new state.
 */
package ag.a24h.v4.holders;

import ag.a24h.R;
import ag.a24h.api.models.DeviceList;
import ag.common.models.JObject;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One registered device in DeviceActivity: its name, vendor and model, and the last login time.
 */
public class DeviceHolder extends JViewHolder {

    private DeviceHolder(View view) {
        super(view);
    }

    public DeviceHolder(ViewGroup parent, ApiViewAdapter adapter) {
        // A null parent gives a holder with no view.
        this(parent == null ? null : LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_device, parent, false));
        this.adapter = adapter;
    }

    @Override
    public void focus(boolean focus) {
        // Focused, the card turns white with dark text (#212121). Unfocused, it is dark with white
        // text.
        int textColor = Color.parseColor(focus ? "#212121" : "#ffffff");
        itemView.setBackgroundColor(Color.parseColor(focus ? "#eeeeee" : "#33ffffff"));
        ((TextView) itemView.findViewById(R.id.itemName)).setTextColor(textColor);
        ((TextView) itemView.findViewById(R.id.model)).setTextColor(textColor);
        ((TextView) itemView.findViewById(R.id.loginAt)).setTextColor(textColor);
        itemView.findViewById(R.id.itemName).setSelected(focus);
    }

    @Override
    public void draw(JObject object) {
        super.draw(object);

        DeviceList device = (DeviceList) object;
        ((TextView) itemView.findViewById(R.id.itemName)).setText(device.name);
        // Null parts are left out: vendor "X" with no model gives "X ", which trim turns into "X";
        // both null give an empty line.
        String model = (device.vendor == null ? "" : device.vendor + " ") + (device.model == null ? "" : device.model);
        ((TextView) itemView.findViewById(R.id.model)).setText(model.trim());
        ((TextView) itemView.findViewById(R.id.loginAt)).setText(device.loginAt == null ? "" : device.loginAt);
        // hasFocus is true when the row or any of its children holds focus, unlike isFocused.
        focus(itemView.hasFocus());
    }
}
