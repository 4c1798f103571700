package ag.a24h;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ag.start.AppDriver;

/** Test helper: opens the main menu from the home screen with Back and moves down to an entry. */
public final class MainMenu {
    private MainMenu() {
    }

    /** Back opens the menu; Down moves to the first entry named item, OK opens it. */
    public static void open(AppDriver app, String item) {
        app.key(KeyEvent.KEYCODE_BACK).idle(500);
        for (int i = 0; i < 20 && !focused(app).equals(item); i++) app.key(KeyEvent.KEYCODE_DPAD_DOWN);
        if (!focused(app).equals(item)) throw new AssertionError("no menu entry " + item + ": " + app.texts());
        app.key(KeyEvent.KEYCODE_DPAD_CENTER).idle(2000);
    }

    /** The text of the focused view (the first text inside it). */
    public static String focused(AppDriver app) {
        View v = app.frontView() == null ? null : app.frontView().findFocus();
        String t = text(v);
        return t == null ? "" : t;
    }

    private static String text(View v) {
        if (v == null || !v.isShown()) return null;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) return ((TextView) v).getText().toString();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = text(((ViewGroup) v).getChildAt(i));
                if (t != null) return t;
            }
        }
        return null;
    }
}
