/*
 * Renders one schedule entry of a programme guide as a large card. draw picks the title from the
 * episode or the program and resolves the channel through DataMain. It loads a screenshot or
 * schedule image for entries that are not current, sets the date and time text and both channel
 * logos, then calls updateView to size the watched-progress bar from the schedule's history. focus
 * swaps the plain logo for the selected one and flips background and text colours. Key events on
 * the card go to the adapter.
 */
package ag.a24h.v4.holders;

import ag.a24h.R;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Schedule;
import ag.a24h.tools.DataMain;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class GuideBigHolder2 extends JViewHolder {
    private static final String TAG = GuideBigHolder2.class.getSimpleName();


    public GuideBigHolder2(ViewGroup parent, ApiViewAdapter adapter)
    {
        this(parent == null? null: LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_v4_guide_big2, parent, false));
        this.adapter = adapter;
        // The adapter is registered as the card's key listener, so it must also implement
        // View.OnKeyListener.
        this.itemView.setOnKeyListener( adapter);
    }


    private GuideBigHolder2(View itemView)
    {
        super(itemView);
    }

    @Override
    public void focus(boolean focus)
    {
        // Two logo views are stacked. focus shows the whiteback one when focused and the blackback
        // one otherwise.
        ImageView imgCh = itemView.findViewById(R.id.channelView);
        ImageView imgChSelect = itemView.findViewById(R.id.channelViewSelect);

        if (focus) {
            imgCh.setVisibility(View.GONE);
            imgChSelect.setVisibility(View.VISIBLE);
            itemView.findViewById(R.id.layTop).setBackgroundColor(Color.parseColor("#afafaf"));
            itemView.findViewById(R.id.guideName).setBackgroundColor(Color.parseColor("#eeeeee"));

            ((TextView) itemView.findViewById(R.id.guideName)).setTextColor(Color.parseColor("#4a4a4a"));
            ((TextView) itemView.findViewById(R.id.guideTime)).setTextColor(Color.parseColor("#4a4a4a"));
        } else {
            imgCh.setVisibility(View.VISIBLE);
            imgChSelect.setVisibility(View.GONE);
            ((TextView) itemView.findViewById(R.id.guideTime)).setTextColor(Color.parseColor("#eeeeee"));
            itemView.findViewById(R.id.layTop).setBackgroundColor(Color.parseColor("#212121"));
            itemView.findViewById(R.id.guideName).setBackgroundColor(Color.parseColor("#4a4a4a"));

            ((TextView) itemView.findViewById(R.id.guideName)).setTextColor(Color.parseColor("#eeeeee"));
        }
    }

    @Override
    public void draw(JObject item)
    {
        super.draw(item);
        Schedule schedule = (Schedule) item;
        TextView name  = (TextView) itemView.findViewById(R.id.guideName);
        String st = schedule.program.name;
        // The episode name wins over the program name, and a positive series number is prefixed:
        // series 3 with name Pilot gives "3. Pilot".
        if( schedule.episode != null)
        {
            st = schedule.episode.name;
            if( schedule.episode.series > 0){
                st = schedule.episode.series + ". " + st;
            }
        }
        name.setText(st );


        ImageView gView = (ImageView) itemView.findViewById(R.id.guideView);

        Channel channel = schedule.channel;
        // schedule.channel must be non-null here, since getId is called on it. If DataMain knows
        // the id, its entry replaces the embedded channel.
        Channel ch = DataMain.instance().get( channel.getId());
        if( ch != null) channel = ch;

        // Past programmes show a screenshot taken at their midpoint
        if( ! TimeFunc.checkNow( schedule.timestamp)){
            // Example: timestamp 1000 and duration 600 give 1300, so the URL is screenUrl followed
            // by 1300.jpg.
            long date = schedule.timestamp +  schedule.duration/2;
            if ( channel!= null)
            {
                String str = channel.screenUrl + date + ".jpg";
                // A schedule image, when present, overrides the screenshot URL.
                if( schedule.img != null)
                {
                    str = schedule.img.src;
                    Log.i(TAG, "channel image img:" + str);

                }

                Picasso.get().load(str).into(gView);
            }
        } else {
            // Cancelling the pending request and clearing the drawable keeps a recycled card from
            // showing an image loaded for an earlier entry.
            Picasso.get().cancelRequest(gView);
            gView.setImageDrawable(null);
        }
        ImageView ch_view = (ImageView) itemView.findViewById(R.id.channelView);

        ImageView ch_selectView = (ImageView) itemView.findViewById(R.id.channelViewSelect);

        // The date goes on the first line and the schedule's time() on the second.
        String str = schedule.date + "\n" + schedule.time();
        ((TextView) itemView.findViewById(R.id.guideTime)).setText(str);

        if( channel != null)
        {
            // Logos are loaded only for a non-empty icon. The blackback variant feeds the plain
            // view and the whiteback variant feeds the selected view.
            if( channel.icon != null && ! channel.icon.isEmpty()){
                channelLogo( channel, ch_view, "blackback");
                channelLogo( channel, ch_selectView, "whiteback");
                ch_selectView.setVisibility(View.VISIBLE);
                ch_view.setVisibility(View.VISIBLE);
            }
            else
                ch_view.setVisibility(View.GONE);
            ch_selectView.setVisibility(View.GONE);

        }
        updateView( schedule);
    }
    /**
     * Loads one logo into channelView at the scaled 75 by 57 size. With a cover colour image,
     * Glide draws it in front and Picasso sets cover.bg as the view background. Otherwise the
     * bg-keyed channel image is drawn on a grey background. A NoSuchFieldError or RuntimeException
     * is printed, and the view stays as far as it got.
     */
    private void channelLogo(Channel item, ImageView channelView, String bg )
    {
        try {
            int w = GlobalVar.scaleVal(75);
            int h = GlobalVar.scaleVal(57);

            if  ( item.cover != null && item.cover.color_bg != null)
            {
                String str = item.cover.color_bg + "?w=" + w + "&h=" + h;
                Log.i(TAG, "cinema img:" + str);
                Glide.with( channelView.getContext()).asBitmap().load(str).into(channelView);

                str = item.cover.bg + "?w=" + w + "&h=" + h;
                Log.i(TAG, "cinema img:" + str);

                Target target = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        if( channelView.getContext() != null) {
                            BitmapDrawable background = new BitmapDrawable(channelView.getContext().getResources(), bitmap);
                            channelView.setBackground(background);
                        }
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                };
                // Picasso holds Targets weakly, so storing this one in the view's tag keeps it
                // reachable until the bitmap arrives.
                channelView.setTag(R.id.channelView, target);
                Picasso.get().load(str).into(target);



            }
            else {
                String str = item.getImage(bg) + "?w=" + w + "&h=" + h;
                Log.i(TAG, "cinema img:" + str);
                Glide.with( channelView.getContext()).asBitmap().load(str).into(channelView);
                channelView.setBackgroundColor(Color.parseColor("#cccccc"));
            }

        }catch (java.lang.NoSuchFieldError | RuntimeException e) {
            e.printStackTrace();
        }
    }

    private void updateView( Schedule schedule)
    {
        LinearLayout  lineLayout = (LinearLayout) itemView.findViewById(R.id.lineSee);
        if ( schedule.history == null)
        {
            itemView.findViewById(R.id.triangle).setVisibility(View.GONE);
            // With no history the bar collapses to zero width and the triangle hides, which resets
            // cards reused from watched entries.
            lineLayout.getLayoutParams().width = 0;
        }
        else {
            // The bar width is the card width times the watched fraction, computed in float.
            // Example: width 400 with 1800 of 3600 seconds gives 200.
            int nWidth = Math.round((float) itemView.getLayoutParams().width * schedule.history.seconds / schedule.duration);
            lineLayout.getLayoutParams().width = nWidth;
            Log.i(TAG, "nWidth:" + nWidth + " seconds:" + schedule.history.seconds);

            // The triangle shows once at least 80 percent has been watched. 1800 of 3600 is 50
            // percent, so it stays hidden.
            itemView.findViewById(R.id.triangle).setVisibility((schedule.history.seconds * 100f / schedule.duration) < 80? View.GONE: View.VISIBLE);
        }

    }

}
