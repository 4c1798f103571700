/*
 * Runs the screen where the user types a numeric login code or password, either on an on-screen
 * keypad or with hardware digit keys. Keypad clicks, long presses and key events become named
 * actions ("addChar", "delChar", "delCharAll"), and onEvent handles those same names by editing
 * mValue, the typed digits. After each edit, enableState sets whether the next button can be used,
 * based on the length, and showText renders the digits through the mask from R.string.app_code.
 * The header message depends on the auth type. The resend-password button is locked by
 * afterSending, which compares the current time with the send time kept in Login2Activity.
 */
package ag.a24h.v4.login;

import ag.a24h.Login2Activity;
import ag.a24h.R;
import ag.a24h.common.Base24hFragment;
import ag.a24h.v4.holders.NumberHolders;
import ag.common.models.JObject;
import ag.common.models.Simple;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.common.widget.ListHorizontal;
import ag.counters.Metrics;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

public class LoginCodeFragment extends Base24hFragment {
    static private final String TAG = LoginCodeFragment.class.getSimpleName();
    /**
     * Static, so it outlives each fragment instance: the first creation in the process is reported
     * as a page view and every later one as a return, each tagged with the incremented init_count.
     */
    static private boolean login_code = false;

    /**
     * Digits typed so far; starts empty and onEvent never lets it grow past
     * R.integer.app_code_len.
     */
    private String mValue = "";
    /**
     * Display mask where each "0" is a slot for a digit and any other character is copied as is;
     * onCreateView replaces this default with R.string.app_code before the first showText.
     */
    private String mMask = "000 000";
    /**
     * Set when R.integer.app_code_align is above zero; showTextValue then left-pads the value with
     * zeros to the full code length.
     */
    private boolean bAlign = false;
    private Button nButtonSend;
    private TextView mTextView;
    private TextView mTextView2;
    private ApiViewAdapter mCars;
    private ListHorizontal mNumsButton;
    /**
     * Per-instance flag, so the add_char metric is sent only for the first digit typed on this
     * fragment.
     */
    private boolean addChar = false;

    public static LoginCodeFragment instance() {
        return new LoginCodeFragment();
    }

    public LoginCodeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        if (login_code)
            Metrics.back("login_code", String.valueOf(init_count++));
        else {
            Metrics.page("login_code", String.valueOf(init_count++));
            login_code = true;
        }

        mMainView = inflater.inflate(R.layout.fragment_login_code, container, false);
        mTextView = mMainView.findViewById(R.id.value);
        mTextView2 = mMainView.findViewById(R.id.value2);
        // The code field width comes from an integer resource scaled through GlobalVar.scaleVal.
        mMainView.findViewById(R.id.textPhone).getLayoutParams().width =
                GlobalVar.scaleVal(getResources().getInteger(R.integer.app_code_width));

        Log.i(TAG, "width:" + mMainView.findViewById(R.id.textPhone).getLayoutParams().width);
        init();

        Log.i(TAG, getResources().getString(R.string.login_code));

        if (getActivity().getIntent().getBooleanExtra("enter_phone", false)) {
            // При флаге "enter_phone" меняем текст заголовка
            View mMainTitle = mMainView.findViewById(R.id.mainTitle);
            if (mMainTitle != null)
                ((TextView) mMainTitle).setText(R.string.enter_title);
        }
        String mPhone = GlobalVar.GlobalVars().getPrefStr("phone24h");
        bAlign = getResources().getInteger(R.integer.app_code_align) > 0;

        {
            String str = getString(R.string.app_code);
            mMask = str;
            mTextView2.setText(str);

            // The message under the title depends on the auth type: for phone it names the stored
            // number formatted with phone_mask_text, skipped when the number is null or shorter
            // than 8 characters; for login it shows the text built by getAuthShowText.
            switch (GlobalVar.GlobalVars().getAuthType()) {
                case phone:
                    if (mPhone != null && mPhone.length() >= 8) {
                        String maskedPhone = GlobalVar.maskedText(getString(R.string.phone_mask_text), mPhone);
                        if (getActivity() != null) {
                            String ms = getActivity().getResources().getString(R.string.login_code, maskedPhone);
                            ((TextView) mMainView.findViewById(R.id.codeMessage)).setText(ms);
                        }
                    }
                    break;
                case login:
                    mPhone = getAuthShowText(mPhone);
                    if (getActivity() != null) {
                        String ms = getActivity().getResources().getString(R.string.login_password, mPhone);
                        ((TextView) mMainView.findViewById(R.id.codeMessage)).setText(ms);
                    }
                    break;
            }
        }

        mNumsButton = mMainView.findViewById(R.id.numsButton);

        final LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        mNumsButton.setLayoutManager(llm);
        // Eleven keypad items: "1".."9" get ids 1..9, "0" gets id 0 and "<" gets -1, so the click
        // handler can treat a non-negative id as the digit itself and a negative one as delete.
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
                    // On a key that is not selected, the event stops here whenever
                    // mCars.updateFocus() returns true; otherwise only click actions change the
                    // value.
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
                NumberHolders.class, (int) numsName[0].getId(), true)).
                    setOnLongClickListener(holder -> {
                        // A long press on "<" (id -1) clears the whole value; other keys return
                        // false so the long press is not consumed.
                        if (holder.getItemId() == -1) {
                            action("delCharAll", 0);
                            return true;
                        }
                        return false;
                    });
        mNumsButton.setAdapter(mCars);

        mMainView.findViewById(R.id.btnBack).setOnClickListener(view -> action("backCode", 0));

        nButtonSend = mMainView.findViewById(R.id.btnPassword);
        {
            // При авторизации по логину кнопка отправки пароля не нужна
            if (GlobalVar.GlobalVars().getAuthType() == GlobalVar.AuthType.login)
                nButtonSend.setVisibility(View.GONE);
            else
                nButtonSend.setOnClickListener(view -> {
                    // afterSending runs right after the request so the button state is rebuilt
                    // from Login2Activity's send time.
                    Metrics.event("sendPassword", 0);
                    action("sendPassword", 0);
                    afterSending();
                });
        }

        mMainView.findViewById(R.id.nextButton).setOnClickListener(view -> {
            Metrics.event("next", 0);
            action("enter", 0);
        });

        // Initial state: next button matched to the restored length, resend countdown started or
        // cleared, masked text drawn.
        enableState();
        afterSending();
        showText();
        return mMainView;
    }

    /**
     * Raw digits, without mask characters or the zero padding used for display.
     */
    public String getCode() {
        return mValue;
    }

    /**
     * Returns the text unchanged when R.bool.app_auth_with_zero is false. Otherwise each "0" in
     * R.string.app_auth_mask takes the next character of the text, other mask characters are
     * copied, and slots left after the text runs out stay "0"; with mask "00-00" and "123" the
     * result is "12-30".
     */
    private String getAuthShowText(String phone) {
        String stAuthShow = getString(R.string.app_auth_mask);
        StringBuffer v = new StringBuffer();
        int nPos2 = 0;
        StringBuffer typed = new StringBuffer();
        // Подставляем символы в маску на места "0"
        if (!WinTools.getActivity().getResources().getBoolean(R.bool.app_auth_with_zero)) {
            return phone;
        }
        {
            int nPos1 = 0;
            while (nPos1 < stAuthShow.length()) {
                String szPos = stAuthShow.substring(nPos1, nPos1 + 1);
                if (szPos.equals("0")) {
                    if (phone.length() > nPos2) {
                        v.append(phone.substring(nPos2, ++nPos2));
                        typed.append(phone.substring(nPos2 - 1, nPos2));
                    } else {
                        v.append(stAuthShow.substring(nPos1, nPos1 + 1));
                    }
                } else {
                    v.append(stAuthShow.substring(nPos1, nPos1 + 1));
                    typed.append(stAuthShow.substring(nPos1, nPos1 + 1));
                }
                nPos1 += 1;
            }
        }
        return v.toString();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    /**
     * Only acts when hosted by Login2Activity; while less than 60000 ms have passed since its
     * nSendTime the method re-posts itself every second, so the countdown keeps updating until the
     * limit is reached.
     */
    private void afterSending() {
        // Запуск повторной отправки сообщения с паролем
        if (getActivity() != null && getActivity() instanceof Login2Activity) {
            long diff = System.currentTimeMillis() - ((Login2Activity) getActivity()).nSendTime;
            Log.i(TAG, "diff:" + diff);
            if (diff < 60000) {
                // Еще запрещена отправка повторная, ждем дальше
                mMainView.findViewById(R.id.btnPassword).setEnabled(false);
                mMainView.findViewById(R.id.btnPassword).setFocusable(false);
                // Seconds left use integer division: diff 12500 gives 60 - 12 = 48.
                nButtonSend.setText(getString(R.string.message_send_password_repeat, Math.round(60L - (diff / 1000))));
                new Handler().postDelayed(() -> afterSending(), 1000);
            } else {
                // время ожидания вышло, можно отправлять снова
                if (nButtonSend != null) {
                    nButtonSend.setText(getString(R.string.message_send_password));
                    nButtonSend.setEnabled(true);
                    mMainView.findViewById(R.id.btnPassword).setFocusable(true);
                }
            }
        }
    }

    /**
     * Back key handling and the back button both raise the same "backCode" action.
     */
    private void exit() {
        action("backCode", 0);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are handled; digits map by subtraction because KEYCODE_0..KEYCODE_9
        // and KEYCODE_NUMPAD_0..KEYCODE_NUMPAD_9 are each consecutive constants, e.g. KEYCODE_7 -
        // KEYCODE_0 = 7.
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
                    enableState();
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
                    enableState();
                    return true;
                case KeyEvent.KEYCODE_DEL:
                    action("delChar", 0);
                    enableState();
                    return true;
            }
        }
        // Unhandled keys still refresh the next button, then return false so normal handling
        // continues.
        enableState();
        return false;
    }

    /**
     * Renders the value through mMask into two views: mTextView gets the filled part, where every
     * non-"0" mask character is included even past the last digit, and mTextView2 gets the whole
     * mask with unfilled slots left as "0". With mask "000 000" and value "12", mTextView shows
     * "12 " and mTextView2 "120 000". Digits beyond the mask's slots are not shown.
     */
    private void showText() {

        StringBuffer v = new StringBuffer();
        StringBuffer typed = new StringBuffer();
        int nPos2 = 0;
        String val = showTextValue();
        {
            int nPos1 = 0;
            while (nPos1 < mMask.length()) {
                String szPos = mMask.substring(nPos1, nPos1 + 1);
                if (szPos.equals("0")) {
                    if (val.length() > nPos2) {
                        v.append(val.substring(nPos2, ++nPos2));
                        typed.append(val.substring(nPos2 - 1, nPos2));
                    } else {
                        v.append(mMask.substring(nPos1, nPos1 + 1));
                    }
                } else {
                    v.append(mMask.substring(nPos1, nPos1 + 1));
                    typed.append(mMask.substring(nPos1, nPos1 + 1));
                }
                nPos1 += 1;
            }
        }
        mTextView.setText(typed.toString());
        mTextView2.setText(v.toString());

    }

    /**
     * With bAlign and code length 6, "12" becomes "000012", so digits fill the rightmost slots; a
     * value already at full length gets no padding.
     */
    private String showTextValue() {
        int nlen = getResources().getInteger(R.integer.app_code_len);
        if (bAlign) {
            StringBuilder v = new StringBuilder();
            for (int i = 0; i < nlen - mValue.length(); i++)
                v.append("0");
            return v + mValue;
        } else
            return mValue;
    }

    /**
     * The next button is clickable, enabled and focusable only while the length lies between
     * R.integer.app_code_len_min and R.integer.app_code_len inclusive.
     */
    private void enableState() {
        if (mValue.length() <= getResources().getInteger(R.integer.app_code_len) &&
                mValue.length() >= getResources().getInteger(R.integer.app_code_len_min)) {
            mMainView.findViewById(R.id.nextButton).setClickable(true);
            mMainView.findViewById(R.id.nextButton).setEnabled(true);
            mMainView.findViewById(R.id.nextButton).setFocusable(true);
        } else {
            mMainView.findViewById(R.id.nextButton).setClickable(false);
            mMainView.findViewById(R.id.nextButton).setEnabled(false);
            mMainView.findViewById(R.id.nextButton).setFocusable(false);
        }
    }

    /* после нажатия кнопки выставляем корекктное состояние рамки для каждой кнопки */
    private void restoreFocusState() {
        // Only holders currently laid out are reset; items without a view holder are skipped.
        for (JObject item : mCars.getDataSet()) {
            JViewHolder child = (JViewHolder) mNumsButton.findViewHolderForItemId(item.getId());
            if (child != null) {
                if (child.itemView.isSelected())
                    child.itemView.setSelected(false);
                child.focus(false);
            }
        }
    }

    @Override
    protected void onEvent(String text, long value, Intent intent) {

        // Events arriving while the fragment has no activity are dropped, display included.
        if (getActivity() == null)
            return;
        switch (text) {
            case "addChar":
                if (!addChar) {
                    addChar = true;
                    Metrics.event("add_char", init_count);
                }
                // Digits past the maximum length are ignored, but the display is still redrawn
                // below.
                if (this.mValue.length() < getResources().getInteger(R.integer.app_code_len)) {
                    this.mValue = this.mValue + String.valueOf(value);
                }
                enableState();
                // On the last digit, focus moves to the next button and, 100 ms later,
                // restoreFocusState clears the keypad highlights.
                if (mValue.length() == getResources().getInteger(R.integer.app_code_len)) {
                    // Сброс выделения при вводе со всех кнопок
                    mMainView.findViewById(R.id.nextButton).requestFocus();
                    new Handler().postDelayed(() -> restoreFocusState(), 100);
                }
                break;
            // The value argument is ignored (clicking "<" passes -1); only the last character is
            // removed, and an empty value stays empty.
            case "delChar":
                if (this.mValue.length() > 0) {
                    this.mValue = this.mValue.substring(0, this.mValue.length() - 1);
                }
                enableState();
                break;
            case "delCharAll":
                this.mValue = "";
                enableState();
                break;
            // Returns before showText, so this event leaves the display untouched; unknown events
            // fall to default and just redraw.
            case "hideAlertError":
                return;
            default:
                break;
        }
        showText();
    }

}
