/*
 * Runs the phone number entry screen: digits are typed after a fixed prefix from
 * R.string.phone_pref, either on an on-screen keypad or with hardware digit keys. As on the code
 * screen, input becomes named actions, and onEvent applies those same names to mValue. enableState
 * then allows the next button only at an exact length, and showText renders the digits through
 * R.string.phone_mask. Next checks the full digit count and then either updates the current user's
 * phone or raises "EnterPhone". Back and skip either close the activity or ask to exit the app,
 * depending on the "enter_phone" intent flag.
 */
package ag.a24h.v4.login;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.events.ActivityResult;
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
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class LoginPhoneFragment extends Base24hFragment {
    /**
     * Digits after the prefix; onEvent caps them at R.integer.phone_len_mask.
     */
    private String mValue = "";
    private String mPref = "";

    /**
     * Prefix and digits joined, without the display mask.
     */
    public String getPhone() {
        return mPref + mValue;
    }

    private TextView mTextView;
    private TextView mTextView2;
    private ApiViewAdapter mCars;
    private ListHorizontal mNumsButton;
    private boolean addChar = false;

    /**
     * Shared by all instances: the first creation logs a page view, later ones a return.
     */
    static private boolean login_phone = false;

    public LoginPhoneFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        mMainView = inflater.inflate(R.layout.fragment_login_phone, container, false);
        init();

        if (login_phone)
            Metrics.back("login_phone", String.valueOf(init_count++));
        else {
            Metrics.page("login_phone", String.valueOf(init_count++));
            login_phone = true;
        }

        mPref = getString(R.string.phone_pref);

        mTextView = mMainView.findViewById(R.id.value);
        mTextView2 = mMainView.findViewById(R.id.value2);

        // The saved number is restored; only when it is longer than the prefix are its first
        // mPref.length() characters dropped, so a saved value no longer than the prefix is kept
        // whole.
        mValue = GlobalVar.GlobalVars().getPrefStr("phone24h");
        if (mPref.length() < mValue.length())
            mValue = mValue.substring(mPref.length());

        mNumsButton = mMainView.findViewById(R.id.numsButton);

        final LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        mNumsButton.setLayoutManager(llm);
        // Same keypad ids as the code screen: 1..9, 0 for "0", -1 for "<"; the adapter here
        // receives the id of the "9" item, 9.
        Simple[] numsName = new Simple[11];
        {
            String[] names = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "<"};

            for (int i = 0; i < numsName.length; i++) {
                numsName[i] = new Simple() {
                    @Override
                    public long getId() {
                        return id;
                    }
                };
                numsName[i].name = names[i];
                numsName[i].id = i + 1;
                if (names[i].equals("0"))
                    numsName[i].id = 0;
                if (names[i].equals("<"))
                    numsName[i].id = -1;
            }
        }
        (mCars = new ApiViewAdapter<>(
                numsName,
                (view, car, action) -> {
                    // A click on an unselected key stops here whenever mCars.updateFocus() returns
                    // true.
                    if (!view.isSelected()) {
                        if (mCars.updateFocus())
                            return;
                    }
                    if (action == FocusType.click)
                        if (car.getId() >= 0)
                            action("addChar", car.getId());
                        else
                            action("delChar", car.getId());
                },
                NumberHolders.class, (int) numsName[8].getId(), true)).
                    setOnLongClickListener(holder -> {
                        // Long press on "<" clears all digits; other keys leave the long press
                        // unconsumed.
                        if (holder.getItemId() == -1) {
                            action("delCharAll", 0);
                            return true;
                        }
                        return false;
                    });
        mNumsButton.setAdapter(mCars);

        // When opened with "enter_phone" the skip button reads as cancel; in both blocks its
        // listener calls exit.
        if (mMainView.findViewById(R.id.skipButton) != null) {
            if (getActivity() != null && getActivity().getIntent().getBooleanExtra("enter_phone", false))
                ((TextView) mMainView.findViewById(R.id.skipButton)).setText(R.string.bt_cancel);
            mMainView.findViewById(R.id.skipButton).setOnClickListener(view -> exit());
        }

        if (mMainView.findViewById(R.id.skipButton) != null) {
            mMainView.findViewById(R.id.skipButton).setOnClickListener(view -> {
                exit();
            });
        }

        mMainView.findViewById(R.id.nextButton).setOnClickListener(view -> {
            // Non-digits are stripped from prefix plus value, and the count must equal
            // phone_len_mask plus the prefix length; for example, a mask length of 10 with a
            // 1-character prefix needs 11 digits. A mismatch only shows an error dialog.
            String v = getPhone().replaceAll("[^0-9]+", "");
            if (v.length() != getResources().getInteger(R.integer.phone_len_mask) + mPref.length())
                WinTools.alert2(getResources().getString(R.string.title_error), getResources().getString(R.string.error_invalid_phone), (dialog, which) -> {
                });
            else
                enterPhone(v);
        });

        showText();
        enableState();

        return mMainView;
    }

    /**
     * With the "enter_phone" flag and a loaded user, the number goes to Users.user.updatePhone,
     * and the callback raises "newUser" on success or "EnterPhone" on error, with no metric. In
     * every other case the metric is logged and "EnterPhone" is raised at once.
     */
    private void enterPhone(String phone) {
        if (getActivity().getIntent().getBooleanExtra("enter_phone", false)) {
            if (Users.user != null) {
                Users.user.updatePhone(phone, new Users.UserLoad() {
                    @Override
                    public void onLoad(Users user) {
                        action("newUser", 0);
                    }

                    @Override
                    public void onError(int code, Message message) {
                        action("EnterPhone", 0);
                    }
                });
                return;
            }
        }

        Metrics.event("enter_phone", 0);
        action("EnterPhone", 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        enableState();
    }

    /**
     * Until the number is complete, or when the next button is missing, focus goes to the keypad
     * and to the holder at adapter position 8 (the "9" key) if laid out, returning false; with a
     * complete number it returns the next button's focus request.
     */
    @Override
    public boolean focus() {
        if (mMainView != null)
            mMainView.requestFocus();
        if (mValue.length() != getResources().getInteger(R.integer.phone_len_mask)) {
            if (mNumsButton != null) {
                mNumsButton.requestFocus();
            }
        } else if (mMainView.findViewById(R.id.nextButton) != null)
            return mMainView.findViewById(R.id.nextButton).requestFocus();

        if (mNumsButton != null) {
            RecyclerView.ViewHolder holder = mNumsButton.findViewHolderForAdapterPosition(8);
            if (holder != null)
                holder.itemView.requestFocus();
        }
        enableState();
        return false;
    }

    /**
     * With "enter_phone" the activity finishes with ActivityResult.none's index as its result;
     * otherwise the app's exit confirmation is shown.
     */
    private void exit() {
        if (getActivity() == null)
            return;

        if (getActivity().getIntent().getBooleanExtra("enter_phone", false)) {
            getActivity().setResult(ActivityResult.none.index());
            getActivity().finish();
        } else
            GlobalVar.GlobalVars().app().exitConfirm();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Same key mapping as the code screen; enableState is not called here because the edits in
        // onEvent refresh it.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (GlobalVar.isBack(event)) {
                exit();
                return true;
            }
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_2:
                case KeyEvent.KEYCODE_3:
                case KeyEvent.KEYCODE_4:
                case KeyEvent.KEYCODE_5:
                case KeyEvent.KEYCODE_6:
                case KeyEvent.KEYCODE_7:
                case KeyEvent.KEYCODE_8:
                case KeyEvent.KEYCODE_9:
                case KeyEvent.KEYCODE_0:
                case KeyEvent.KEYCODE_1:
                    action("addChar", event.getKeyCode() - KeyEvent.KEYCODE_0);
                    return true;
                case KeyEvent.KEYCODE_NUMPAD_0:
                case KeyEvent.KEYCODE_NUMPAD_1:
                case KeyEvent.KEYCODE_NUMPAD_2:
                case KeyEvent.KEYCODE_NUMPAD_3:
                case KeyEvent.KEYCODE_NUMPAD_4:
                case KeyEvent.KEYCODE_NUMPAD_5:
                case KeyEvent.KEYCODE_NUMPAD_6:
                case KeyEvent.KEYCODE_NUMPAD_7:
                case KeyEvent.KEYCODE_NUMPAD_8:
                case KeyEvent.KEYCODE_NUMPAD_9:
                    action("addChar", event.getKeyCode() - KeyEvent.KEYCODE_NUMPAD_0);
                    return true;
                case KeyEvent.KEYCODE_DEL:
                    action("delChar", 0);
                    return true;
            }
        }
        return false;
    }

    /**
     * Works like the code screen's renderer but uses R.string.phone_mask and no zero padding. For
     * a mask "000-000" and digits "1234", mTextView shows "123-4" and mTextView2 shows "123-400".
     */
    private void showText() {
        if (getActivity() == null)
            return;
        String mask = getString(R.string.phone_mask);
        StringBuilder v = new StringBuilder();
        StringBuilder typed = new StringBuilder();
        int nPos2 = 0;

        int nPos1 = 0;
        while (nPos1 < mask.length()) {
            String szPos = mask.substring(nPos1, nPos1 + 1);
            if (szPos.equals("0")) {
                if (mValue.length() > nPos2) {
                    v.append(mValue.substring(nPos2, ++nPos2));
                    typed.append(mValue.substring(nPos2 - 1, nPos2));
                } else
                    v.append(mask.substring(nPos1, nPos1 + 1));
            } else {
                v.append(mask.substring(nPos1, nPos1 + 1));
                // разделитель маски добавляем, только если после него уже есть введённые цифры
                if (mValue.length() > nPos2)
                    typed.append(mask.substring(nPos1, nPos1 + 1));
            }
            nPos1 += 1;
        }
        mTextView.setText(typed.toString());
        mTextView2.setText(v.toString());

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach comes before onCreateView, so mMainView may still be null here, and enableState
        // then returns early.
        enableState();
    }

    private void enableState() {
        if (mMainView == null)
            return;
        // Enabled only at exactly phone_len_mask digits; focus is requested only on the
        // disabled-to-enabled change, so later calls at full length don't move focus.
        if (mValue.length() == getResources().getInteger(R.integer.phone_len_mask)) {
            if (!mMainView.findViewById(R.id.nextButton).isEnabled()) {
                mMainView.findViewById(R.id.nextButton).setEnabled(true);
                mMainView.findViewById(R.id.nextButton).setFocusable(true);
                mMainView.findViewById(R.id.nextButton).requestFocus();
            }
        } else {
            mMainView.findViewById(R.id.nextButton).setEnabled(false);
            mMainView.findViewById(R.id.nextButton).setFocusable(false);
        }
    }

    @Override
    protected void onEvent(String text, long value, Intent intent) {

        if (getActivity() == null)
            return;
        switch (text) {
            case "addChar":
                if (!addChar) {
                    addChar = true;
                    Metrics.event("add_char", init_count);
                }
                // Digits beyond the full length are ignored, but the display is still redrawn.
                if (this.mValue.length() < getResources().getInteger(R.integer.phone_len_mask)) {
                    this.mValue = this.mValue + String.valueOf(value);
                }
                enableState();
                break;
            case "delChar":
                // enableState runs only when a digit was actually removed.
                if (this.mValue.length() > 0) {
                    this.mValue = this.mValue.substring(0, this.mValue.length() - 1);
                    enableState();
                }
                break;
            case "delCharAll":
                this.mValue = "";
                enableState();
                break;
            // Returns before showText, leaving the display as it was.
            case "hideAlertError":
                return;
            default:
                break;
        }
        showText();
    }

}
