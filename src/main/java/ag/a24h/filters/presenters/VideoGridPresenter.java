/*
 * Renders each Video as a poster card in a Leanback grid. The view holder is inflated once, and
 * each bind loads the video's "cover" image and installs a focus listener that brightens the card.
 */
package ag.a24h.filters.presenters;

import ag.a24h.R;
import ag.a24h.api.models.Video;
import ag.common.tools.GlobalVar;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.leanback.widget.Presenter;

import com.squareup.picasso.Picasso;

public class VideoGridPresenter extends Presenter {

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_v5_video_promo, parent, false);

        return new ViewHolder(root);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        final Video tmpProgram = (Video) item;
        View root = viewHolder.view;

        ImageView cover = root.findViewById(R.id.igView);
        String url = tmpProgram.getImage("cover");
        // A null or empty cover URL cancels any in-flight Picasso load and clears the image, so
        // recycled cards don't keep a stale poster. Otherwise the 174×264 poster size is passed
        // through GlobalVar.scaleVal and appended as query parameters.
        if (url != null && !url.equals("")) {
            url += "?w=" + GlobalVar.scaleVal(174)+"&h=" + GlobalVar.scaleVal(264) + "&crop=true";
            Picasso.get().load(url).into(cover);
        } else {
            Picasso.get().cancelRequest(cover);
            cover.setImageDrawable(null);
        }

        // Gaining focus sets both mainView and guideName to full opacity; losing focus dims only
        // guideName. Each path swaps the root background color.
        root.setOnFocusChangeListener((v,hasFocus) -> {
            if (hasFocus) {
                root.setBackgroundColor(Color.parseColor("#eeeeee"));
                root.findViewById(R.id.mainView).setAlpha(1.0F);
                root.findViewById(R.id.guideName).setAlpha(1.0F);
            } else {
                root.findViewById(R.id.guideName).setAlpha(0.5F);
                root.setBackgroundColor( Color.parseColor("#00ffffff"));
            }
        });

    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
