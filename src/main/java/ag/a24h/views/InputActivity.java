/*
 * Edits a text value with an on-screen keyboard and returns it. The starting text comes from the
 * "name" extra. Key presses arrive through call() as "inputKey" actions carrying a
 * KeyboardFragment.KeyView; they append or delete characters and send "shift_up" or "shift_down"
 * actions. The next button returns the value as "newName" with the change_name result code, while
 * exit finishes without setting a result.
 */
package ag.a24h.views;

import ag.a24h.R;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.widgets.KeyboardFragment;
import ag.common.models.JObject;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

public class InputActivity extends EventsActivity {
    private String value;
    private TextView valueShow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Metrics.page("input", String.valueOf(init_count++));

        // Chosen from the default_language string resource: "BG" gives 5, "RO" gives 6 and any
        // other value gives 4.
        int useNum;
        switch (getString(R.string.default_language)) {
            case "BG":
                useNum = 5;
                break;
            case "RO":
                useNum = 6;
                break;
            default:
                useNum = 4;
        }

        // Put on this activity's own intent before setContentView inflates the layout, so they are
        // already present for anything that reads the intent during inflation.
        getIntent().putExtra("useNum", useNum);
        getIntent().putExtra("shift", false);

        setContentView(R.layout.activity_input);

        valueShow = findViewById(R.id.value);
        // The edited text starts from the "name" extra; valueShow and tv refer to the same view.
        value = getIntent().getStringExtra("name");

        TextView tv = findViewById(R.id.value);
        tv.setText(value);

        findViewById(R.id.btnExit).setOnClickListener(v -> {
            finish();
        });

        findViewById(R.id.btnNext).setOnClickListener(v -> {
            Metrics.event("input_action_ok", 0L);
            Intent intent = new Intent();
            intent.putExtra("newName", value);
            setResult(ActivityResult.change_name.index(), intent);
            finish();
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sent once onCreate has finished.
        action("useNum", 3);
    }

    @Override
    public void call(String action, long id, JObject obj) {
        if ("inputKey".equals(action)) {
            KeyboardFragment.KeyView btn = (KeyboardFragment.KeyView) obj;
            // KEYCODE_DEL is the backspace key
            if (btn.code == KeyEvent.KEYCODE_DEL) {
                // Deleting from an empty value does nothing; deleting the last character sends
                // "shift_up".
                if (value.length() > 0) {
                    value = value.substring(0, value.length() - 1);
                    if (value.length() == 0) {
                        action("shift_up", 0);
                    }
                }
            } else {
                String newValue = value;
                String val = btn.showValue();
                // A non-zero id upper-cases the key's text before it is appended.
                if (id != 0) val = val.toUpperCase();
                newValue += val;
                // The append is kept only while the result stays under 64 characters, e.g. a
                // 63-character value rejects any further key; each accepted key sends
                // "shift_down".
                if (newValue.length() < 64) {
                    value = newValue;
                    action("shift_down", 0);
                }
            }
            // The display refreshes after every key, even a rejected one.
            showValue();
        }
    }

    private void showValue() {
        valueShow.setText(value);
    }
}
