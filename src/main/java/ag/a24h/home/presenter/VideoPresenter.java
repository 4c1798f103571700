/*
 * Draws a video poster card in a home row: it sets the name, loads the cover with Glide, shows a
 * border while focused and reports focus and click to Metrics. A click opens the video by its id
 * through HomeAtvFragment.self. Every bind replaces both listeners, so the event name and video
 * refer to the item bound at that moment.
 */
package ag.a24h.home.presenter;

import ag.a24h.R;
import ag.a24h.api.models.Video;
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
 * Представление видео (фильма или сериала) в строке главной страницы
 */
public class VideoPresenter extends Presenter {
    private static final String TAG = "VideoPresenter";

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_video_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final Object item) {
        // Unlike FilterPresenter, only DataView items are accepted, and a bare Video fails this
        // cast.
        DataObjectAdapter.DataView itemView = (DataObjectAdapter.DataView) item;
        final Video video = (Video) itemView.object;

        // History rows report under their own prefix, e.g. "history_video_3_0_click".
        final String event_id = (video.isHistory ? "history_video" : "promo_video") + "_" + (itemView.position + 1) + "_" + itemView.row + "_";
        TextView name = (TextView) holder.view.findViewById(R.id.name);
        name.setText(video.name);

        holder.view.setOnFocusChangeListener((View v, boolean has) -> {
            holder.view.findViewById(R.id.border).setVisibility(has ? View.VISIBLE : View.GONE);
            name.setSelected(has);
            // Each time focus is gained a new event is sent, so moving back and forth over a card
            // reports every arrival.
            if (has)
                Metrics.event(event_id + "focus", video.getId());
        });
        // The border is set from the current focus, because the listener reacts only to later
        // changes.
        holder.view.findViewById(R.id.border).setVisibility(holder.view.isFocused() ? View.VISIBLE : View.GONE);

        ImageView img_card = (ImageView) holder.view.findViewById(R.id.image);
        String url = video.getImage("cover");
        if (url != null && !url.isEmpty()) {
            // The poster is requested in portrait form, cropped at the scaled size of 136 by 204,
            // and Glide loads it as a bitmap.
            url += "?w=" + GlobalVar.scaleVal(136) + "&h=" + GlobalVar.scaleVal(204) + "&crop=true";
            Log.i(TAG, "video img:" + url);
            Glide.with(img_card.getContext())
                    .asBitmap()
                    .load(url)
                    .into(img_card);
        } else img_card.setImageDrawable(null);

        holder.view.setOnClickListener((View v) -> {
            Metrics.event(event_id + "click", video.getId());
            // Only the video id is passed, and HomeAtvFragment.self has to be set at click time.
            HomeAtvFragment.self.showVideo(video.getId());
        });
    }

    /**
     * The listeners are replaced on the next bind, so nothing is released here.
     */
    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        // Nothing to clean up
    }
}
