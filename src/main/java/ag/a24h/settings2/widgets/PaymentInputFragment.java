package ag.a24h.settings2.widgets;

import ag.a24h.R;
import ag.a24h.common.Base24hFragment;
import ag.a24h.widgets.H24tvButton;
import ag.a24h.widgets.KeyboardFragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Base of the payment pages that take a number (the amount, the phone) from the digit keyboard.
 * Subclasses read value, may change showValue() and maxValue, and do the payment in pay().
 */
public class PaymentInputFragment extends Base24hFragment {

    protected TextView valueShow;
    protected TextView paymentAccess;
    protected H24tvButton btnNext;
    /**
     * Typed digits. A key that would make it maxValue characters long is ignored.
     */
    protected String value = "";
    protected int maxValue = 6;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The keyboard of the layout reads its mode from the activity intent: 1 is digits only.
        if (getActivity() != null)
            getActivity().getIntent().putExtra("useNum", 1);
        mMainView = inflater.inflate(R.layout.fragment_payment_input, container, false);
        init();

        ((TextView) mMainView.findViewById(R.id.title)).setText(R.string.settings_payment_amount);
        valueShow = mMainView.findViewById(R.id.value);
        paymentAccess = mMainView.findViewById(R.id.paymentAccess);
        btnNext = mMainView.findViewById(R.id.btnNext);
        // Next saves the card where the build offers saved cards; the second button pays without.
        btnNext.setOnClickListener(v -> pay(getResources().getBoolean(R.bool.use_save_card)));
        mMainView.findViewById(R.id.btSubmitNoCard).setOnClickListener(v -> pay(false));
        showValue();
        return mMainView;
    }

    protected void showValue() {
        valueShow.setText(value);
    }

    protected void pay(boolean subscribe) {
        Log.i(TAG, "pay value:" + value + " save card:" + subscribe);
    }

    @Override
    protected void onEvent(String event, long id, Intent obj) {
        super.onEvent(event, id, obj);
        if ("inputKey".equals(event)) {
            KeyboardFragment.KeyView keyView = (KeyboardFragment.KeyView) obj.getSerializableExtra("obj");
            if (keyView == null)
                return;
            // KEYCODE_DEL removes the last digit.
            if (keyView.code == KeyEvent.KEYCODE_DEL) {
                if (value.length() > 0)
                    value = value.substring(0, value.length() - 1);
            } else {
                String newValue = value + keyView.showValue();
                if (newValue.length() < maxValue)
                    value = newValue;
            }
            showValue();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Digit and delete keys of the remote are typed through the keyboard.
        if (event.getAction() == KeyEvent.ACTION_DOWN)
            action("pressCode", event.getKeyCode());
        return super.dispatchKeyEvent(event);
    }
}
