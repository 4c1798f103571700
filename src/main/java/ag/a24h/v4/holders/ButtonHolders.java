/*
 * Shows a Simple item's name on a text button and styles it by focus. Focused, the row gets a
 * light background and gray text. Unfocused, the background is cleared and the label takes a color
 * list that follows the view's selected state. draw restyles after each bind, so a reused row gets
 * the look that matches its current focus.
 */
package ag.a24h.v4.holders;

import ag.a24h.R;
import ag.common.models.JObject;
import ag.common.models.Simple;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Text button of a horizontal button list (the keyboard charset tabs of the search screen). The
 * selected (active) button keeps a brighter label than the others.
 */
public class ButtonHolders extends JViewHolder {

    /**
     * White for state_selected, a dimmer translucent gray otherwise; the empty state set matches
     * every state, so it has to come last.
     */
    private static final ColorStateList labelColors = new ColorStateList(
            new int[][]{new int[]{android.R.attr.state_selected}, new int[]{}},
            new int[]{Color.parseColor("#ffffff"), Color.parseColor("#88eeeeee")});

    private ButtonHolders(View view) {
        super(view);
    }

    public ButtonHolders(ViewGroup parent, ApiViewAdapter adapter) {
        this(parent == null ? null : LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_v4_button, parent, false));
        this.adapter = adapter;
    }

    @Override
    public void focus(boolean focus) {
        TextView name = itemView.findViewById(R.id.buttonName);
        if (focus) {
            itemView.setBackgroundColor(Color.parseColor("#eeeeee"));
            name.setTextColor(Color.parseColor("#606060"));
        } else {
            itemView.setBackgroundColor(Color.TRANSPARENT);
            name.setTextColor(labelColors);
        }
    }

    @Override
    public void draw(JObject object) {
        super.draw(object);
        ((TextView) itemView.findViewById(R.id.buttonName)).setText(((Simple) object).name);
        focus(itemView.isFocused());
    }
}
