/*
 * Binds a Filter model to a big filter card. draw sets the name and loads the filter image through
 * Picasso, with width and height query parameters added to the URL. focus switches the border and
 * name styling. draw must run before focus, because the name view is only looked up in draw.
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

import com.squareup.picasso.Picasso;

public class FilterHolder extends JViewHolder {
    private static final String TAG = FilterHolder.class.getSimpleName();

    /**
     * Assigned in draw and null until the first draw.
     */
    private TextView mName;


    public FilterHolder(ViewGroup parent, ApiViewAdapter adapter) {
        this(parent == null? null: LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_v4_filter_big, parent, false));
        this.adapter = adapter;
    }

    public FilterHolder(View itemView) {
        super(itemView);
    }


    @Override
    public void focus(boolean focus) {

        if (focus){
            itemView.findViewById(R.id.ImgBorder).setBackgroundColor(Color.parseColor("#ffffff"));

            mName.setTextColor(Color.parseColor("#ffffff"));
            mName.setAlpha(1f);

        }else {
            // A fully transparent colour hides the border. The name keeps the colour set on focus
            // and only its alpha drops.
            itemView.findViewById(R.id.ImgBorder).setBackgroundColor(Color.parseColor("#00000000"));

            mName.setAlpha(0.6F);

        }
    }

    @Override
    public void draw(JObject item) {
        super.draw(item);
        mName =itemView.findViewById(R.id.filterName);

        Filter filter = (Filter) item;

        mName.setText(filter.name);
        // Example: image u becomes u?w=A&h=B, where A and B are GlobalVar.scaleVal of 295 and 416.
        String str = filter.image + "?w=" + GlobalVar.scaleVal(295) + "&h=" + GlobalVar.scaleVal(416);
        Log.i(TAG, "img:" + str);

        Picasso.get().load(str ).into(((ImageView)itemView.findViewById(R.id.igView)) );
    }


}
