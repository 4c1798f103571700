/*
 * Collects an account number as digits and shows it through a configurable mask before the user
 * moves on. Input comes from an on-screen horizontal keypad and from hardware number keys. Both
 * raise the addChar, delChar or delCharAll names through action, and onEvent handles those same
 * names by editing mValue. The value starts from the saved "phone24h" preference. After each edit,
 * showText redraws both text views and enableState decides whether the next button is enabled and
 * focused. The next button checks the length unless aligned mode is on, then raises "EnterCode".
 */
package ag.a24h.v4.login.fragment;

import ag.a24h.R;
import ag.a24h.common.Base24hFragment;
import ag.a24h.v4.holders.NumberHolders;
import ag.common.models.Simple;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.widget.ListHorizontal;
import ag.counters.Metrics;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

public class AuthorizationFragment extends Base24hFragment {
    /**
     * Adapter for the keypad list; the click lambda calls updateFocus on it, so it must be
     * assigned before any click arrives.
     */
    private ApiViewAdapter mCars;

    private TextView mTextView;
    private TextView mTextView2;
    /**
     * Entered digits. The addChar handler keeps its length at or below app_auth_len, but the saved
     * preference it starts from is not checked.
     */
    private String mValue = "";

    private ListHorizontal mNumsButton;
    /**
     * Aligned mode and the target length, read from resources in onCreateView; getPhone relies on
     * both.
     */
    private boolean bAlign = false;
    private int nLen = 0;

    /**
     * In aligned mode with app_auth_with_zero set, left-pads with zeros up to nLen, for example
     * nLen 8 and "123" give "00000123". A value already nLen long or longer gets no padding.
     * Otherwise returns mValue unchanged.
     */
    public String getPhone() {
        if (bAlign) {
            Resources res = WinTools.getActivity().getResources();
            final boolean bNil = res.getBoolean(R.bool.app_auth_with_zero);
            if (bNil) {
                StringBuilder out = new StringBuilder();
                for (int i = 0; i < nLen - mValue.length(); i++)
                    out.append("0");
                out.append(mValue);
                return out.toString();
            }
        }
        return mValue;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_authorization, container, false);
        init();
        bAlign = getResources().getInteger(R.integer.app_auth_align) == 1;
        nLen = getResources().getInteger(R.integer.app_auth_len);

        mTextView = mMainView.findViewById(R.id.value);
        mTextView2 = mMainView.findViewById(R.id.value2);
        // Restores the previously saved number so the user can edit it rather than retype it.
        mValue = GlobalVar.GlobalVars().getPrefStr("phone24h");
        mMainView.findViewById(R.id.textPhone).getLayoutParams().width = GlobalVar.scaleVal(getResources().getInteger(R.integer.app_auth_width));

        mNumsButton = mMainView.findViewById(R.id.numsButton);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        mNumsButton.setLayoutManager(layoutManager);

        // Eleven keys, where each key id is the digit it types ("1" to "9" get ids 1 to 9, "0"
        // gets 0) and backspace gets -1. This lets the click handler pass the id straight to
        // addChar as the digit.
        Simple[] data = new Simple[11];
        String[] names = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "<"};

        for (int i = 0; i < data.length; i++) {
            // getId is overridden to return the id field, so the ids set below are what the
            // adapter and click handler read.
            data[i] = new ag.common.models.Simple() {
                @Override
                public long getId() {
                    return id;
                }
            };
            data[i].name = names[i];
            data[i].id = i + 1;
            if (names[i].equals("0"))
                data[i].id = 0;

            if (names[i].equals("<"))
                data[i].id = -1;
        }
        mCars = new ApiViewAdapter<>(data, (view, item, event) -> {
            // If the clicked view is not yet selected and updateFocus reports a change, the event
            // ends there and nothing is typed.
            if (!view.isSelected()) {
                if (mCars.updateFocus())
                    return;
            }
            if (event == FocusType.click) {
                // A non-negative id is the digit to append; only backspace (-1) deletes.
                if (item.getId() >= 0)
                    action("addChar", item.getId());
                else
                    action("delChar", item.getId());
            }
        }, NumberHolders.class, (int) data[0].getId(), false);
        mNumsButton.setAdapter(mCars);
        // A long press on backspace clears the whole value; returning false leaves long presses on
        // digit keys unhandled here.
        mCars.setOnLongClickListener((ag.common.views.JViewHolder holder) -> {
            if (holder.getItemId() == -1L) {
                action("delCharAll", 0L);
                return true;
            }
            return false;
        });

        mMainView.findViewById(R.id.btnExit).setOnClickListener((v) -> {
            if (getActivity() != null) getActivity().finish();
        });

        mMainView.findViewById(R.id.nextButton).setOnClickListener(view -> {
            // Non-digits are stripped before the check. Outside aligned mode, the number must have
            // exactly app_auth_len digits or an error dialog is shown and nothing is raised.
            String str = getPhone();
            str = str.replaceAll("[^0-9]+","");
            if (getResources().getInteger(R.integer.app_auth_align) != 1) {
                if (str.length() != getResources().getInteger(R.integer.app_auth_len)) {
                    WinTools.alert2(getResources().getString(R.string.title_error), getResources().getString(R.string.error_invalid_account), (dialog, which) -> {
                    });
                    return;
                }
            }
            action("EnterCode", 0L);
        });
        showText();
        enableState(true);
        return mMainView;
    }

    private void exit() {
        // Passes the current init_count to the metric, then decrements it.
        Metrics.backPage(init_count--);
        GlobalVar.GlobalVars().app().exitConfirm();
    }

    @Override
    public boolean focus() {
        if (mMainView != null) {
            mMainView.requestFocus();
            // A value that is not six characters long sends focus to the keypad, and the method
            // then returns false. The enableState call after it may still move focus to the next
            // button when the length equals app_auth_len.
            if (mValue.length() != 6) {
                if (mNumsButton != null) mNumsButton.requestFocus();
            } else {
                if (mMainView.findViewById(R.id.nextButton) != null)
                    return mMainView.findViewById(R.id.nextButton).requestFocus();
            }
            enableState(true);
        }

        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (GlobalVar.isBack(event)) {
                exit();
                return true;
            }
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_0:
                case KeyEvent.KEYCODE_1:
                case KeyEvent.KEYCODE_2:
                case KeyEvent.KEYCODE_3:
                case KeyEvent.KEYCODE_4:
                case KeyEvent.KEYCODE_5:
                case KeyEvent.KEYCODE_6:
                case KeyEvent.KEYCODE_7:
                case KeyEvent.KEYCODE_8:
                case KeyEvent.KEYCODE_9:
                    // The digit key codes are consecutive, so subtracting KEYCODE_0 gives the
                    // digit: KEYCODE_7 gives 7.
                    action("addChar", event.getKeyCode() - KeyEvent.KEYCODE_0);
                    return true;
                case KeyEvent.KEYCODE_DEL:
                    action("delChar", 0);
                    return true;
            }
        }
        return false;
    }

    /**
     * Makes the "add_char" metric fire only on the first typed digit of this fragment instance.
     */
    private boolean addChar = false;

    /**
     * Every "0" in the mask is a digit slot and every other character is copied as is. str shows
     * only the filled slots, while maskPreview also shows the unfilled slots as mask characters. For
     * example, mask "(000) 000" and value "12" give str "(12) " and maskPreview "(120) 000".
     */
    private void showText() {
        String mMask = WinTools.getString(R.string.app_auth_mask);
        StringBuilder str = new StringBuilder();
        StringBuilder maskPreview = new StringBuilder();
        int nPos = 0;
        int nVal = 0;
        String c;
        int nNum = 0;

        // leading zeros fill the mask before the entered digits
        if (getResources().getInteger(R.integer.app_auth_align) == 1 && (getResources().getInteger(R.integer.app_auth_len) - mValue.length() > 0)) {
            // Number of padding zeros, written into the mask's digit slots from the left. nPos
            // records how many mask characters were used, so the second loop continues from there.
            // For mask "000-000", length 6 and value "12": nNum is 4, the first loop writes
            // "000-0" and stops with nPos 5, and the second loop adds "12", giving "000-012".
            nNum = getResources().getInteger(R.integer.app_auth_len) - mValue.length();
            for (int i = 0; i < mMask.length(); i++) {
                nPos++;
                c = mMask.substring(i, i + 1);
                if (c.equals("0")) {
                    maskPreview.append("0");
                    str.append("0");
                    if (--nNum == 0) break;
                } else {
                    maskPreview.append(mMask.substring(i, i + 1));
                    str.append(mMask.substring(i, i + 1));
                }
            }
        }
        for (int i = nPos; i < mMask.length(); i++) {
            c = mMask.substring(i, i + 1);
            if (c.equals("0")) {
                // nVal is post-incremented, so the comparison uses the old count and the substring
                // reads index nVal - 1.
                if (mValue.length() > nVal++) {
                    maskPreview.append(mValue.substring(nVal - 1, nVal));
                    str.append(mValue.substring(nVal - 1, nVal));
                } else {
                    maskPreview.append(mMask.substring(i, i + 1));
                }
            } else {
                maskPreview.append(mMask.substring(i, i + 1));
                str.append(mMask.substring(i, i + 1));
            }
        }
        if (mTextView != null)
            mTextView.setText(str.toString());
        if (mTextView2 != null)
            mTextView2.setText(maskPreview.toString());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Has no effect until onCreateView has set mMainView, because enableState returns early
        // while it is null.
        enableState(true);
    }

    /**
     * When the length equals app_auth_len, the next button is enabled and focused, but only if it
     * was disabled or bFocusAlways is set; other lengths disable it. In aligned mode it is then
     * re-enabled whatever the length.
     */
    private void enableState(boolean bFocusAlways) {
        if (mMainView == null) return;
        if (getActivity() == null) return;
        if (mValue.length() == getResources().getInteger(R.integer.app_auth_len)) {
            if (!mMainView.findViewById(R.id.nextButton).isEnabled() || bFocusAlways) {
                mMainView.findViewById(R.id.nextButton).setEnabled(true);
                mMainView.findViewById(R.id.nextButton).requestFocus();
            }
        } else {
            mMainView.findViewById(R.id.nextButton).setEnabled(false);
        }
        if (getResources().getInteger(R.integer.app_auth_align) == 1) {
            mMainView.findViewById(R.id.nextButton).setEnabled(true);
        }
    }

    @Override
    protected void onEvent(String event, long value, Intent data) {
        if (getActivity() == null) return;
        switch (event) {
            case "delCharAll":

                mValue = "";
                enableState(false);
                break;
            case "addChar":
                if (!addChar) {
                    addChar = true;
                    Metrics.event("add_char", init_count);
                }
                // Digits beyond app_auth_len are dropped silently, although the metric above has
                // already fired.
                if (mValue.length() < getResources().getInteger(R.integer.app_auth_len)) {
                    mValue += String.valueOf(value);
                }
                enableState(false);
                break;
            case "delChar":
                if (mValue.length() > 0)
                    mValue = mValue.substring(0, mValue.length() - 1);
                enableState(false);
                break;
        }
        // Runs for every event name that gets past the activity check, including unknown ones.
        showText();
    }
}
