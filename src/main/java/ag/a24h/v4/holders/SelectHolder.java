/*
 * Builds each action row in code as one focusable TextView, with sizes from GlobalVar.scaleVal,
 * and shows a Name item's name in it. focus only switches the text between dark and white; the
 * background comes from the settings_menu drawable.
 */
package ag.a24h.v4.holders;

import ag.a24h.R;
import ag.a24h.api.models.system.Name;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * One choice of a dialog's action list (Name items): a focusable text row, dark text when focused.
 */
public class SelectHolder extends JViewHolder {

    private SelectHolder(View view) {
        super(view);
    }

    public SelectHolder(ViewGroup parent, ApiViewAdapter adapter) {
        // A null parent gives a holder with no view.
        this(parent == null ? null : itemView(parent));
        this.adapter = adapter;
    }

    // Built in code: the row is a single TextView.
    private static View itemView(ViewGroup parent) {
        TextView view = new TextView(parent.getContext());
        // RecyclerView.LayoutParams because the row is attached directly to the RecyclerView: full
        // width, height taken from the text.
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setFocusable(true);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setPadding(GlobalVar.scaleVal(30), GlobalVar.scaleVal(14), GlobalVar.scaleVal(30), GlobalVar.scaleVal(14));
        // COMPLEX_UNIT_PX uses the scaled value as a raw pixel size, so it is not scaled again by
        // display density.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalVar.scaleVal(24));
        view.setTextColor(Color.parseColor("#ffffff"));
        view.setBackgroundResource(R.drawable.settings_menu);
        return view;
    }

    @Override
    public void focus(boolean focus) {
        ((TextView) itemView).setTextColor(Color.parseColor(focus ? "#212121" : "#ffffff"));
    }

    @Override
    public void draw(JObject object) {
        super.draw(object);
        ((TextView) itemView).setText(((Name) object).name);
    }
}
