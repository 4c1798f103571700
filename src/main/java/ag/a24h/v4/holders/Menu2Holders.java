/*
 * Shows one menu entry from a Filter. draw sets the name and loads a white icon from the app's
 * static domain, and focus tints both the text and the icon. The icon view is found in draw, so
 * draw must precede focus.
 */
package ag.a24h.v4.holders;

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

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class Menu2Holders extends JViewHolder {
    private static final String TAG = Menu2Holders.class.getSimpleName();
    private ImageView iconView ;

    private Menu2Holders(View view) {
        super(view);
    }

    public Menu2Holders(ViewGroup parent, ApiViewAdapter adapter) {
        this(parent == null ? null : LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_v4_menu2, parent, false));
        this.adapter = adapter;
    }

    @Override
    public void focus(boolean focus) {
        if (focus) {
            ((TextView) itemView.findViewById(R.id.itemName)).setTextColor(Color.parseColor("#606060"));
            iconView.setColorFilter(Color.parseColor("#606060"));
        } else {
            ((TextView) itemView.findViewById(R.id.itemName)).setTextColor(Color.argb(178,238,238,238));
            // Alpha 178 of 255 leaves the unfocused text and icon about 70 percent opaque.
            iconView.setColorFilter(Color.argb(178,238,238,238));
        }
    }


    @Override
    public void draw(JObject object) {
        super.draw(object);
        Filter item = (Filter)object;

        iconView =  (ImageView) itemView.findViewById(R.id.icon);

        String domain = GlobalVar.GlobalVars().app().staticDomain();
        // Example: id 12 gives domain + api/icon/filter/12-w.png. Ids -1 and -5 use the channels
        // and search icons instead.
        String url =  domain +"api/icon/filter/" + object.getId() + "-w.png";

        if( object.getId() ==  -1)
            url =  domain +"api/icon/filter/" + "channels" + "-w.png";

        if( object.getId() ==  -5)
            url =  domain +"api/icon/filter/" + "search" + "-w.png";



        Log.i(TAG, "http:" + url);
        Picasso.get().load(url).into( iconView, new Callback() {
            @Override
            public void onSuccess() {

                // Once the image is in place, this reapplies the tint for the card's current focus
                // state, so an icon that finishes loading on a focused card matches it.
                focus( itemView.isFocused());

            }

            @Override
            public void onError(Exception e) {

            }
        });

        ((TextView) itemView.findViewById(R.id.itemName)).setText(item.name);
    }

}
