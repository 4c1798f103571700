/*
 * Renders each Program as a grid card in a Leanback row. onCreateViewHolder inflates the card
 * layout. onBindViewHolder loads the program's grid image, sets its name and wires focus handling.
 * Focus is shown only through alpha, the cover's background color and the border view, so an
 * unfocused card sits at half opacity.
 */
package ag.a24h.filters.presenters;

import ag.a24h.R;
import ag.a24h.api.models.Program;
import ag.common.tools.GlobalVar;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.squareup.picasso.Picasso;

public class ProgramGridPresenter extends Presenter {
    private static final String TAG = "ProgramGridPresenter";

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_v4_product_item, parent, false);

        return new ViewHolder(root);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        final Program tmpProgram = (Program)item;
        View root = viewHolder.view;
        ImageView cover = root.findViewById(R.id.igView);
        String url = tmpProgram.getImageGrid();
        // An empty URL is treated like null: the pending Picasso load for this ImageView is
        // cancelled and the drawable cleared, so a recycled card never shows the previous item's
        // cover.
        if (url != null && !url.equals("")) {
            // The requested size is 244×137 passed through GlobalVar.scaleVal, with cropping
            // requested in the query string.
            url += "?w=" + GlobalVar.scaleVal(244)+"&h=" + GlobalVar.scaleVal(137) + "&crop=true";
            Log.i(TAG, "ProductHolder img:" + url);
            Picasso.get().load(url).into(cover);
        } else {
            Log.i(TAG, "ProductHolder empty image");
            Picasso.get().cancelRequest(cover);
            cover.setImageDrawable(null);
        }

        TextView gridName = root.findViewById(R.id.guideName);

        // Initial alpha and background follow whether the view already has focus when bound; the
        // border is changed only by the listener below.
        root.findViewById(R.id.igView).setAlpha(root.isFocused() ? 1.0F : 0.5F);
        root.findViewById(R.id.guideName).setAlpha(root.isFocused() ? 1.0F : 0.5F);
        cover.setBackgroundColor(root.getResources().getColor(root.isFocused() ? R.color.title_text_color : R.color.transparent));
        gridName.setText(tmpProgram.name);

        // The listener is replaced on each bind, so it always captures this bind's cover view.
        root.setOnFocusChangeListener((v,hasFocus) -> {
            root.findViewById(R.id.border).setVisibility(hasFocus ? View.VISIBLE : View.GONE);
            root.findViewById(R.id.guideName).setAlpha(hasFocus ? 1.0F : 0.5F);
            root.findViewById(R.id.igView).setAlpha(hasFocus ? 1.0F : 0.5F);
            cover.setBackgroundColor(root.getResources().getColor(hasFocus ? R.color.title_text_color : R.color.transparent));
        });

    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
