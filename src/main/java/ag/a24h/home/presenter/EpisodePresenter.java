/*
 * Binds a video episode card with its title, a Picasso-loaded preview and a bar showing how much
 * of the episode has been watched. The item must be a DataObjectAdapter.DataView that wraps a
 * Video.Episode, and the first card in a row gets an extra left margin. showHistory sizes the
 * progress bar from episode.history. It runs at bind and again on every focus gain, so a change to
 * the same episode object's history shows up when the card is next focused.
 */
package ag.a24h.home.presenter;

import ag.a24h.R;
import ag.a24h.api.models.Video;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.squareup.picasso.Picasso;

/**
 * Представление эпизода видео с отметкой просмотра
 */
public class EpisodePresenter extends Presenter {
    private static final String TAG = "EpisodePresenter";


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_v4_video_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final Object item) {
        Log.i(TAG, "onBindViewHolder" );
        DataObjectAdapter.DataView itemView = (DataObjectAdapter.DataView) item;
        int index = itemView.position;
        // margin to first item
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) holder.view.getLayoutParams();
        // Other positions are set to zero explicitly because a recycled holder may still carry the
        // first item's margin.
        lp.setMargins(GlobalVar.scaleVal( index == 0 ? 30 : 0 ), 0, 0, 0 );

        final Video.Episode episode = (Video.Episode) itemView.object;
        View view = holder.view;

        final TextView text = (TextView) view.findViewById(R.id.serName);
        text.setText( episode.title );


        ImageView img_card = (ImageView) view.findViewById(R.id.igView);


        String url = episode.img;
        // Only episode.img gets the w and h size parameters; the fallback source.img is used as
        // is.
        if( url != null && !url.equals("") ) {
            int nWidht = GlobalVar.scaleVal( 250 );
            int nHeight = GlobalVar.scaleVal( 136 );
            url += "?w=" + nWidht + "&h=" + nHeight;
            Log.i(TAG, "img:" +url );
        }
        else if ( episode.source != null )
            url = episode.source.img;
        if(  url != null && !url.equals("") )
            Picasso.get().load( url ).into(img_card);
        else {
            // Cancelling and clearing keeps a recycled card from showing the previous episode's
            // image or receiving its late result.
            Picasso.get().cancelRequest(img_card);
            img_card.setImageDrawable(null);
        }


        // history
        showHistory( episode, view );

        holder.view.setOnFocusChangeListener((View v, boolean b) -> {
            v.findViewById(R.id.border).setVisibility(b ? View.VISIBLE : View.GONE);
            if( b )
                showHistory( episode, view );
        });

    }

    /**
     * Sets the history bar's width in proportion to watched seconds over duration, measured
     * against a 250-unit image width, and swaps the bar for the triangle mark once the episode
     * counts as finished.
     */
    private void showHistory( Video.Episode episode, View view ){
        // history
        LinearLayout history = (LinearLayout) view.findViewById( R.id.history );
        if( episode.history != null ) {
            int nWidthImg = 250;

            // Example: 600 of 1200 seconds watched gives 600 * 250 / 1200 = 125, which scaleVal
            // then converts for the screen.
            double left = GlobalVar.scaleVal( episode.history.seconds * (float) nWidthImg / episode.duration );
            RelativeLayout.LayoutParams rel_btn = (RelativeLayout.LayoutParams) history.getLayoutParams();
            rel_btn.width = (int) left;
            history.setLayoutParams(rel_btn);

            // An episode counts as finished within 5% of its end: with duration 1200, 1143 seconds
            // gives 1200.15, so the triangle is shown.
            if( episode.history.seconds * 1.05 >= episode.duration ) {
                history.setVisibility(View.GONE);
                view.findViewById(R.id.triangle).setVisibility( View.VISIBLE);
            }
            else {
                view.findViewById(R.id.triangle).setVisibility( View.GONE);
                history.setVisibility(View.VISIBLE);
            }
        }
        else{
            // Without history the bar's width is set to zero in place and the triangle is hidden.
            history.getLayoutParams().width = 0;
            view.findViewById(R.id.triangle).setVisibility( View.GONE);
        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        // Nothing to clean up
    }
}
