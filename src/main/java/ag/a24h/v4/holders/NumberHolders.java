/*
 * Draws one key of an on-screen keyboard from a Simple value. "<" shows a backspace icon, "_" a
 * space icon, and any other name shows as text. draw resizes the key for the two icon keys and
 * restores the layout's own width and left margin for text keys; focus then recolours whichever
 * view that key uses. draw must run before focus, which reads the stored value.
 */
package ag.a24h.v4.holders;

import ag.a24h.R;
import ag.common.models.JObject;
import ag.common.models.Simple;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class NumberHolders extends JViewHolder {
    private Simple obj;
    /**
     * Set on the first draw, so savedWidth and savedLeftMargin hold the inflated layout values
     * before any key changes them. A recycled holder keeps them.
     */
    private boolean layoutSaved;
    private int savedWidth;
    private int savedLeftMargin;


    private NumberHolders(View view) {
        super(view);
    }

    public NumberHolders(ViewGroup parent, ApiViewAdapter adapter) {
        this(parent == null ? null : LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_num, parent, false));
        this.adapter = adapter;
    }

    @Override
    public void focus(boolean focus) {

        // The same three-way choice as in draw decides which view is recoloured.
        if (obj.name.equals("<")){
            if (focus) {
                ((ImageView) itemView.findViewById(R.id.backSpace)).setColorFilter(Color.parseColor("#606060"));
            } else {
                ((ImageView) itemView.findViewById(R.id.backSpace)).setColorFilter(Color.parseColor("#AAEEEEEE"));
            }
        } else if (obj.name.equals("_")){
            if (focus) {
                ((ImageView) itemView.findViewById(R.id.space)).setColorFilter(Color.parseColor("#606060"));
            } else {
                ((ImageView) itemView.findViewById(R.id.space)).setColorFilter(Color.parseColor("#AAEEEEEE"));
            }
         } else {
            if (focus) {
                ((TextView) itemView.findViewById(R.id.catName)).setTextColor(Color.parseColor("#606060"));
            } else {
                ((TextView) itemView.findViewById(R.id.catName)).setTextColor(Color.parseColor("#AAEEEEEE"));
            }
        }
    }

    @Override
    public void draw(JObject object) {
        super.draw(object);
        obj = (Simple) object;
        if (!layoutSaved) {
            layoutSaved = true;
            savedWidth = itemView.getLayoutParams().width;
            savedLeftMargin = ((ViewGroup.MarginLayoutParams) this.itemView.getLayoutParams()).leftMargin;
        }

        // After the switch, every branch writes the name into catName, even when that view is
        // hidden.
        switch (obj.name) {
            case "<":
                itemView.findViewById(R.id.backSpace).setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.space).setVisibility(View.GONE);
                itemView.findViewById(R.id.catName).setVisibility(View.GONE);
                ((ViewGroup.MarginLayoutParams) this.itemView.getLayoutParams()).leftMargin = GlobalVar.scaleVal(25);
                // Backspace gets an extra left margin and a narrower width, both scaled. Text keys
                // put the saved values back.
                itemView.getLayoutParams().width = GlobalVar.scaleVal(75);
                break;
            case "_":
                itemView.findViewById(R.id.space).setVisibility(View.VISIBLE);
                // Space changes only the width and keeps whatever left margin the params already
                // hold. It also starts the icon in the light tint, which focus later overwrites.
                itemView.getLayoutParams().width = GlobalVar.scaleVal(80);
                itemView.findViewById(R.id.backSpace).setVisibility(View.GONE);
                itemView.findViewById(R.id.catName).setVisibility(View.GONE);
                ((ImageView) itemView.findViewById(R.id.space)).setColorFilter(Color.parseColor("#eeeeee"));
                break;
            default:
                ((TextView) itemView.findViewById(R.id.catName)).setText(obj.name);
                itemView.findViewById(R.id.catName).setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.backSpace).setVisibility(View.GONE);
                itemView.findViewById(R.id.space).setVisibility(View.GONE);
                ((ViewGroup.MarginLayoutParams) this.itemView.getLayoutParams()).leftMargin = savedLeftMargin;
                itemView.getLayoutParams().width = savedWidth;
                break;
        }
        ((TextView) itemView.findViewById(R.id.catName)).setText(obj.name);
    }
}
