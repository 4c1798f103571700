package ag.a24h.widgets;

import ag.a24h.R;
import ag.a24h.a24hApplication;
import ag.a24h.common.Base24hFragment;
import ag.a24h.v4.holders.NumberHolders;
import ag.common.models.Simple;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * On-screen keyboard. Every key is sent to the activity's frames as "inputKey" with the KeyView as
 * object and 1 as value while shift is on. The host picks the keys with the intent extra (or the
 * action) "useNum": 1 is digits only, 2 starts on Latin letters, any other value on the local
 * letters; except for digits only, the last key switches between the charsets of
 * a24hApplication.getKeyboardCharsets(). "shift_up"/"shift_down" set shift, "useNumEnable" takes
 * focus and "pressCode" types the key of a hardware key code.
 */
public class KeyboardFragment extends Base24hFragment {

    public static class KeyView extends Simple {
        /**
         * KeyEvent code of a special key (KEYCODE_DEL for "<", KEYCODE_SPACE for "_"), 0 for a
         * character, -1 for the charset switch.
         */
        public final int code;

        public KeyView(long id, String name, int code) {
            super(id, name);
            this.code = code;
        }

        public String showValue() {
            return "_".equals(name) ? " " : name;
        }
    }

    private static final int SWITCH = -1;
    private RecyclerView grid;
    private int mode;
    // index for a24hApplication.getKeyboardChar: 0 local letters, 1 digits, 2 Latin letters
    private int charset;
    private boolean shift;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        grid = new RecyclerView(inflater.getContext());
        grid.setId(R.id.gridKeyboard);
        // a <fragment> tag gives the fragment's view the tag's id, so the grid sits in a frame
        android.widget.FrameLayout frame = new android.widget.FrameLayout(inflater.getContext());
        frame.addView(grid);
        mMainView = frame;
        if (getActivity() != null) {
            shift = getActivity().getIntent().getBooleanExtra("shift", false);
            setMode(getActivity().getIntent().getIntExtra("useNum", 0));
        }
        return frame;
    }

    private void setMode(int mode) {
        this.mode = mode;
        charset = mode == 1 ? 1 : mode == 2 ? 2 : 0;
        showKeys();
    }

    private void showKeys() {
        String[] chars = a24hApplication.getApplication().getKeyboardChar(charset);
        String[] titles = a24hApplication.getApplication().getKeyboardCharsets();
        boolean canSwitch = mode != 1 && titles.length > 1;
        KeyView[] keys = new KeyView[chars.length + (canSwitch ? 1 : 0)];
        for (int i = 0; i < chars.length; i++) {
            int code = "<".equals(chars[i]) ? KeyEvent.KEYCODE_DEL : "_".equals(chars[i]) ? KeyEvent.KEYCODE_SPACE : 0;
            keys[i] = new KeyView(i, chars[i], code);
        }
        if (canSwitch)
            keys[chars.length] = new KeyView(chars.length, titles[(charset + 1) % titles.length], SWITCH);

        // digits stay in one row; letters take six columns, as in the search keyboard
        grid.setLayoutManager(new GridLayoutManager(grid.getContext(), mode == 1 ? Math.max(1, keys.length) : 6));
        grid.setAdapter(new ApiViewAdapter<NumberHolders>(keys, (view, key, type) -> {
            if (type == FocusType.click) press((KeyView) key);
        }, NumberHolders.class, 0, true));
    }

    private void press(KeyView key) {
        if (key.code == SWITCH) {
            String[] titles = a24hApplication.getApplication().getKeyboardCharsets();
            charset = (charset + 1) % titles.length;
            showKeys();
            return;
        }
        action("inputKey", shift ? 1 : 0, key);
    }

    // the key typed by a hardware key: digits always, letters unless digits only, and delete
    private void pressCode(int keyCode) {
        String name = null;
        int code = 0;
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            name = String.valueOf(keyCode - KeyEvent.KEYCODE_0);
        } else if (mode != 1 && keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z) {
            name = String.valueOf((char) ('a' + keyCode - KeyEvent.KEYCODE_A));
        } else if (keyCode == KeyEvent.KEYCODE_DEL) {
            name = "<";
            code = KeyEvent.KEYCODE_DEL;
        }
        if (name != null) press(new KeyView(0, name, code));
    }

    @Override
    protected void onEvent(String action, long value, Intent intent) {
        super.onEvent(action, value, intent);
        switch (action) {
            case "useNum":
                setMode((int) value);
                break;
            case "useNumEnable":
                if (value != 0) focus();
                break;
            case "shift_up":
                shift = true;
                break;
            case "shift_down":
                shift = false;
                break;
            case "pressCode":
                pressCode((int) value);
                break;
        }
    }

    @Override
    public boolean focus() {
        return grid != null && grid.requestFocus();
    }
}
