/*
 * Binds a standard promo card: Picasso loads the "wide" image of a Filter.promoStandart at a
 * scaled 320 by 180. A vertical border follows focus, focus and click are logged as metrics, and a
 * click runs the item's destination. Items must be DataObjectAdapter.DataView objects, and their
 * metric names are "promo_standart" plus the one-based position and the row.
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

import com.squareup.picasso.Picasso;

/**
 * Блок промо картинок 320х180 (стандарт)
 */

public class PromoWidesStandartPresenter extends Presenter {
    private static final String TAG = "PromoWidesStandart";

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_promo_standart_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final Object item) {
        DataObjectAdapter.DataView itemView =  ((DataObjectAdapter.DataView) item);
        final Filter.promoStandart promoStandart = (Filter.promoStandart) itemView.object;
        // Example: position 4 in row 2 gives "_5_2_", so gaining focus logs
        // "promo_standart_5_2_focus".
        final String event_id = "_" + (itemView.position + 1) + "_" + itemView.row + "_";
        final ImageView image = (ImageView) holder.view.findViewById(R.id.image);


        String imageUrl = promoStandart.getTypeImage("wide");
        if( imageUrl != null && !imageUrl.isEmpty() ) {
            int nWidht = GlobalVar.scaleVal( 320 );
            int nHeight = GlobalVar.scaleVal( 180 );
            imageUrl += String.format("?w=%d&h=%d", nWidht, nHeight);
            Log.d(TAG, "promo url: " + imageUrl);
            // An IllegalStateException from Picasso is printed and the bind carries on, so the
            // listeners below are still set.
            try {
                Picasso.get()
                        .load(imageUrl)
                        .into(image);
            }
            catch ( IllegalStateException e ){
                e.printStackTrace();
            }
        }
        else image.setImageDrawable( null );

        holder.view.setOnFocusChangeListener((View v, boolean b) ->{
            if( b )
                Metrics.event( "promo_standart" + event_id + "focus", promoStandart.getId() );
            holder.view.findViewById(R.id.border_vertical).setVisibility( b ? View.VISIBLE : View.GONE);
        });

        // The focus listener only fires on later changes, so the border is matched here to a
        // recycled view that is already focused.
        holder.view.findViewById(R.id.border_vertical).setVisibility( !holder.view.isFocused() ? View.GONE : View.VISIBLE);

        holder.view.setOnClickListener(v -> {
            Metrics.event( "promo_standart" + event_id + "click", promoStandart.getId() );
            // The destination receives HomeAtvFragment.self and decides what the click opens.
            promoStandart.destination.run( HomeAtvFragment.self );
        });

    }
    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        // Nothing to clean up
    }
}
