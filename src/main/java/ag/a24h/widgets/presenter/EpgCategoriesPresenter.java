/*
 * Draws a category row with its name and icon and recolors it on focus. onCreateViewHolder reads
 * the palette into presenter fields. onBindViewHolder sets the text, tags the view with the
 * category id and loads the icon through Picasso. A focus listener calls focus() to swap
 * background, text color and the icon's color matrix. The Picasso callback applies the matching
 * matrix once the image arrives, since the drawable does not exist at bind time.
 */
package ag.a24h.widgets.presenter;

import ag.a24h.R;
import ag.a24h.api.models.Categorie;
import ag.common.tools.WinTools;

import android.graphics.ColorMatrixColorFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

/**
 * Binds EPG categories: name, icon and focus colors.
 */
public class EpgCategoriesPresenter extends Presenter {
    private static final String TAG = "EpgCategoriesPresenter";
    /**
     * Colors live on the presenter, not the holder, and are re-read on every onCreateViewHolder;
     * all rows share them.
     */
    private int text_color;
    private int text_color_focus;
    private int menu_bg;
    private int menu_bg_focus;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from( parent.getContext() ).inflate(R.layout.holder_v4_epg_category, parent,false);

        text_color = view.getResources().getColor(R.color.epg_category_text);
        text_color_focus = view.getResources().getColor(R.color.epg_category_text_focus);
        menu_bg = view.getResources().getColor( R.color.menu_bg );
        menu_bg_focus = view.getResources().getColor( R.color.epg_bg_focus );

        // This later assignment replaces the menu_bg color read above, so unfocused rows get a
        // transparent background.
        menu_bg = view.getResources().getColor( R.color.transparent );

        return new ViewHolder(view);
    }
    /**
     * Focused rows get the focus background, the focus text color and colorMatrixFocus2 on the
     * icon; unfocused rows get colorMatrix. The icon filter is skipped while the image has not
     * loaded.
     */
    private void focus(boolean hasFekus,  View view ) {
        ColorMatrixColorFilter filter;

        ImageView image = view.findViewById( R.id.catImage );
        TextView textView = view.findViewById( R.id.name );

        if( hasFekus ) {
            filter = new ColorMatrixColorFilter( WinTools.colorMatrixFocus2 );
            view.setBackgroundColor( menu_bg_focus );
            textView.setTextColor( text_color_focus );
        } else {
            filter = new ColorMatrixColorFilter( WinTools.colorMatrix );
            textView.setTextColor( text_color );
            view.setBackgroundColor( menu_bg );
        }

        if(image != null && image.getDrawable() !=null )
            image.getDrawable().setColorFilter( filter );
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        Categorie categorie = (Categorie) item;

        View view = viewHolder.view;
        view.setOnFocusChangeListener( (v, hasFocus) -> focus( hasFocus, view ) );

        ((TextView)view.findViewById( R.id.name )).setText( categorie.name );

        final TextView textView = view.findViewById( R.id.name );
        final String key = String.valueOf( categorie.id );
        view.setTag( key );

        final ImageView imageView = view.findViewById( R.id.catImage );
        // The image view's tag holds the URL of the last requested icon; a missing tag counts as
        // an empty string.
        final String icon = imageView.getTag() == null ? "" : (String) imageView.getTag();

        // The icon is requested again, and the text color reset, only when that stored tag differs
        // from categorie.icon.
        if( icon == null || ! icon.equals( categorie.icon ) ) {
            textView.setText(categorie.name);
            textView.setTextColor( text_color );

            final String sImg = categorie.getImage();
            imageView.setTag(sImg);
            Log.i(TAG, "img:" + sImg);

            try {
                Picasso.get().load(sImg).into(imageView, new Callback() {
                            @Override
                            public void onSuccess() {
                                ColorMatrixColorFilter filter = null;
                                filter = new ColorMatrixColorFilter( WinTools.colorMatrix );
                                // Focus may have changed while the image loaded, so the filter
                                // follows the row's focus state at completion time.
                                if( view.isFocused() )
                                    filter = new ColorMatrixColorFilter( WinTools.colorMatrixFocus2 );

                                if( imageView.getDrawable() !=null )
                                    imageView.getDrawable().setColorFilter( filter );
                            }

                            @Override
                            public void onError(Exception e) {
                                Log.i(TAG, "error load:" + sImg);
                            }
                        });
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
