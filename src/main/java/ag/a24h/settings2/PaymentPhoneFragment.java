/*
 * Collects a phone number for paying by phone, prefilled from the user's stored phone. The number
 * is passed on to settings page 320 together with the price, pay forms and packet from the
 * launching intent. showValue enables the next button only once ten digits are present and
 * displays the digits through a +7 mask.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Users;
import ag.a24h.api.models.Channel;
import ag.a24h.settings2.widgets.PaymentInputFragment;
import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PaymentPhoneFragment extends PaymentInputFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = super.onCreateView(inflater, container, savedInstanceState);

        if (Users.user != null) {
            // A null phone becomes empty. A stored number longer than ten characters is first
            // displayed as is, then loses its first character; for example, 79001234567 becomes
            // 9001234567, the ten digits that fill the +7 mask.
            value = Users.user.phone;
            if (value == null) value = "";
            if (value.length() > 10) {
                showValue();
                value = value.substring(1);
                btnNext.requestFocus();
            }
            maxValue = 11;

            if (mMainView != null) {

                TextView title = (TextView) mMainView.findViewById(R.id.title);
                title.setText(R.string.settings_payment_sbol);
                LinearLayout.LayoutParams lay = (LinearLayout.LayoutParams)mMainView.findViewById(R.id.buttons).getLayoutParams();
                lay.setMargins(0, GlobalVar.scaleVal(70), 0, 0);
                showValue();
            }
        } else {
            getActivity().finish();
        }

        return mMainView;
    }

    @Override
    protected void showValue() {
        // Enabling and focus follow the same threshold: with 9 digits the button is disabled and
        // unfocusable, and with 10 or more it is enabled and takes focus.
        btnNext.setEnabled(value.length() >= 10);
        btnNext.setFocusable(value.length() >= 10);
        if (btnNext.isFocusable())
            btnNext.requestFocus();

        String text = GlobalVar.maskedText2("+7 (000) 000-00-00", value);
        valueShow.setText(text);
    }

    @Override
    protected void pay(boolean subscribe) {
        super.pay(subscribe);
        if (getActivity() == null)
            return;

        // The packet is only logged here, and only when it is a QuickPackets; it is forwarded
        // unchanged below.
        DataObject packet = (DataObject) getActivity().getIntent().getSerializableExtra("packet");
        if (packet != null) {
            if (packet instanceof Channel.QuickPackets) {
                Log.i(TAG, "Packet:" + ((Channel.QuickPackets) packet).getTitle());
            }
        }

        // The price comes from the launching intent, defaulting to 0, because the entered value
        // here is the phone number.
        float price = getActivity().getIntent().getFloatExtra("price", 0);
        Intent myIn = new Intent(getActivity(), Settings2Activity.class);
        myIn.putExtra("page", 320);
        myIn.putExtra("price", price);
        myIn.putExtra("payForms", getActivity().getIntent().getSerializableExtra("payForms"));
        myIn.putExtra("packet", getActivity().getIntent().getSerializableExtra("packet"));
        myIn.putExtra("phone", value);
        startActivityForResult(myIn, 100);
    }
}
