// Stand-in for the Toasty library (es.dmoral:toasty, not served): error and info toasts over
// android.widget.Toast. Where the system still gives the toast a view (text toasts of apps that
// target API 29 or lower), it is coloured by kind, gets an icon and the configured text size and
// typeface; otherwise the toast shows as a plain system text toast.
package es.dmoral.toasty;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class Toasty {
    private static final int ERROR_COLOR = Color.parseColor("#D32F2F");
    private static final int INFO_COLOR = Color.parseColor("#1976D2");

    private static boolean tintIcon = true;
    private static int textSize = 16;
    private static Typeface typeface = null;

    public static Toast error(Context context, CharSequence message) {
        return error(context, message, Toast.LENGTH_SHORT);
    }

    public static Toast error(Context context, CharSequence message, int duration) {
        return make(context, message, duration, ERROR_COLOR, android.R.drawable.ic_dialog_alert);
    }

    public static Toast info(Context context, CharSequence message) {
        return info(context, message, Toast.LENGTH_SHORT);
    }

    public static Toast info(Context context, CharSequence message, int duration) {
        return make(context, message, duration, INFO_COLOR, android.R.drawable.ic_dialog_info);
    }

    @SuppressWarnings("deprecation")
    private static Toast make(Context context, CharSequence message, int duration, int color, int iconRes) {
        Toast toast = Toast.makeText(context, message, duration);
        View view = toast.getView();
        if (view == null) return toast;
        if (view.getBackground() != null) view.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        else view.setBackgroundColor(color);
        TextView text = view.findViewById(android.R.id.message);
        if (text != null) {
            text.setTextColor(Color.WHITE);
            text.setTextSize(textSize);
            if (typeface != null) text.setTypeface(typeface);
            Drawable icon = context.getResources().getDrawable(iconRes).mutate();
            if (tintIcon) icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            text.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            text.setCompoundDrawablePadding(text.getPaddingLeft());
        }
        return toast;
    }

    /** Settings for all later toasts; they take effect on apply(). */
    public static class Config {
        private boolean tintIcon = Toasty.tintIcon;
        private int textSize = Toasty.textSize;
        private Typeface typeface = Toasty.typeface;

        public static Config getInstance() {
            return new Config();
        }

        public Config tintIcon(boolean tintIcon) { this.tintIcon = tintIcon; return this; }
        public Config setTextSize(int sizeInSp) { textSize = sizeInSp; return this; }
        public Config setToastTypeface(Typeface typeface) { this.typeface = typeface; return this; }

        public void apply() {
            Toasty.tintIcon = tintIcon;
            Toasty.textSize = textSize;
            Toasty.typeface = typeface;
        }
    }
}
