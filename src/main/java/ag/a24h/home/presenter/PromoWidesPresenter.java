/*
 * Binds a wide promo banner: Glide loads an image at a scaled 1000 by 270, and the handlers log
 * focus and click metrics and run the banner's destination against HomeAtvFragment.self. The item
 * must be a DataObjectAdapter.DataView that wraps a Filter.promoWides, and its position and row
 * form the metric suffix.
 */
package ag.a24h.home.presenter;

import ag.a24h.R;
import ag.a24h.api.models.Filter;
import ag.a24h.home.HomeAtvFragment;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;

/**
 * Блок широких промо картинок 1000х270
 */

public class PromoWidesPresenter extends Presenter {
    private static final String TAG = "PromoWidesStandart";

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_promo_wide_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final Object item) {
        DataObjectAdapter.DataView itemView =  ((DataObjectAdapter.DataView) item);
        final Filter.promoWides promoWides = (Filter.promoWides) itemView.object;
        // Example: position 1 in row 0 gives "_2_0_", so a click logs "promo_wides_2_0_click".
        final String event_id = "_" + (itemView.position + 1) + "_" + itemView.row + "_";
        final ImageView image = (ImageView) holder.view.findViewById(R.id.image);

        holder.view.setOnFocusChangeListener((View v, boolean b) ->{
            if( b )
                Metrics.event( "promo_wides" + event_id + "focus", promoWides.getId() );
            holder.view.findViewById(R.id.border).setVisibility( b ? View.VISIBLE : View.GONE);
        });

        holder.view.setOnClickListener(v -> {
            Metrics.event( "promo_wides" + event_id + "click", promoWides.getId() );
            // What a click does depends on the item's destination; the presenter only hands it
            // HomeAtvFragment.self.
            promoWides.destination.run( HomeAtvFragment.self );
        });

        String imageUrl = promoWides.getTypeImage("wide");
        if( imageUrl != null && !imageUrl.isEmpty() ) {
            int Width = GlobalVar.scaleVal( 1000 );
            int Height = GlobalVar.scaleVal( 270 );
            // Example: if scaleVal returns 1500 and 405, the URL gets "?w=1500&h=405" appended.
            imageUrl += String.format("?w=%d&h=%d", Width, Height);
            Log.i(TAG, "promo url: " + imageUrl);
            Glide.with( image.getContext())
                    .asBitmap()
                    .load(imageUrl)
                    .into(image);
        }
        else image.setImageDrawable( null );
    }
    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        // Nothing to clean up
    }
}
