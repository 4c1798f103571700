/*
 * Full-screen menu with continue, settings and main-page buttons, plus exit and audio-language
 * buttons when they apply. Each button logs a Metrics event, may post a GlobalVar action, and
 * dismisses, and every dismissal posts "more_dialog_hide". Exit is wired only when the activity's
 * intent carries FirstStart=true; audio is shown only with more than one audio track.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.events.ActivityResult;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;
import ag.service.PlaybackOptions;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class MoreDialog extends Dialog {
    /**
     * The host activity: its intent decides the exit button, it receives the exit result, and it
     * is cast to EventsActivity for the language dialog.
     */
    private final Activity c;

    public MoreDialog(Activity activity) {
        super(activity, R.style.full_screen_dialog);
        c = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fragment_more_dialog);

        Metrics.page("more_dialog", 0);

        if (getWindow() != null) {
            getWindow().setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT
            );
        }

        findViewById(R.id.main).setVisibility(View.VISIBLE);

        findViewById(R.id.continue_button).setOnClickListener(view -> {
            Metrics.event("continue_play", 0);
            dismiss();
        });

        findViewById(R.id.settings_button).setOnClickListener(view -> {
            Metrics.event("settings", 0);
            GlobalVar.GlobalVars().action("showSettings", 0);
            dismiss();
        });

        findViewById(R.id.all_button).setOnClickListener(view -> {
            Metrics.event("main_page", 0);
            GlobalVar.GlobalVars().action("showMain", 0);
            dismiss();
        });

        if (c.getIntent().getBooleanExtra("FirstStart", false)) {
            findViewById(R.id.exit_button).setOnClickListener(view -> {
                Metrics.event("exit_app", 0);
                // The result code is set before finishing so the caller sees exit_app; finish is
                // posted so it runs after this click and the dismissal have completed.
                c.setResult(ActivityResult.exit_app.index());
                dismiss();
                new Handler().post(c::finish);
            });
        } else {
            findViewById(R.id.exit_button).setVisibility(View.GONE);
        }

        // With zero or one track there is nothing to choose, so the button is hidden.
        if (PlaybackOptions.audioTracks.size() > 1) {
            findViewById(R.id.audio_button).setVisibility(View.VISIBLE);
            findViewById(R.id.audio_button).setOnClickListener(view -> {
                Metrics.event("audio", 0);
                // This dialog is dismissed first, so "more_dialog_hide" is posted before the
                // language dialog appears.
                this.dismiss();
                new LanguageFragment((EventsActivity) c).show();
            });
        } else {
            findViewById(R.id.audio_button).setVisibility(View.GONE);
        }

    }

    @Override
    public void dismiss() {
        // Posted on every close path, including each button handler above.
        GlobalVar.GlobalVars().action("more_dialog_hide", 0, null);
        super.dismiss();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }
}
