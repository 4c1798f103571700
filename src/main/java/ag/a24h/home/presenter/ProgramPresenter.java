/*
 * Binds a program card with its name, a cropped image loaded by Glide, and handlers that log
 * metrics and open the program's product page through HomeAtvFragment.self. The item must be a
 * DataObjectAdapter.DataView that wraps a Program. Metric names start with "history_program" or
 * "promo_program", chosen by program.isHistory, and are followed by the one-based position and the
 * row.
 */
package ag.a24h.home.presenter;

import ag.a24h.R;
import ag.a24h.api.models.Program;
import ag.a24h.home.HomeAtvFragment;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;

/**
 * Представление программы для просмотра
 */

public class ProgramPresenter extends Presenter {
    private static final String TAG = "ProgramPresenter";

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_promo_history, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final Object item) {
        DataObjectAdapter.DataView itemView = (DataObjectAdapter.DataView) item;
        final Program program = (Program) itemView.object;


        // Example: position 0 in row 4 gives "_1_4_", so gaining focus on a promo program logs
        // "promo_program_1_4_focus".
        final String event_id = "_" + (itemView.position + 1) + "_" + itemView.row + "_";
        TextView name = (TextView) holder.view.findViewById(R.id.name);
        name.setText( program.name );

        holder.view.setOnFocusChangeListener((View v, boolean has) -> {
            holder.view.findViewById(R.id.border).setVisibility( has ? View.VISIBLE : View.GONE);
            // The name's selected state follows the card's focus.
            name.setSelected( has );
            if( has )
                Metrics.event( (program.isHistory ? "history_program" : "promo_program")  + event_id + "focus", program.getId() );
        });


        ImageView img_card = (ImageView) holder.view.findViewById(R.id.image);


        int nWidht = GlobalVar.scaleVal( 235 );
        int nHeight = GlobalVar.scaleVal( 132 );
        String url;
        // An explicit cover URL takes precedence over the "wide" image variant.
        if(program.cover == null ) {
            url = program.getImage("wide");
        }
        else{
            url = program.cover;
        }
        if( url != null && !url.isEmpty() ) {
            // crop=true is sent along with the scaled 235 by 132 size.
            url += "?w=" + nWidht + "&h=" + nHeight + "&crop=true";
            Log.i(TAG, "cinema img:" + url);
            Glide.with(img_card.getContext())
                    .asBitmap()
                    .load(url)
                    .into(img_card);
        } else {
            // Clearing keeps a recycled card from finishing the previous program's load or showing
            // its image.
            Glide.with(img_card.getContext()).clear(img_card);
            img_card.setImageDrawable(null);
        }

        holder.view.setOnClickListener((View v) -> {
            // getId is narrowed to int for showProduct, and the click metric is logged after the
            // product page has been requested.
            HomeAtvFragment.self.showProduct( (int) program.getId() );
            Metrics.event( (program.isHistory ? "history_program" : "promo_program") + event_id + "click", program.getId() );
        });

    }
    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        // Nothing to clean up
    }
}
