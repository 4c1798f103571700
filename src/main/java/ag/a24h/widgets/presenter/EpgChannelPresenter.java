/*
 * Draws a channel row: name, number, dark and light logos, favorite marks and lock icons. Its
 * colors depend on focus, on whether the channel is Channel.current and on Channel.access().
 * onBindViewHolder fills the fixed content, loads both logos and wires listeners. update() sets
 * every state-dependent visibility and color, and it runs on bind, on each focus change and
 * whenever the holder's update() fires the callback registered here. A long press sends a
 * channel_click_long action with the channel id to GlobalVar.
 */
package ag.a24h.widgets.presenter;

import ag.a24h.R;
import ag.a24h.api.models.Channel;
import ag.common.tools.GlobalVar;

import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.squareup.picasso.Picasso;

public class EpgChannelPresenter extends CommonPresenter{
    private static final String TAG = "EpgCategoriesPresenter";
    private int text_color;
    private int text_color_focus;
    private int text_live;
    /**
     * Read from resources on each onCreateViewHolder and shared by every row of this presenter.
     */
    private int select_color;

    @Override
    public CommonViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from( parent.getContext() ).inflate(R.layout.holder_epg_channel, parent,false);

        select_color = view.getResources().getColor(R.color.select_color);
        text_color = view.getResources().getColor(R.color.epg_text_color);
        text_color_focus = view.getResources().getColor(R.color.epg_text_focus);
        text_live = view.getResources().getColor(R.color.epg_text_live);

        return new CommonViewHolder(view);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        try {
            final Channel channel = (Channel) item;
            final View view = viewHolder.view;
            view.setOnLongClickListener( v -> {
                GlobalVar.GlobalVars().action( "channel_click_long", channel.getId() );
                return true;
            } );

            view.setOnFocusChangeListener( (v,hasFocus) -> {
                update( v, channel );
            } );

            ((TextView)view.findViewById( R.id.cnlName )).setText( channel.name );

            final ImageView vImage = (ImageView) view.findViewById( R.id.vImage );
            final ImageView vImageWhite = (ImageView) view.findViewById( R.id.vImageWhite );
            // A channel without an icon takes its light image as icon, so the logo branch runs
            // whenever either value is non-null.
            if( channel.icon == null) channel.icon = channel.getLight();

            if( channel.icon != null )
            {
                // Both logos are requested at 147 by 95 units scaled through GlobalVar.scaleVal
                // and sent as w, h and resize query parameters. The dark logo shows when
                // unfocused, the light one when focused.
                String sImg = channel.getDark() + "?w="+GlobalVar.scaleVal(147)+"&h="+GlobalVar.scaleVal(95)+"&resize=true";
                Picasso.get().load( sImg ).into( vImage );
                Log.i(TAG, "channel:"+channel.name );

                sImg = channel.getLight() + "?w="+GlobalVar.scaleVal(147)+"&h="+GlobalVar.scaleVal(95)+"&resize=true";
                Picasso.get().load( sImg ).into( vImageWhite );
                Log.i(TAG, "getDark img:"+sImg );
                Log.i(TAG, "channel:"+channel.name );
            } else {
                // Clearing both images keeps a recycled row from showing the previous channel's
                // logos.
                vImage.setImageDrawable( null );
                vImageWhite.setImageDrawable( null );
            }

            TextView cnlNumberView = view.findViewById(R.id.cnlNumberView);
            if( cnlNumberView != null ) {
                // A number of zero or below shows as empty text. update() hides the view only for
                // zero, so a negative number leaves an empty field visible.
                cnlNumberView.setText( channel.num > 0 ? String.valueOf(channel.num) : "" );
            }

            update(view, channel );
            ((CommonViewHolder)viewHolder).setSelfUpdate( () -> update( view, channel ) );

        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

    }

    /**
     * Recomputes the row from focus, favorite, current-channel and access state. Every branch sets
     * both lock icons, both logos, the background and the text colors, so the result does not
     * depend on what was shown before.
     */
    private void update( View view, final Channel channel) {
        ImageView lock = view.findViewById( R.id.lock );
        ImageView lock2 = view.findViewById( R.id.lock2 );
        ImageView fav_on = view.findViewById( R.id.fav_on );
        ImageView fav_off = view.findViewById( R.id.fav_off );
        TextView cnlName = view.findViewById( R.id.cnlName );

        TextView cnlNumberView = view.findViewById( R.id.cnlNumberView );
        // если номер канала задан, то показываем номер канала
        if( channel.num != 0 ) {
            if( cnlNumberView!=null ) cnlNumberView.setVisibility( View.VISIBLE );
        }
        if( channel.num == 0 ) {
            if( cnlNumberView!=null ) cnlNumberView.setVisibility( View.GONE );
        }

        // With no current channel this is 0, so only a channel with id 0 would be drawn as
        // current.
        int        current = (Channel.current == null) ? 0 : Channel.current.id;
        ImageView vImage = (ImageView) view.findViewById( R.id.vImage );
        ImageView vImageWhite = (ImageView) view.findViewById( R.id.vImageWhite );

        // проверка на маркированный канал
        if( Channel.isFav( channel ) ) {
            fav_on.setVisibility( view.isFocused() ? View.GONE : View.VISIBLE );
            fav_off.setVisibility( view.isFocused() ? View.VISIBLE : View.GONE );
        } else {
            fav_on.setVisibility( View.GONE );
            fav_off.setVisibility( View.GONE );
        }

        // в фокусе канал или нет
        if( view.isFocused() ) {
            vImage.setVisibility( View.GONE );
            vImageWhite.setVisibility( View.VISIBLE );
            view.setBackgroundColor( text_color );

            cnlName.setTextColor( text_color_focus );
            if( cnlNumberView!=null ) cnlNumberView.setTextColor( text_color_focus );

            // текущий канал
            if( current == channel.id ) {
                cnlName.setTextColor( text_color_focus );
                if( cnlNumberView!=null ) cnlNumberView.setTextColor( text_color_focus );
                view.setBackgroundColor( text_live );
            }

            // переключаем видимость
            if( channel.access() ) {
                lock2.setVisibility( View.GONE );
                lock.setVisibility( View.GONE );
            } else {
                lock2.setVisibility( View.GONE );
                lock.setVisibility( View.VISIBLE );
            }
        } else {
            vImage.setVisibility( View.VISIBLE );
            vImageWhite.setVisibility( View.GONE );
            // Color.alpha(0) evaluates to 0, a fully transparent background.
            view.setBackgroundColor( Color.alpha( 0 ) );

            // текущий канал
            if( current == channel.id ) {
                cnlName.setTextColor( text_live );
                if( cnlNumberView!=null ) cnlNumberView.setTextColor( text_live );
                lock2.setVisibility( View.GONE );
                lock.setVisibility( View.GONE );
            } else {
                // переключаем видимость
                if( channel.access() ) {
                    cnlName.setTextColor( text_color );
                    if( cnlNumberView!=null ) cnlNumberView.setTextColor( text_color );
                    lock2.setVisibility( View.GONE );
                    lock.setVisibility( View.GONE );
                } else {
                    cnlName.setTextColor( select_color );
                    if( cnlNumberView!=null ) cnlNumberView.setTextColor( select_color );
                    lock2.setVisibility( View.VISIBLE );
                    lock.setVisibility( View.GONE );
                }
            }
        }
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {

    }
}
