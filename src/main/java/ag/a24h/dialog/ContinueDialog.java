/*
 * Lists a video's history entries so the user can pick one to continue from. show copies the given
 * entries, appends one blank History, shows the dialog and only then fills the title and the list.
 * A pick arrives as a "play_history" event through EventDialog.call. It hands the chosen History
 * to the listener and dismisses, while the Cancel button just cancels.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.models.Video;
import ag.a24h.api.models.system.History;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.adapter.ContinueAdapter;
import ag.a24h.widgets.VerticalList;
import ag.common.tools.GlobalVar;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

public class ContinueDialog extends EventDialog {

    private static final String TAG = ContinueDialog.class.getSimpleName();

    public ContinueDialog(EventsActivity activity_){
        super(activity_);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_continue_dialog);
        init();
        Window window = getWindow();
        if (window != null) {
            window.setLayout(GlobalVar.scaleVal(1280), GlobalVar.scaleVal(720));
            window.setBackgroundDrawableResource(R.color.transparent);
        }
        findViewById(R.id.btnCancel).setOnClickListener(view -> {
            cancel();
        });
    }

    private void showDataVideo(){
        if (video != null && findViewById(R.id.title) != null) {
            ((TextView) findViewById(R.id.title)).setText(video.name);
        }
        VerticalList list = findViewById(R.id.listView);
        // showDataVideo runs after super.show because the views exist only once onCreate has run
        // on the first show.
        if (activity != null && list != null) {
            list.setLayoutManager(new LinearLayoutManager(activity));
            list.setAdapter(new ContinueAdapter(this.list));
        }
    }

    private OnSelectListener onSelectListener;
    /**
     * Обработка событий от активити
     * @param action - текущее событие
     * @param index - значение
     * @param data - сериалайс строки
     */
    @Override
    protected void onEvent(String action, long index, Intent data) {
        super.onEvent(action, index, data);
        // The entry comes from the "obj" extra, which call adds only for a non-null object;
        // without it the listener receives null.
        if ("play_history".equals(action)) {
            if (onSelectListener != null)
                onSelectListener.onSelect((History) data.getSerializableExtra("obj"));
            dismiss();
        }
    }

    private Video video;
    private History[] list;

    public interface OnSelectListener {
        void onSelect(History item);
    }


    /**
     * list_ must not be null. For three history entries the adapter gets four, the last one a
     * blank History. onSelect_ may be null, in which case a pick only dismisses the dialog.
     */
    public void show(Video video_, History[] list_, OnSelectListener onSelect_){
        onSelectListener = onSelect_;
        video = video_;
        list = new History[list_.length + 1];
        System.arraycopy(list_, 0, list, 0, list_.length);
        list[list_.length] = new History();
        super.show();
        showDataVideo();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Logs the id of the focused view on every key event, then leaves handling to the default
        // path.
        View focused = getCurrentFocus();
        if (focused != null)
            Log.i(TAG, "focus:" + focused.getId());
        return super.dispatchKeyEvent(event);
    }

}
