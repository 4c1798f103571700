/*
 * Runs one phone payment from request to outcome. onCreateView reads the price, phone and pay form
 * from the launching intent and asks the first account for pay info; that callback stores payInfo
 * and starts showResult. showResult polls the transaction status, posting itself again every 5000
 * ms while it stays "in_progress", and hands off to showOk on "complete" or showFail on "error".
 * checkProcess is the shared stop flag that onDetach clears so the polling chain ends. showOk then
 * subscribes the user to the paid packet or packets and writes a "pay_state" extra into the
 * activity result.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Packet;
import ag.a24h.api.models.Subscription;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.tools.DataMain;
import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

//обработка процесса оплаты: опрашиваем сервер и отображаем статус
public class PaymentProcessFragment extends Base24hFragment {
    /**
     * Set only by the pay-info load callback; showResult reads its transaction, so polling can
     * start only after that callback has run.
     */
    private Users.Account.PayInfo payInfo;
    private TextView mMessage;
    /**
     * Price and phone are both read from the intent in onCreateView and reused in the status and
     * success texts.
     */
    private float price;
    private String phone;

    public PaymentProcessFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_payment_process, container, false);

        mMessage = mMainView.findViewById(R.id.messageText);

        // Cancel closes the hosting activity; showFail and showOk relabel this same button as the
        // OK action.
        mMainView.findViewById(R.id.settings_cancel).setOnClickListener(view -> {
            Metrics.event("press_cancel", 0);
            if (getActivity() == null) return;
            getActivity().finish();
        });

        if (getActivity() != null) {
            // The default result is set before anything loads, so closing early still reports
            // hide_dialog with no "pay_state" extra.
            getActivity().setResult(ActivityResult.hide_dialog.index());
            price = getActivity().getIntent().getFloatExtra("price", 0);
            // The intent holds the phone without the country code; "+7" is added here and stripped
            // again by substring(2) in showResult before masking.
            phone = "+7" + getActivity().getIntent().getStringExtra("phone");
            Users.Account.PayForms payForms;

            // Without a "payForms" extra, or with no user or accounts, no request is made and the
            // screen stays as inflated.
            if ((payForms = (Users.Account.PayForms) getActivity().getIntent().getSerializableExtra("payForms")) != null) {
                if (Users.user != null && Users.user.accounts != null) {
                    // Only the first account is used.
                    Users.user.accounts[0].loadPayInfoPhone(payForms, phone, price, new Users.Account.PayInfo.load() {
                        @Override
                        public void onLoad(Users.Account.PayInfo info) {
                            payInfo = info;
                            Log.i(TAG, "url:" + payInfo.full_url);
                            showResult();
                        }

                        @Override
                        public void onError(int code, Message error) {
                            // A null error falls back to a fixed message; otherwise
                            // error.error.message is shown as is.
                            if (error == null)
                                showFail("Ошибка платежа. Попробуйте позже");
                            else
                                showFail(error.error.message);
                        }
                    });
                }
            }
        }
        return mMainView;
    }

    /**
     * Polling guard: true until onDetach, and checked at the start of each showResult so a delayed
     * call that fires after detach does nothing.
     */
    private boolean checkProcess = true;

    /**
     * Switches the view to the failure state: loader hidden, done view shown with the warning
     * drawable, text set and the cancel button relabelled as OK. Nothing changes once the fragment
     * is detached.
     */
    private void showFail(String text) {
        if (getActivity() == null) return;
        Metrics.event("settings_payment_process_fail", 0);
        mMainView.findViewById(R.id.loader).setVisibility(View.GONE);
        mMainView.findViewById(R.id.done).setVisibility(View.VISIBLE);
        ((ImageView) mMainView.findViewById(R.id.done)).setImageDrawable(getResources().getDrawable(R.drawable.warning));

        mMessage.setText(text);

        ((Button) mMainView.findViewById(R.id.settings_cancel)).setText(R.string.settings_payment_ok);
        mMessage.setPadding(0, GlobalVar.scaleVal(120), 0, 0);

    }

    /**
     * Shows success with the formatted price, keeping the done view's current image. Then, if the
     * intent holds a "packet", it subscribes to it and reports the outcome through the activity
     * result.
     */
    private void showOk() {
        if (getActivity() == null) return;
        Metrics.event("settings_payment_process_ok", 0);
        mMainView.findViewById(R.id.loader).setVisibility(View.GONE);
        mMainView.findViewById(R.id.done).setVisibility(View.VISIBLE);
        mMessage.setText(getString(R.string.payment_phone_message_ok, GlobalVar.GlobalVars().app().amount(price)));
        ((Button) mMainView.findViewById(R.id.settings_cancel)).setText(R.string.settings_payment_ok);
        mMessage.setPadding(0, GlobalVar.scaleVal(120), 0, 0);

        if (getActivity() == null) return;
        DataObject item = (DataObject) getActivity().getIntent().getSerializableExtra("packet");
        if (item == null) return;
        Packet[] packet;
        //полученный пакет может быть сборным (QuickPackets) — тогда берём его массив пакетов
        if (item instanceof Channel.QuickPackets) {
            packet = ((Channel.QuickPackets) item).packets;
        } else {
            // A single Packet is wrapped in a one-element array so that Users.subscribes always
            // receives an array.
            packet = new Packet[]{(Packet) item};
        }

        // Shared by both callbacks; "pay_state" is 1 after a successful subscription and 2 after a
        // failed one.
        final Intent intent = new Intent();
        Users.subscribes(packet, new Subscription.Loader() {
            @Override
            public void onLoad(Subscription[] subs) {
                intent.putExtra("pay_state", 1);
                if (getActivity() == null) return;
                // The result is set before the data reload, so it is already in place if the
                // reload never calls back.
                getActivity().setResult(ActivityResult.hide_dialog.index(),intent);

                //перезагрузим данные и повторно выставим результат
                DataMain.instance().loadLightData(new DataMain.Loader() {
                    @Override
                    public void onLoad() {
                        if (getActivity() == null) return;
                        getActivity().setResult(ActivityResult.hide_dialog.index(), intent);
                    }

                    @Override
                    public void onInfo(String message) {
                        // Info messages go to the global alert and leave the result unchanged.
                        GlobalVar.GlobalVars().action("showAlertInfo", 0, new Message(new Message.Error(message)));
                    }

                    @Override
                    public void onError(int code, Message error) {
                        if (getActivity() == null) return;
                        // A failed reload still sets the result with pay_state 1, because the
                        // subscription itself succeeded.
                        getActivity().setResult(ActivityResult.hide_dialog.index(), intent);
                    }
                });

            }

            @Override
            public void onError(int code, Message error) {
                intent.putExtra("pay_state", 2);
                if (getActivity() == null) return;
                getActivity().setResult(ActivityResult.hide_dialog.index(), intent);
                ((ImageView) mMainView.findViewById(R.id.done)).setImageDrawable(getResources().getDrawable(R.drawable.warning));
                if (error != null) mMessage.setText(error.error.message);
            }
        });
    }

    /**
     * Polls the transaction. "in_progress" reschedules itself after 5000 ms, "complete" shows
     * success, "error" shows the failure, and any other status or an error ends polling with no
     * UI change.
     */
    private void showResult() {
        if (!checkProcess) return;
        payInfo.transaction.info(new Users.Account.Transaction.loadOne() {
            @Override
            public void onLoad(Users.Account.Transaction transaction) {
                Log.i(TAG, "url:" + transaction.status);
                if (getActivity() == null) return;
                // In the in_progress state each poll first posts the next one and then refreshes
                // the message with the transaction id, the price, the masked phone and the support
                // phone, or the support email when there is no phone.
                if (transaction.status.equals("in_progress")) {
                    new Handler().postDelayed(() -> {
                        showResult();
                    }, 5000);
                    mMessage.setVisibility(View.VISIBLE);
                    String mail = Users.user.provider.landing.support.email;
                    String contact = Users.user.provider.landing.support.phone != null ? Users.user.provider.landing.support.phone : mail;
                    mMessage.setText(getString(R.string.payment_phone_message, transaction.id, GlobalVar.GlobalVars().app().amount(price),
                            GlobalVar.maskedText2("+7 (000) 000-00-00", phone.substring(2)), contact));
                }
                if (transaction.status.equals("complete")) {
                    showOk();
                }
                if (transaction.status.equals("error"))
                    showFail(getString(R.string.payment_phone_message_error));

            }

            @Override
            public void onError(int code, Message error) {
                // The failure is passed to GlobalVar's error handler, and no further poll is
                // posted.
                GlobalVar.GlobalVars().error(error, 4L);
            }
        });
    }

    @Override
    public void onDetach() {
        // Clearing checkProcess makes an already posted delayed showResult return at once instead
        // of sending another request.
        super.onDetach();
        checkProcess = false;
    }
}
