/*
 * Lists the current PlaybackOptions audio tracks in a full-screen dialog with a transparent
 * background. It closes when a "play_language" event arrives and records metrics on opening, on
 * selection and on every dismissal.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.adapter.LanguageAdapter;
import ag.a24h.widgets.VerticalList;
import ag.counters.Metrics;
import ag.service.PlaybackOptions;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.gson.Gson;

public class LanguageFragment extends EventDialog {
    private static final String TAG = LanguageFragment.class.getSimpleName();

    /**
     * Package-private; MoreDialog creates it from its audio button.
     */
    LanguageFragment(EventsActivity activity) {
        super(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Metrics.page("audio_language", 0);

        setContentView(R.layout.dialog_language);
        init();

        Window window = getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(R.color.transparent);
        }

        VerticalList listView = findViewById(R.id.listView);
        listView.setLayoutManager(new LinearLayoutManager(getOwnerActivity()));
        // The adapter gets the audioTracks list as it is at creation, and the same list is logged
        // as JSON just below.
        listView.setAdapter(new LanguageAdapter(PlaybackOptions.audioTracks));

        Log.i(TAG, new Gson().toJson(PlaybackOptions.audioTracks));

        ((TextView)findViewById(R.id.title)).setText(R.string.dialog_language);
        findViewById(R.id.btnCancel).setOnClickListener(view -> cancel());
    }

    @Override
    protected void onEvent(String action, long data, Intent intent) {
        super.onEvent(action, data, intent);
        // The selection metric and log come before dismiss, which then adds its own back metric.
        if ("play_language".equals(action)) {
            Metrics.page("select_audio_language", 0);
            Log.i(TAG, "play_language:" + data);
            dismiss();
        }
    }

    /**
     * Runs for every close, including cancel from the button, so each close reports a back move to
     * "play".
     */
    @Override
    public void dismiss() {
        super.dismiss();
        Metrics.back("play", "0");
    }
}
