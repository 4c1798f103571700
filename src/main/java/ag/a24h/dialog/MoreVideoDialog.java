/*
 * Dialog scaled to 1280x720 that hosts an episode list fragment. Callers move its selection with
 * select, and a "hide_mode_video" event closes it.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.models.Video;
import ag.a24h.common.EventsActivity;
import ag.a24h.v5.archive.EpisodeFragment;
import ag.common.tools.GlobalVar;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

public class MoreVideoDialog extends EventDialog {
    private EpisodeFragment atvFragment;

    public MoreVideoDialog(EventsActivity activity) {
        super(activity, R.style.full_screen_dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_fragment_more_video);

        if (getWindow() != null) {
            getWindow().setLayout(GlobalVar.scaleVal(1280), GlobalVar.scaleVal(720));
            getWindow().getAttributes().windowAnimations = R.style.ScheduleTheme;
            getWindow().setBackgroundDrawableResource(R.color.MenuDialogThemeColor);
        }

        // Looked up in the activity's fragment manager; it stays null until onCreate runs, so
        // select only works after the dialog has been shown.
        atvFragment = (EpisodeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.productList);
    }

    /**
     *
     * @param episode - Select the episode on list
     *
     */
    public void select(Video.Episode episode) {
        // Forwards the episode straight to the hosted fragment.
        atvFragment.select(episode);
    }

    @Override
    protected void onEvent(String action, long data, Intent intent) {
        super.onEvent(action, data, intent);
        // Uses cancel rather than dismiss, so a registered cancel listener also runs.
        if ("hide_mode_video".equals(action)) {
            this.cancel();
        }
    }
}
