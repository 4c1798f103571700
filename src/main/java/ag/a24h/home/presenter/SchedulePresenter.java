/*
 * Binds a TV guide entry: title, date and time, a preview picture, the channel logo in a normal
 * and a focused variant, and a watched-progress line. Text and background colors are read in
 * onCreateViewHolder into fields shared by every holder, and the focus listener set at bind uses
 * them, so binding relies on onCreateViewHolder having run. The schedule's channel is replaced by
 * the published copy from DataMain when one exists. channelLogo loads the logos, putting their
 * backgrounds through Picasso targets held in pendingTargets, and updateView redraws the progress
 * line after the bind has reset it.
 */
package ag.a24h.home.presenter;

import ag.a24h.R;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Schedule;
import ag.a24h.tools.DataMain;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashSet;
import java.util.Set;

/**
 * Представление программы передач
 */

public class SchedulePresenter extends Presenter {
    private static final String TAG = "SchedulePresenter";
    /**
     * These colors are shared by all holders and are read again from the same resources each time
     * a holder is created.
     */
    private int text_color, text_color_focus, menu_bg, menu_bg_focus, menu_bg2, menu_bg_focus2;
    /**
     * Picasso keeps only weak references to targets, so the anonymous targets are held here from
     * onPrepareLoad until they succeed or fail, which stops them from being collected mid-load.
     */
    private final Set<Target> pendingTargets = new HashSet<>();

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_v4_guide_big, parent, false);
        text_color = view.getResources().getColor(R.color.schedule_text);
        text_color_focus = view.getResources().getColor(R.color.schedule_text_focus);
        menu_bg = view.getResources().getColor(R.color.schedule_background);
        menu_bg_focus = view.getResources().getColor(R.color.schedule_background_focus);
        menu_bg2 = view.getResources().getColor(R.color.schedule_background2);
        menu_bg_focus2 = view.getResources().getColor(R.color.schedule_background_focus2);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final Object item) {
        DataObjectAdapter.DataView itemView = (DataObjectAdapter.DataView) item;
        Schedule schedule = (Schedule) itemView.object;
        int index = itemView.position;
        // margin to first item
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) holder.view.getLayoutParams();
        // Other positions are set to zero explicitly because a recycled holder may still carry the
        // first item's margin.
        lp.setMargins(GlobalVar.scaleVal( index == 0 ? 30 : 0 ), 0, 0, 0 );

        View view = holder.view;
        String title2 = null;
        try {
            TextView title = (TextView) view.findViewById(R.id.guideName);
            title2 = schedule.program.name;
            // An episode name overrides the program name, and a positive series number is put in
            // front: series 3 of "Pilot" gives "3. Pilot".
            if (schedule.episode != null) {
                title2 = schedule.episode.name;
                if( schedule.episode.series > 0 )
                    title2 = schedule.episode.series + ". " + title2;
            }
            title.setText(title2);

            ImageView img_card = (ImageView) view.findViewById(R.id.guideView);
            Channel channel = schedule.channel;
            // The HD badge reads the schedule's own channel, before that is swapped for the
            // published one.
            view.findViewById(R.id.hd).setVisibility( channel.hd ? View.VISIBLE : View.GONE );

            /** обновление канала из опубликованных */
            Channel ch = DataMain.instance().getAll(channel.getId());
            if (ch != null)
                channel = ch;

            // A picture is loaded only when TimeFunc.checkNow rejects the timestamp; otherwise the
            // card's picture is cancelled and cleared.
            if( !TimeFunc.checkNow( schedule.timestamp ) ) {
                // The default picture is the channel screenshot at the program's midpoint:
                // timestamp 1000 with duration 600 gives 1300, so the URL ends in "1300.jpg".
                long duration = schedule.duration / 2;
                long time = schedule.timestamp + duration;
                String url = null;
                if (channel != null) {
                    url = channel.screenUrl + time + ".jpg";
                    // A schedule image, when there is one, replaces the screenshot and is sized to
                    // a scaled 126 by 180.
                    if (schedule.img != null) {
                        String urlTmp = schedule.img.src;
                        int nWidht = GlobalVar.scaleVal(126);
                        int nHeight = GlobalVar.scaleVal(180);
                        url = urlTmp + String.format("?w=%d&h=%d", nWidht, nHeight);
                        Log.i(TAG, "channel image img:" + url);
                    }
                    Picasso.get()
                            .load(url)
                            .into(img_card);
                }
            } else {
                Picasso.get().cancelRequest(img_card);
                img_card.setImageDrawable(null);
            }

            ImageView channelImgView = (ImageView) view.findViewById(R.id.channelView);
            ImageView channelSelect = (ImageView) view.findViewById(R.id.channelViewSelect);
            String timeText = schedule.date + "\n" + schedule.time();

            TextView time = (TextView) view.findViewById(R.id.guideTime);
            time.setText(timeText);

            if (channel != null) {
                // Both logo variants are loaded up front and the current focus picks which one is
                // visible, so focus changes need no reload.
                channelLogo( channel, channelImgView, "blackback" );
                channelLogo( channel, channelSelect, "whiteback" );
                channelSelect.setVisibility(view.hasFocus() ? View.VISIBLE : View.GONE);
                channelImgView.setVisibility(view.hasFocus() ? View.GONE : View.VISIBLE);
            }

            // The progress marks are hidden first, and updateView shows them again from the
            // history.
            view.findViewById(R.id.triangle).setVisibility( View.GONE);
            view.findViewById(R.id.lineSee).setVisibility( View.GONE);


            // The colors come from the fields set in onCreateViewHolder: the focused pair and the
            // normal pair are applied to layTop and guideName.
            view.setOnFocusChangeListener((View v, boolean b) -> {
                ImageView chView = (ImageView) view.findViewById(R.id.channelView);
                ImageView chSel = (ImageView) view.findViewById(R.id.channelViewSelect);
                if( b ) {
                    chView.setVisibility(View.GONE );
                    chSel.setVisibility( View.VISIBLE );
                    view.findViewById(R.id.layTop).setBackgroundColor( menu_bg_focus2 );
                    view.findViewById(R.id.guideName).setBackgroundColor(menu_bg_focus);
                    ((TextView)view.findViewById(R.id.guideName)).setTextColor(text_color_focus);
                    ((TextView)view.findViewById(R.id.guideTime)).setTextColor(text_color_focus);
                }
                else {
                    chView.setVisibility(View.VISIBLE );
                    chSel.setVisibility( View.GONE );
                    ((TextView) view.findViewById(R.id.guideTime)).setTextColor(text_color);
                    ((TextView) view.findViewById(R.id.guideName)).setTextColor(text_color);
                    view.findViewById(R.id.layTop).setBackgroundColor(menu_bg2);
                    view.findViewById(R.id.guideName).setBackgroundColor(menu_bg);
                }
            });


            updateView( schedule, view );
        }
        catch ( IllegalStateException e ){
            e.printStackTrace();
        }
    }

    /**
     * Loads a channel logo at a scaled 75 by 57 into the given view. With a color cover, the
     * color_bg image becomes the content and Picasso loads the bg image as the background;
     * otherwise the requested image variant sits on a light grey background.
     */
    private void channelLogo( Channel channel, ImageView channelImgView, String type ){
        int nWidth = GlobalVar.scaleVal( 75 );
        int nHeight = GlobalVar.scaleVal( 57 );

        if( channel.cover != null && channel.cover.color_bg != null ){
            String url = channel.cover.color_bg + "?w=" + nWidth + "&h=" + nHeight;
            Log.i(TAG, "cinema img:" +url );

            Glide.with(channelImgView.getContext())
                    .asBitmap()
                    .load( url )
                    .into(channelImgView);

            url = channel.cover.bg + "?w=" + nWidth + "&h=" + nHeight;
            Log.i(TAG, "cinema img:" +url );

            Picasso.get()
                    .load(url)
                    .into(new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            // The target is removed from the set on success and on failure, so the
                            // set only holds loads still in flight.
                            pendingTargets.remove(this);
                            Drawable drawable = new BitmapDrawable(channelImgView.getContext().getResources(), bitmap);
                            channelImgView.setBackground(drawable);
                        }

                        @Override
                        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                            pendingTargets.remove(this);
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                            pendingTargets.add(this);
                        }
                    });
        }
        else {
            // type selects the image variant: "blackback" for the normal logo and "whiteback" for
            // the focused one.
            String url = channel.getImage( type ) + "?w=" + nWidth + "&h=" + nHeight;
            Log.i(TAG, "cinema img:" +url );

            Glide.with(channelImgView.getContext())
                    .asBitmap()
                    .load( url )
                    .into(channelImgView);
            channelImgView.setBackgroundColor(Color.parseColor("#cccccc") );
        }
    }

    /**
     * Sizes the lineSee bar as a share of the card's layout width and shows the triangle from 80%
     * watched.
     */
    private void updateView( Schedule episode, View view ){
        LinearLayout lineSee = (LinearLayout) view.findViewById(R.id.lineSee );
        if( episode.history == null ) {
            view.findViewById(R.id.triangle).setVisibility( View.GONE);
            lineSee.getLayoutParams().width = 0;
        }
        else {
            // Example: a card width of 300 with 900 of 1800 seconds watched gives round(150.0) =
            // 150.
            int width =  Math.round( (float) view.getLayoutParams().width * episode.history.seconds / episode.duration );
            lineSee.getLayoutParams().width = width ;
            Log.i( TAG, "nWidth:" + width + " seconds:" + episode.history.seconds );

            lineSee.setVisibility(View.VISIBLE);
            // The triangle appears at 80% or more: 1440 of 1800 seconds is exactly 80, so it is
            // shown.
            view.findViewById(R.id.triangle).setVisibility( episode.history.seconds * 100f / episode.duration < 80 ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        // Nothing to clean up
    }
}
