/*
 * Shows the current channel's name, number and logo in a small panel, driven by events delivered
 * to onEvent. A "view_channels" event looks the channel up by the event id. A "channel" event
 * reads the saved "channel" preference (default 1) and redraws on the UI thread. showLogo draws
 * one of three things: a two-layer logo (foreground from cover.color_bg, background bitmap from
 * cover.bg), a single "blackback" image on a grey fill, or an empty view when neither exists.
 * onCreateView must run before any event, since showLogo uses the views it looks up.
 */
package ag.a24h.frame;

import ag.a24h.R;
import ag.a24h.api.models.Channel;
import ag.a24h.common.Base24hFragment;
import ag.a24h.tools.DataMain;
import ag.common.tools.GlobalVar;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class ChannelFragment extends Base24hFragment {
    private static final String TAG = ChannelFragment.class.getSimpleName();
    private View mMain;
    private TextView channelView;
    private TextView numberView;
    /**
     * Holds the Picasso target for the logo background so it stays reachable until the load
     * finishes; each showLogo call replaces it.
     */
    private Target bgTarget;

    @Override
    protected void onEvent(String event, long id, Intent intent) {
        Channel ch = null;
        switch (event) {
            case "view_channels": // выбор канала пользователем
                ch = DataMain.instance().get(id);
                if (ch != null) {
                    showLogo(ch);
                }
                break;

            case "guideUpdate":
                break;

            // The redraw is posted with runOnUiThread so view changes happen on the main thread.
            // It is skipped when no activity is attached or the saved id matches no channel.
            case "channel":
                long channelId = GlobalVar.GlobalVars().getPrefInt("channel", 1);
                Channel channel = DataMain.instance().get(channelId);
                android.app.Activity activity = getActivity();
                if (channel != null && activity != null) {
                    activity.runOnUiThread(()-> {
                        showLogo(channel);
                    });
                }
                break;
        }

    }

    private void showLogo(Channel ch) {
        // A detached fragment returns here, before any view or resource access.
        if (getActivity() == null) {return;};
        channelView.setText(ch.name);
        numberView.setText(String.valueOf(ch.num));

        ImageView image = mMain.findViewById(R.id.channelLogo);
        // Both layers request the same 150×84 size scaled by GlobalVar.scaleVal, so the background
        // bitmap and the foreground logo line up.
        int fullWidth = GlobalVar.scaleVal(150);
        int fullHeight = GlobalVar.scaleVal(84);
        if (ch.cover != null && ch.cover.color_bg != null) {
            String url = ch.cover.color_bg + "?w=" + fullWidth + "&h=" + fullHeight;
            Glide.with(image.getContext()).asBitmap().load(url).into(image);
            String bg  = ch.cover.bg + "?w=" + fullWidth + "&h=" + fullHeight;
            bgTarget = new Target() {
                @Override
                public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                    // The loaded bitmap becomes the ImageView's background, so the Glide-loaded
                    // color_bg image is drawn on top of it.
                    Drawable drawable =  new BitmapDrawable(image.getContext().getResources(), bitmap);
                    image.setBackground(drawable);
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) { }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {  }
            };
            Picasso.get().load(bg).into(bgTarget);
        }else{
            String url = ch.getImage("blackback");
            // Without a usable "blackback" URL, the view gets a transparent background and no
            // bitmap, so an earlier channel's logo does not remain.
            if (url != null && !url.isEmpty()) {
                url += "?w=" + fullWidth + "&h=" + fullHeight;
                Log.i(TAG, "cinema img:" + url);
                Glide.with(image.getContext()).asBitmap().load(url).into(image);
                image.setBackgroundColor(Color.parseColor("#cccccc"));
            } else {
                image.setBackgroundColor(getResources().getColor(R.color.transparent));
                image.setImageBitmap(null);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMain = inflater.inflate( R.layout.fragment_channel, container, false);
        init();

        numberView = mMain.findViewById( R.id.channel_number);
        channelView = mMain.findViewById( R.id.channel_title);
        return mMain;
    }

}
