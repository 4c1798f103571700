/*
 * Shows the main menu layout in a dialog scaled to a 1280x720 design size and logs a metric each
 * time it is shown. On dismiss it first removes the menu fragment, because that fragment is
 * registered with the activity's fragment manager rather than with the dialog.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.common.EventsActivity;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class MainMenuDialog extends Dialog {
    private final EventsActivity eventsActivity;

    public MainMenuDialog(EventsActivity activity) {
        super(activity, R.style.full_screen_dialog);
        this.eventsActivity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fragment_main_menu_dialog);
        final Window window = getWindow();
        if (window != null) {
            final int w = 1280;
            int h = 720;

            // The 1280x720 design size is converted with GlobalVar.scaleVal, the same way the
            // other dialogs size their windows.
            window.setLayout(
                    GlobalVar.scaleVal(w),
                    GlobalVar.scaleVal(h)
            );
            window.getAttributes().windowAnimations = R.style.MenuDialogTheme;
            window.setBackgroundDrawableResource(R.color.MenuDialogThemeColor);
        }

    }

    @Override
    public void show() {
        Metrics.event("main_menu_dialog", 0);
        super.show();
    }

    @Override
    public void dismiss() {
        if (eventsActivity != null) {
            FragmentManager m = eventsActivity.getSupportFragmentManager();
            Fragment f = m.findFragmentById(R.id.MainMenuFragment2);
            if (f != null) {
                FragmentTransaction fragmentTransaction = m.beginTransaction();
                fragmentTransaction.remove(f);
                // commitAllowingStateLoss lets the removal go through even after the activity has
                // saved its state, where commit would throw.
                fragmentTransaction.commitAllowingStateLoss();
            }
        }
        super.dismiss();
    }
}
