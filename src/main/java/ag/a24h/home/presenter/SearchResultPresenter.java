/*
 * Draws a search result card with a name, a picture, a focus border and a dimmed name when
 * unfocused. It takes the name and picture from the result's video when there is one, otherwise
 * from its program. No click listener is set here. Items must be bare SearchResult objects,
 * because a wrapped item fails the cast.
 */
package ag.a24h.home.presenter;

import ag.a24h.R;
import ag.a24h.api.models.SearchResult;
import ag.common.tools.GlobalVar;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.squareup.picasso.Picasso;

/**
 * Представление результата поиска: программа или видео. Нажатие обрабатывает сетка поиска.
 */
public class SearchResultPresenter extends Presenter {
    private static final String TAG = "SearchResultPresenter";

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_search_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final Object item) {
        // The search grid holds bare results (setData, not setDataIndex). A result carries either a
        // video or a program.
        SearchResult result = (SearchResult) item;
        View root = holder.view;
        TextView name = root.findViewById(R.id.name);
        ImageView image = root.findViewById(R.id.image);

        String url;
        if (result.video != null) {
            name.setText(result.video.name);
            url = result.video.getImage("cover");
        } else {
            name.setText(result.program.name);
            url = result.program.getImageGrid();
        }
        if (url != null && !url.isEmpty()) {
            // The cover is requested cropped, at the scaled size of 244 by 137.
            url += "?w=" + GlobalVar.scaleVal(244) + "&h=" + GlobalVar.scaleVal(137) + "&crop=true";
            Log.i(TAG, "search img:" + url);
            try {
                Picasso.get().load(url).into(image);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        } else image.setImageDrawable(null);

        // The starting state follows the current focus: alpha 1.0 when focused, 0.6 otherwise. The
        // listener below keeps border and alpha in step on each later change.
        root.findViewById(R.id.border).setVisibility(root.isFocused() ? View.VISIBLE : View.GONE);
        name.setAlpha(root.isFocused() ? 1.0F : 0.6F);
        root.setOnFocusChangeListener((v, hasFocus) -> {
            root.findViewById(R.id.border).setVisibility(hasFocus ? View.VISIBLE : View.GONE);
            name.setAlpha(hasFocus ? 1.0F : 0.6F);
            name.setSelected(hasFocus);
        });
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        // Nothing to clean up
    }
}
