/*
 * Row holder that ApiViewAdapter uses for the menu lists: it inflates holder_v4_menu3, shows a
 * Filter's name and loads an icon from the app's static domain. Icon URLs are built from the
 * filter id, with fixed names for the local live (-1) and search (-5) entries. Focus changes
 * recolour both the name and the icon, and after an icon loads its colour is set again to match
 * the row's current focus.
 */
package ag.a24h.dialog.menu;

import ag.a24h.R;
import ag.a24h.api.models.Filter;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;

import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class MenuHolders extends JViewHolder {
    private static final String TAG = MenuHolders.class.getSimpleName();
    /**
     * Assigned in draw; focus recolours it, so it depends on draw having run first.
     */
    private ImageView iconView;

    public MenuHolders(@NonNull View itemView) {
        super(itemView);
    }

    public MenuHolders(ViewGroup parent, ApiViewAdapter adapter) {
        // A null parent passes a null view on to the other constructor.
        this(parent == null ? null : LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_v4_menu3, parent, false));
        this.adapter = adapter;
    }

    @Override
    public void focus(boolean yes) {
        // Focused rows take one solid colour; unfocused rows use a light grey with alpha 178 out
        // of 255, so they look dimmed.
        if (yes) {
            ((TextView) itemView.findViewById(R.id.menuName)).setTextColor(Color.parseColor("#606060"));
            iconView.setColorFilter(Color.parseColor("#606060"));
        } else {
            ((TextView) itemView.findViewById(R.id.menuName)).setTextColor(Color.argb(178,238,238,238));
            iconView.setColorFilter(Color.argb(178,238,238,238));
        }
    }

    @Override
    public void draw(JObject obj) {
        super.draw(obj);
        Filter data = (Filter) obj;
        iconView = (ImageView) itemView.findViewById(R.id.icon);
        String domain = GlobalVar.GlobalVars().app().staticDomain();
        // For id 12 the URL is domain + "api/icon/filter/12-w.png"; ids -1 and -5 are replaced
        // with the channels and search icons.
        String url = domain + "api/icon/filter/" + obj.getId() + "-w.png";
        if (obj.getId() == -1)
            url = domain + "api/icon/filter/channels-w.png";
        if (obj.getId() == -5)
            url = domain + "api/icon/filter/search-w.png";
        Log.i(TAG, "http:" + url);

        Picasso.get()
                .load(url).into(iconView, new Callback() {
            @Override
            public void onSuccess() {
                // Reapplies the colour filter once the image is in place, so the icon matches
                // whether the row is focused.
                focus(itemView.isFocused());
            }

            @Override
            public void onError(Exception e) {

            }
        });


        // The name is set whether or not the icon loads.
        TextView name = itemView.findViewById(R.id.menuName);
        name.setText(data.name);
    }
}
