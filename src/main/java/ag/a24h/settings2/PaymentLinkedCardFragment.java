/*
 * Pays the intent's price with the user's first saved card, without a web form, and reports the
 * outcome. onCreateView requests pay info for that card on the first account. On success,
 * showResult polls the transaction every five seconds until its status is complete or error, then
 * switches the screen to showOk or showError. The state field is set to 1 only in showOk, and it
 * decides whether the button press is logged as press_ok or press_cancel.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.events.ActivityResult;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class PaymentLinkedCardFragment extends Base24hFragment {

    private TextView mMessage;
    private Users.Account.PayInfo payInfo;
    private float price;
    /**
     * 0 until the payment completes, then 1; it is read only when logging the button's metric.
     */
    private int state = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_payment_linked_card, container, false);
        init();

        mMessage = (TextView) mMainView.findViewById(R.id.messageText);


        mMainView.findViewById(R.id.settings_cancel).setOnClickListener(v -> {
            Metrics.event(state == 1 ? "press_ok" : "press_cancel", 0);
            if (getActivity() != null)
                getActivity().finish();
        });

        if (getActivity() != null) {
            // A default hide_dialog result is set so that finishing at any point still returns a
            // result code.
            getActivity().setResult(ActivityResult.hide_dialog.index());

            price = getActivity().getIntent().getFloatExtra("price", 0);

            // The payment always uses the first stored card and the first account.
            final Users.Card card = Users.cards[0];
            Users.user.accounts[0].loadPayInfoLink(card.id, price, new Users.Account.PayInfo.load() {
                @Override
                public void onLoad(Users.Account.PayInfo one) {
                    payInfo = one;
                    Log.i(TAG, "url:" + one.full_url);
                    showResult();
                }

                @Override
                public void onError(int code, Message error) {
                    showError();
                    GlobalVar.GlobalVars().error(error, 4);
                }
            });


        }


        return mMainView;
    }

    private void showError() {
        Metrics.event("process_fail", 0);
        // The loader and done views are used without null checks, so the layout must contain both.
        mMainView.findViewById(R.id.loader).setVisibility(View.GONE);
        mMainView.findViewById(R.id.done).setVisibility(View.VISIBLE);

        ((ImageView) mMainView.findViewById(R.id.done)).setImageDrawable(getResources().getDrawable(R.drawable.warning));
        mMessage.setText(getString(R.string.payment_phone_message_error));

        mMessage.setPadding(0, GlobalVar.scaleVal(120), 0, 0);
    }

    private void showOk() {
        Metrics.event("process_ok", 0);
        state = 1;
        mMainView.findViewById(R.id.loader).setVisibility(View.GONE);
        mMainView.findViewById(R.id.done).setVisibility(View.VISIBLE);
        // The success message shows the formatted price, and the button label changes to the OK
        // text to match the press_ok metric logged in state 1.
        mMessage.setText(getString(R.string.payment_phone_message_ok, GlobalVar.GlobalVars().app().amount(price)));
        ((Button) mMainView.findViewById(R.id.settings_cancel)).setText(R.string.settings_payment_ok);

        mMessage.setPadding(0, GlobalVar.scaleVal(120), 0, 0);
    }

    /**
     * Polls the transaction status: in_progress schedules another check after 5000 ms, while
     * complete and error end with the matching screen. Any other status stops polling silently. A
     * failed status request hides the loader, reports the error and stops polling rather than
     * retrying.
     */
    private void showResult() {
        payInfo.transaction.info(new Users.Account.Transaction.loadOne() {
            @Override
            public void onLoad(final Users.Account.Transaction value) {
                Log.i(TAG, "url:" + value.status);
                if (value.status.equals("in_progress"))
                    new Handler().postDelayed(() -> showResult(), 5000);
                if (value.status.equals("complete"))
                    showOk();
                if (value.status.equals("error"))
                    showError();
            }

            @Override
            public void onError(int code, Message error) {
                mMainView.findViewById(R.id.loader).setVisibility(View.GONE);
                GlobalVar.GlobalVars().error(error, 4);
            }
        });
    }
}
