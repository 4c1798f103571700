/*
 * Collects a payment amount through the inherited input screen and, when pay is triggered, opens
 * another settings page to carry out the payment. The pay forms read from the launching intent in
 * onCreateView decide two things: the layout, and which page number pay requests. The extra notice
 * and no-card button appear only when pay forms exist without phone support. Because of this, pay
 * relies on onCreateView having run first. The entered amount, the subscribe flag, the pay forms
 * and the packet from the launching intent are all forwarded as extras.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Users;
import ag.a24h.settings2.widgets.PaymentInputFragment;
import ag.a24h.widgets.H24tvButton;
import ag.common.tools.GlobalVar;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class PaymentAmountFragment extends PaymentInputFragment {

    /**
     * Read from the launching intent's payment extra in onCreateView; null means no pay forms were
     * supplied, which pay maps to page 304.
     */
    private Users.Account.PayForms payForms;

    @Override
    protected void pay(boolean subscribe) {
        super.pay(subscribe);
        if (getActivity() == null)
            return;

        Intent myIn = new Intent(getActivity(), Settings2Activity.class);

        // Page choice: no pay forms gives 304, pay forms that report a phone give 302, and all
        // other pay forms give 303.
        if(payForms == null)
            myIn.putExtra("page", 304);
        else
            if (payForms.hasPhone() )
                myIn.putExtra("page", 302);
            else
                myIn.putExtra("page", 303);
        // An empty entry is forwarded as 0 so Float.valueOf does not throw NumberFormatException;
        // an entry of "150" is forwarded as 150.0f.
        if( value.isEmpty())
            value = "0";
        myIn.putExtra("payForms", payForms);
        myIn.putExtra("payment_subscribe", subscribe);
        myIn.putExtra("price", Float.valueOf(value));
        myIn.putExtra("packet", getActivity().getIntent().getSerializableExtra("packet"));
        startActivityForResult(myIn, 100);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = super.onCreateView(inflater, container, savedInstanceState);
        if (getActivity() == null)
            return mMainView;
        payForms = (Users.Account.PayForms) getActivity().getIntent().getSerializableExtra("payment");
        H24tvButton btnNoCard = mMainView.findViewById(R.id.btSubmitNoCard);

        // The access notice and the no-card button are shown only when pay forms exist and lack
        // phone support; the use_save_card resource flag then decides the button's final
        // visibility.
        if (payForms != null && !payForms.hasPhone()) {
            paymentAccess.setVisibility(View.VISIBLE);
            Spanned text = Html.fromHtml(getString(R.string.settings_payment_access));
            paymentAccess.setText(text);
            btnNoCard.setVisibility(View.VISIBLE);
            btnNoCard.setFocusable(true);

            if(mMainView.findViewById(R.id.btSubmitNoCard) != null)
                mMainView.findViewById(R.id.btSubmitNoCard).setVisibility(getResources().getBoolean(R.bool.use_save_card) ? View.VISIBLE : View.GONE);


        } else {
            // Without the notice, the button row is pushed down by a top margin of
            // GlobalVar.scaleVal(120).
            LinearLayout.LayoutParams lay = (LinearLayout.LayoutParams)mMainView.findViewById(R.id.buttons).getLayoutParams();
            lay.setMargins(0, GlobalVar.scaleVal(120), 0, 0);
        }
        return mMainView;
    }
}
