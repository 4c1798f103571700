/*
 * Shows a web payment form and turns its page navigation into a payment outcome. onCreateView
 * requests pay info for the first account, using the pay forms, price and subscribe flag from the
 * launching intent. It loads the returned URL into a WebView whose client routes every navigation
 * through checkUrl. checkUrl maps URL fragments to payOk or showError, or, on the result page with
 * a known transaction, to payStatus, which polls every second until the status is complete or
 * error. payOk subscribes the user to the packet passed in the intent, reloads data and stores an
 * activity result carrying a pay_state extra.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import es.dmoral.toasty.Toasty;

public class PaymentCardFragment extends Base24hFragment {
    private static final String TAG = Settings2Activity.class.getSimpleName();
    /**
     * Set from the pay info response; if it is still null when the result page is reached,
     * checkUrl skips polling and treats the payment as done.
     */
    protected Users.Account.Transaction transaction;
    /**
     * Amount taken from the intent's price extra, defaulting to 0; it is sent with the pay info
     * request and shown in the success message.
     */
    protected float price = 0;
    private WebView wb;
    private TextView mMessage;
    /**
     * Ensures the add_char metric is sent for the first key press only.
     */
    private boolean addChar = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Any RuntimeException during setup replaces the view with an empty one and finishes the
        // activity with the error_web_form result.
        try {
            mMainView = inflater.inflate(R.layout.fragment_payment_card, container, false);
            wb = ((WebView) mMainView.findViewById(R.id.wb));
            mMessage = (TextView) mMainView.findViewById(R.id.messageText);
            wb.setWebViewClient(new MyWebViewClient());
            wb.getSettings().setJavaScriptEnabled(true);
            wb.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            wb.setInitialScale(150);
            init();
            if (getActivity() != null) {
                // A default hide_dialog result is set up front so that leaving before payment
                // still returns a result code; payOk later replaces it with one carrying
                // pay_state.
                getActivity().setResult(ActivityResult.hide_dialog.index());
                price = getActivity().getIntent().getFloatExtra("price", 0);

                boolean subscribe = getActivity().getIntent().getBooleanExtra("payment_subscribe", false);

                final Users.Account.PayForms payForms = (Users.Account.PayForms) getActivity().getIntent().getSerializableExtra("payForms");

                // Pay info is requested only when pay forms, a user and an accounts array all
                // exist, otherwise the WebView stays empty; only the first account is used.
                if (payForms != null && Users.user != null && Users.user.accounts != null) {
                    Users.user.accounts[0].loadPayInfo(payForms, price, subscribe, new Users.Account.PayInfo.load() {
                        @Override
                        public void onLoad(Users.Account.PayInfo one) {
                            Log.i(TAG, "url:" + one.url);
                            wb.loadUrl(one.url);
                            // Kept so that checkUrl can poll this transaction's status once the
                            // result page is reached.
                            transaction = one.transaction;
                        }

                        @Override
                        public void onError(int code, Message error) {
                            GlobalVar.GlobalVars().error(error, 2);
                        }
                    });
                }

                mMainView.findViewById(R.id.settings_cancel).setOnClickListener(v -> {
                    Metrics.event("press_ok", 0);
                    if (getActivity() != null)
                        getActivity().finish();
                });
            }
        } catch (RuntimeException e) {
            mMainView = new View(getContext());
            if (getActivity() != null) {
                getActivity().setResult(ActivityResult.error_web_form.index());
                getActivity().finish();
            }
        }
        return mMainView;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events count, so a press and its release are not both counted; the first
        // one is reported with the inherited init_count value.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (!addChar) {
                addChar = true;
                Metrics.event("add_char", init_count);
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Classifies a navigated URL by substring: success.html and form24htv/ok/ mean success,
     * error.html and /fail mean failure, and result.cfm means success that may still need
     * confirming. The checks are independent ifs, so a URL matching several patterns runs each
     * matching branch in order; a URL containing both /form/error.html and /fail calls showError
     * twice.
     */
    private void checkUrl(final String url) {
        if (getActivity() == null)
            return;
        Log.i(TAG, "result:" + url);
        if (url.contains("/form/success.html")) {
            mMainView.findViewById(R.id.paymentResult).setVisibility(View.VISIBLE);
            mMainView.findViewById(R.id.settings_cancel).requestFocus();
            payOk();
        }
        if (url.contains("/form/error.html")) {
            showError();
        }
        if (url.contains("/fail")) {
            showError();
        }
        if (url.contains("form24htv/ok/")) {
            mMainView.findViewById(R.id.paymentResult).setVisibility(View.VISIBLE);
            mMainView.findViewById(R.id.settings_cancel).requestFocus();
            payOk();
        }

        // On the result page the outcome is confirmed by polling the transaction when one is
        // known; without one, success is assumed straight away.
        if (url.contains("/result.cfm")) {
            mMainView.findViewById(R.id.paymentResult).setVisibility(View.VISIBLE);
            mMainView.findViewById(R.id.settings_cancel).requestFocus();
            if (transaction != null)
                payStatus();
            else
                payOk();
        }
    }

    /**
     * Polls the transaction: complete calls payOk, error calls showError, and both in_progress and
     * a failed status request retry after 1000 ms. Any other status value stops polling without
     * changing the screen. Each retry is posted through a new Handler, which binds to the calling
     * thread's looper.
     */
    protected void payStatus() {
        transaction.info(new Users.Account.Transaction.loadOne() {
            @Override
            public void onLoad(final Users.Account.Transaction value) {
                Log.i(TAG, "one.status:" + value.status);
                switch (value.status) {
                    case "complete":
                        payOk();
                        break;
                    case "in_progress":
                        new Handler().postDelayed(() -> payStatus(), 1000);
                        break;
                    case "error":
                        showError();
                        break;
                }
            }

            @Override
            public void onError(int code, Message error) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        payStatus();
                    }
                }, 1000);
            }
        });

    }

    /**
     * Hides the loader and the WebView, then shows the warning icon and the error message; the
     * loader and icon are touched only if the layout contains them.
     */
    private void showError() {
        Metrics.event("pay_error", 0);
        if (mMainView.findViewById(R.id.loader) != null)
            mMainView.findViewById(R.id.loader).setVisibility(View.GONE);
        if (mMainView.findViewById(R.id.done) != null) {
            mMainView.findViewById(R.id.done).setVisibility(View.VISIBLE);
            ((ImageView) mMainView.findViewById(R.id.done)).setImageDrawable(getResources().getDrawable(R.drawable.warning));
        }
        wb.setVisibility(View.GONE);
        mMessage.setText(getString(R.string.payment_phone_message_error));
        mMessage.setPadding(0, GlobalVar.scaleVal(120), 0, 0);
    }

    /**
     * Hides the form and, when the launching intent carried a packet, subscribes the user to it. A
     * QuickPackets object contributes its packet array, while any other packet object is cast to a
     * single Packet. The success icon and amount message are shown at once, before the
     * subscription call returns.
     */
    private void payOk() {
        Metrics.event("pay_ok", 0);
        if (getActivity() == null)
            return;
        wb.setVisibility(View.GONE);
        final DataObject packet = (DataObject) getActivity().getIntent().getSerializableExtra("packet");
        if (packet != null) {
            Packet[] packets = null;

            if (packet instanceof Channel.QuickPackets) {
                packets = ((Channel.QuickPackets) packet).packets;
            } else {
                packets = new Packet[1];
                packets[0] = (Packet) packet;
            }

            final Intent ret = new Intent();

            Users.subscribes(packets, new Subscription.Loader() {
                @Override
                public void onLoad(Subscription[] subscriptions) {


                    // pay_state 1 marks a successful subscription. The result is set again after
                    // the light data reload, whether the reload succeeds or fails, so the caller
                    // receives the same intent either way.
                    ret.putExtra("pay_state", 1);
                    if (getActivity() != null)
                        getActivity().setResult(ActivityResult.hide_dialog.index(), ret);


                    DataMain.instance().loadLightData(new DataMain.Loader() {
                        @Override
                        public void onLoad() {
                            if (getActivity() != null)
                                getActivity().setResult(ActivityResult.hide_dialog.index(), ret);
                        }

                        @Override
                        public void onInfo(String info) {
                            // Informational text from the reload is passed to the global
                            // showAlertInfo action, wrapped in a Message.
                            GlobalVar.GlobalVars().action("showAlertInfo", 0, new Message(new Message.Error(info)));
                        }

                        @Override
                        public void onError(int code, Message error) {
                            if (getActivity() != null)
                                getActivity().setResult(ActivityResult.hide_dialog.index(), ret);
                        }
                    });
                }

                @Override
                public void onError(int code, Message error) {
                    // pay_state 2 marks a subscription failure after the payment itself went
                    // through; the server's error text is shown as a toast when an error object is
                    // present.
                    ret.putExtra("pay_state", 2);
                    if (getActivity() != null) {
                        getActivity().setResult(ActivityResult.hide_dialog.index(), ret);
                        if (error != null) {
                            Toasty.info(getActivity(), error.error.message).show();
                        }
                    }
                }
            });

            if (mMainView.findViewById(R.id.done) != null) {
                mMainView.findViewById(R.id.done).setVisibility(View.VISIBLE);
                ((ImageView) mMainView.findViewById(R.id.done)).setImageDrawable(getResources().getDrawable(R.drawable.done));
            }

            mMessage.setText(getString(R.string.payment_phone_message_ok, GlobalVar.GlobalVars().app().amount(price)));
            mMessage.setPadding(0, GlobalVar.scaleVal(120), 0, 0);
        } else {
            // Without a packet there is nothing to subscribe to, so only the success display is
            // shown.
            if (mMainView.findViewById(R.id.done) != null) {
                mMainView.findViewById(R.id.done).setVisibility(View.VISIBLE);
                ((ImageView) mMainView.findViewById(R.id.done)).setImageDrawable(getResources().getDrawable(R.drawable.done));
            }
            wb.setVisibility(View.GONE);

            mMessage.setText(getString(R.string.payment_phone_message_ok, GlobalVar.GlobalVars().app().amount(price)));
            mMessage.setPadding(0, GlobalVar.scaleVal(120), 0, 0);
        }
    }

    /**
     * Handles every navigation inside the WebView itself: it loads the URL manually, classifies it
     * with checkUrl and returns true. Both the request-based and the string-based callbacks are
     * overridden so that the same handling applies on old and new API levels.
     */
    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            final String url = request.getUrl().toString();
            view.loadUrl(url);
            Log.i(TAG, "load:" + url);
            checkUrl(url);
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            Log.i(TAG, "load:" + url);
            checkUrl(url);
            return true;
        }
    }

}
