/*
 * Binds a promo channel card: Glide loads the channel's picture into an ImageView, and the click
 * and focus handlers log metrics and start playback through HomeAtvFragment.self. An item is
 * either a DataObjectAdapter.DataView that wraps a Channel, which also supplies a position and row
 * suffix for events, or a bare Channel with no suffix. When the channel has no cover, the fuller
 * record from DataMain is used if one exists. The background-image Target is kept in the
 * ImageView's tag under R.id.image, so the next bind of a recycled card can clear it first.
 */
package ag.a24h.home.presenter;

import ag.a24h.R;
import ag.a24h.api.models.Channel;
import ag.a24h.home.HomeAtvFragment;
import ag.a24h.tools.DataMain;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

/**
 * Представление канала в виде картинки
 * Используется в блоке промо каналы
 */
public class ChannelPresenter extends Presenter {
    private static final String TAG = "ChannelPresenter";

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_promo_channel, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final Object item) {
        Channel obj = null;
        String id = "";
        // A bare Channel leaves id empty, so its events are logged as "promo_channelclick" and
        // "promo_channelfocus".
        if( item instanceof DataObjectAdapter.DataView ) {
            obj = (Channel) ((DataObjectAdapter.DataView) item).object;
            // Position is shown one-based: position 2 in row 1 gives "_3_1_", so a click logs
            // "promo_channel_3_1_click".
            id = "_" + (((DataObjectAdapter.DataView) item).position + 1) + "_" + ((DataObjectAdapter.DataView) item).row + "_";
        }
        else
            obj = (Channel) item;
        Channel channel = obj;
        String event_id = id;

        ImageView img_card = (ImageView) holder.view.findViewById(R.id.image);
        // A background load still tied to this recycled card is cleared before the new binding.
        Object oldBgTarget = img_card.getTag(R.id.image);
        if( oldBgTarget instanceof Target )
            Glide.with(img_card.getContext()).clear((Target<?>) oldBgTarget);
        // The tag is reset even when no new target follows, so the logo branch leaves nothing for
        // the next bind to clear.
        img_card.setTag(R.id.image, null);

        // Items without a cover are looked up by id in DataMain; if the lookup returns null the
        // original object is kept and the logo branch below is taken.
        if( channel.cover == null ){
            Channel ch = DataMain.instance().getAll( channel.getId());
            if( ch != null )
                channel = ch;
        }

        // Both sizes are scaled for the screen and sent as the w and h query parameters of every
        // image URL below.
        int nWidht = GlobalVar.scaleVal(150);
        int nHeight = GlobalVar.scaleVal(84);

        // Two layered loads follow: the color_bg image becomes the ImageView's content and the bg
        // image becomes its background through a custom target.
        if( channel.cover != null && channel.cover.color_bg != null ){
            String url = channel.cover.color_bg + "?w=" + nWidht + "&h=" + nHeight;
            Log.i(TAG, "cinema img:" +url );

            Glide.with(img_card.getContext())
                    .asBitmap()
                    .load( url )
                    .into(img_card);

            url = channel.cover.bg + "?w=" + nWidht + "&h=" + nHeight;
            Log.i(TAG, "cinema img:" +url );

            // Glide calls onLoadCleared on this target when the next bind clears it, which drops
            // the background so a recycled card does not keep the previous channel's picture.
            Target<Bitmap> bgTarget = Glide.with(img_card.getContext())
                    .asBitmap()
                    .load( url )
                    .into(new Target<Bitmap>() {
                        private Request request;

                        @Override
                        public void onLoadStarted(@Nullable Drawable placeholder) {

                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {

                        }

                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            // Create a Drawable from the loaded Bitmap
                            Drawable drawable = new BitmapDrawable(img_card.getContext().getResources(), resource);
                            // Use the Drawable as the background
                            img_card.setBackground(drawable);
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                            img_card.setBackground(null);
                        }

                        @Override
                        public void getSize(@NonNull SizeReadyCallback cb) {
                            // SIZE_ORIGINAL asks Glide for the bitmap at its decoded size rather
                            // than the view's size; the wanted size is carried in the URL's w and
                            // h parameters instead.
                            cb.onSizeReady(SIZE_ORIGINAL, SIZE_ORIGINAL);
                        }

                        @Override
                        public void removeCallback(@NonNull SizeReadyCallback cb) {

                        }

                        @Override
                        public void setRequest(@Nullable Request request) {
                            // Glide stores its request here and reads it back through getRequest
                            // when the target is cleared, which is how the load gets cancelled.
                            this.request = request;
                        }

                        @Nullable
                        @Override
                        public Request getRequest() {
                            return request;
                        }

                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onStop() {

                        }

                        @Override
                        public void onDestroy() {

                        }
                    });
            img_card.setTag(R.id.image, bgTarget);

        }
        else {
            // Without a color cover the "blackback" image variant is shown on a fixed light grey
            // background, which also replaces any background left from an earlier bind.
            String url = channel.getImage("blackback" );
            url += "?w=" + nWidht + "&h=" + nHeight;

            Log.i(TAG, "cinema img:" +url );

            Glide.with(img_card.getContext())
                    .asBitmap()
                    .load( url )
                    .into(img_card);
            img_card.setBackgroundColor(Color.parseColor("#cccccc") );
        }


        // channel and event_id are reassigned above, so the lambdas need these effectively final
        // copies.
        final String event_id2 = event_id;
        final Channel channel2 = channel;

        holder.view.setOnClickListener((View v) -> {
            Metrics.event( "promo_channel" + event_id2 + "click", channel2.getId() );
            HomeAtvFragment.self.playChannel(channel2, 0L);
        });

        // Only gaining focus logs a metric; both gaining and losing focus toggle the border.
        holder.view.setOnFocusChangeListener((View v, boolean b) -> {
            if( b ) {
                Metrics.event( "promo_channel" + event_id2 + "focus", channel2.getId() );
            }
            holder.view.findViewById(R.id.border).setVisibility( b ? View.VISIBLE : View.GONE );
        });
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        // Nothing to clean up
    }
}
