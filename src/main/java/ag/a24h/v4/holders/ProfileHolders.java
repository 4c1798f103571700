/*
 * Shows one profile tile and accepts either a Profiles.Profile or a Profiles wrapper. draw turns
 * both into a Profile, chooses a built-in drawable for special ids or loads the profile icon with
 * Picasso, and sets the name. focus scales the tile, widens the icon border, and raises the icon's
 * alpha and the text brightness.
 */
package ag.a24h.v4.holders;

import ag.a24h.R;
import ag.a24h.api.Profiles;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;

import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

public class ProfileHolders extends JViewHolder {
    private static final String TAG = ProfileHolders.class.getSimpleName();

    private ProfileHolders(View view) {
        super(view);
    }

    public ProfileHolders(ViewGroup parent, ApiViewAdapter adapter) {
        this(parent == null ? null : LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_v4_profile, parent, false));
        this.adapter = adapter;
    }

    @Override
    public void focus(boolean focus) {
        TextView name =  itemView.findViewById(R.id.name);

        CircleImageView icon =  itemView.findViewById(R.id.igView);
        if ( focus)
        {
            // A 100 ms animation scales the tile to 105 percent on focus, and another scales it
            // back to 100 percent on blur.
            itemView.animate().setDuration(100).scaleX(1.05f).scaleY(1.05f);

            icon.setBorderWidth( GlobalVar.scaleVal(2));
            icon.setAlpha(1f);
            name.setTextColor(Color.parseColor("#eeeeee"));
        }
        else {
            itemView.animate().setDuration(100).scaleX(1f).scaleY(1f);
            // A border width of zero removes the ring, and alpha 0.5 dims the icon.
            icon.setBorderWidth(  GlobalVar.scaleVal(0));
            icon.setAlpha(.5f);
            name.setTextColor(Color.parseColor("#606060"));
        }
    }

    @Override
    public void draw(JObject object) {
        super.draw(object);

        Profiles.Profile profile;
        if( object instanceof Profiles.Profile) {
            profile = ((Profiles.Profile) object);
            profile.name = profile.name;
        } else {
            profile = ((Profiles) object).profile;
            profile.name = ((Profiles) object).name;
            profile.icon = ((Profiles) object).icon;
        }
        ImageView iv = itemView.findViewById(R.id.igView);
        // Special ids: -1 select, 0 add, -2 select-and-save
        if(object instanceof Profiles.Profile) {
            // Profile ids are ints and have no select-and-save case. Any other id loads
            // profile.icon.
            switch(((Profiles.Profile)object).id) {
                case -1:
                    iv.setImageResource( R.drawable.select);
                    break;
                case 0:
                    iv.setImageResource( R.drawable.add);
                    break;
                default:
                    String str = profile.icon;
                        Log.i(TAG, "profile img:" + str);
                    // An IllegalStateException from Picasso is printed, and drawing continues to
                    // the name.
                    try {
                        Picasso.get().load(str).into(iv);
                    }catch (IllegalStateException e){
                        e.printStackTrace();
                    }
            }
        } else {

            // An OutOfMemoryError while setting a drawable or starting a load is printed, and the
            // name is still set below.
            try {
                // Wrapper ids are compared as strings from getStrId, and only this branch handles
                // "-2".
                switch(((Profiles)object).getStrId() ) {
                    case "0":
                        iv.setImageResource(R.drawable.add);
                        break;
                    case "-1":
                        iv.setImageResource(R.drawable.select);
                        break;
                    case "-2":
                        iv.setImageResource(R.drawable.selectsave);
                        break;
                    default:
                        String str = profile.icon;
                        try {
                            Picasso.get().load(str).into(iv);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }

                }
            }catch (OutOfMemoryError e){
                e.printStackTrace();
            }
        }

        ((TextView) itemView.findViewById(R.id.name)).setText( profile.name);
    }

}
