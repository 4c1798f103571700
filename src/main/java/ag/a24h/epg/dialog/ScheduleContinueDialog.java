package ag.a24h.epg.dialog;

import ag.a24h.R;
import ag.a24h.api.models.Schedule;
import ag.a24h.api.models.system.History;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.EventDialog;
import ag.a24h.dialog.adapter.ContinueAdapter;
import ag.a24h.widgets.VerticalList;
import ag.common.tools.GlobalVar;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * Archive programme with a stored position: offers to continue from each stored History or to
 * play from the start (the empty History with id 0 appended as the last row).
 */
public class ScheduleContinueDialog extends EventDialog {

    private static final String TAG = ScheduleContinueDialog.class.getSimpleName();

    private Schedule schedule;
    private History[] list;
    private OnSelectListener onSelectListener;

    public interface OnSelectListener {
        void onSelect(History item);
    }

    public ScheduleContinueDialog(EventsActivity activity_) {
        super(activity_, R.style.full_screen_dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_schedule_continue);
        Window window = getWindow();
        if (window != null) {
            window.setLayout(GlobalVar.scaleVal(1280), GlobalVar.scaleVal(720));
            window.setBackgroundDrawableResource(R.color.transparent);
        }
        findViewById(R.id.btnCancel).setOnClickListener(view -> cancel());
    }

    /**
     * histories_ must not be null. The copy gets an empty History appended as its last row.
     * A stored entry with id 0 becomes -1, since id 0 means "from the start".
     */
    public void setSchedule(Schedule schedule_, History[] histories_) {
        schedule = schedule_;
        for (History history : histories_)
            if (history.id == 0) history.id = -1;
        list = new History[histories_.length + 1];
        System.arraycopy(histories_, 0, list, 0, histories_.length);
        list[histories_.length] = new History();
    }

    private void showData() {
        TextView title = findViewById(R.id.title);
        if (title != null && schedule != null && schedule.program != null)
            title.setText(schedule.program.name);
        TextView time = findViewById(R.id.time);
        if (time != null && schedule != null)
            time.setText(schedule.time() + " - " + schedule.timeEnd());
        VerticalList listView = findViewById(R.id.listView);
        if (listView != null) {
            listView.setLayoutManager(new LinearLayoutManager(activity));
            listView.setAdapter(new ContinueAdapter(list));
            listView.requestFocus();
        }
    }

    @Override
    protected void onEvent(String action, long index, Intent data) {
        super.onEvent(action, index, data);
        // ContinueAdapter raises "play_history" with the chosen History in the "obj" extra.
        if ("play_history".equals(action)) {
            History history = (History) data.getSerializableExtra("obj");
            if (onSelectListener != null && history != null)
                onSelectListener.onSelect(history);
            dismiss();
        }
    }

    public void show(OnSelectListener onSelect_) {
        onSelectListener = onSelect_;
        // The first show runs onCreate, which inflates the views that showData fills.
        super.show();
        showData();
    }
}
