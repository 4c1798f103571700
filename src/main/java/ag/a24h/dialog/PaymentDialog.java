/*
 * Shows the list of payment methods for a price and reports the chosen one through a
 * DialogInterface.OnClickListener. Callers use show(Intent, listener), which stores the intent
 * holding a "price" float and the listener before showing; onCreate reads that price, so data must
 * be set before the first show. loadData fetches the first account's pay forms, puts an entry for
 * the first saved card ahead of them when any card exists, and fills the adapter, retrying on
 * error. A separate paymentAccess text switches between two states with the D-pad and, when
 * clicked, opens a settings page chosen by that state.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.a24h.v4.holders.PaymentHolder;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.widget.ListVertical;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.Arrays;

class PaymentDialog extends Dialog
{
    private ApiViewAdapter mApiViewAdapter;
    private final Activity c;
    private TextView paymentAccess;
    /**
     * Takes the values 1 or 2: the left, right and down keys flip it, gaining focus resets it to
     * 1, and a click opens settings page 602 for 1 or 603 for 2.
     */
    private int paymentAccessState=1;
    private android.content.Intent data;
    private DialogInterface.OnClickListener onClickListener;
    /**
     * Boxed Integer elements let Arrays.asList(keys).contains(keyCode) match the autoboxed key
     * code; with an int[] the list would hold the array itself and never match.
     */
    private final Integer[]keys = {android.view.KeyEvent.KEYCODE_DPAD_LEFT,android.view.KeyEvent.KEYCODE_DPAD_RIGHT, android.view.KeyEvent.KEYCODE_DPAD_DOWN};

    public PaymentDialog(Activity activity) {
        super(activity, R.style.AppDialogTheme);
        this.c = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_payment);
        String textPaySystem = c.getString(R.string.payment_system_title);
        // The price comes from data, defaulting to 0 when the extra is absent, so data must be
        // non-null by the time onCreate runs.
        String textPayPrice = c.getString(R.string.payment_price_title, GlobalVar.GlobalVars().app().amount(data.getFloatExtra("price", 0F)));

        ((TextView)findViewById(R.id.title)).setText(textPaySystem);
        ((TextView)findViewById(R.id.description)).setText(textPayPrice);
        if (getWindow() != null) {
            getWindow().setLayout(GlobalVar.scaleVal(900), GlobalVar.scaleVal(520));
        }

        ListVertical listV = findViewById(R.id.listView);
        listV.setLayoutManager(new LinearLayoutManager(c));
        paymentAccess =findViewById(R.id.paymentAccess);
        Spanned text = Html.fromHtml(c.getString(R.string.payment_access));
        paymentAccess.setText(text);

        ag.counters.Metrics.page("PaymentSystem", 0);
        // A Dialog keeps a single cancel listener, so this one is replaced by the one set a few
        // lines below, which show(Intent, listener) replaces in turn after showing.
        setOnCancelListener(dialog -> ag.counters.Metrics.backPage(0));

        // The adapter starts empty until loadData fills it. On a click the dialog closes first,
        // then the listener receives the entry's id as its int argument; the select metric is sent
        // only when a listener exists.
        mApiViewAdapter = new ApiViewAdapter<>(new SettingsTypeMenu[0],
                (view, obj, actionType) -> {
            if (actionType == FocusType.click) {
                dismiss();
                if (onClickListener != null) {
                    ag.counters.Metrics.event("select", obj.getId());
                    onClickListener.onClick(PaymentDialog.this, (int)obj.getId());
                }
            }
        }, PaymentHolder.class, 0, true);

        listV.setAdapter(mApiViewAdapter);
        loadData();
        setOnCancelListener(dialog -> ag.counters.Metrics.event("cancel", 0));
        findViewById(R.id.btnClose).setOnClickListener(view -> cancel());

        paymentAccess.setOnClickListener(v -> {
            int page = paymentAccessState == 1 ? 602 : 603;

            android.content.Intent intent = new android.content.Intent(c, ag.a24h.settings2.Settings2Activity.class);
            intent.putExtra("page", page);
            c.startActivityForResult(intent, 1);
        });

        paymentAccess.setOnKeyListener((view, keyCode, event) -> {
            // Only key-down presses of the three listed keys are handled and consumed, so D-pad
            // focus does not move off paymentAccess in those directions; other keys pass through.
            if (event.getAction() == KeyEvent.ACTION_DOWN && Arrays.asList(keys).contains(keyCode)) {
                Spanned textAccept;

                // From API 24 the framework Html with a mode flag is used; older versions use
                // HtmlCompat with the _old strings and a LinkMovementMethod so links in the text
                // respond to clicks.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    textAccept = Html.fromHtml(c.getString(R.string.settings_payment_access2), Html.FROM_HTML_MODE_LEGACY);
                    if (paymentAccessState == 1) {
                        paymentAccessState = 2;
                        textAccept = Html.fromHtml(c.getString(R.string.settings_payment_access3), Html.FROM_HTML_MODE_LEGACY);
                    } else {
                        paymentAccessState = 1;
                    }
                    paymentAccess.setText(textAccept);
                } else {
                    textAccept = androidx.core.text.HtmlCompat.fromHtml(c.getString(R.string.settings_payment_access2_old), HtmlCompat.FROM_HTML_MODE_LEGACY);

                    if (paymentAccessState == 1) {
                        paymentAccessState = 2;
                        textAccept = androidx.core.text.HtmlCompat.fromHtml(c.getString(R.string.settings_payment_access3_old), HtmlCompat.FROM_HTML_MODE_LEGACY);
                    } else {
                        paymentAccessState = 1;
                    }
                    paymentAccess.setMovementMethod(LinkMovementMethod.getInstance());
                    paymentAccess.setText(textAccept);
                }

                return true;
            }
            return false;
        });

        // Gaining focus shows the state-1 wording and resets the state to 1; losing focus shows
        // the neutral settings_payment_access text.
        paymentAccess.setOnFocusChangeListener(((view, focused) -> {
            Spanned accessText;
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                accessText = Html.fromHtml(c.getString(R.string.settings_payment_access), Html.FROM_HTML_MODE_LEGACY);
            } else {
                accessText = androidx.core.text.HtmlCompat.fromHtml(c.getString(R.string.settings_payment_access), HtmlCompat.FROM_HTML_MODE_LEGACY);
            }
            if (focused) {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    accessText = Html.fromHtml(c.getString(R.string.settings_payment_access2), Html.FROM_HTML_MODE_LEGACY);
                } else {
                    accessText = androidx.core.text.HtmlCompat.fromHtml(c.getString(R.string.settings_payment_access2_old), HtmlCompat.FROM_HTML_MODE_LEGACY);
                }
                paymentAccessState = 1;
            }
            paymentAccess.setText(accessText);
        }));

        // Sets the initial neutral text, replacing the payment_access text applied earlier in
        // onCreate.
        Spanned accessText;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            accessText = Html.fromHtml(c.getString(R.string.settings_payment_access), Html.FROM_HTML_MODE_LEGACY);
        } else {
            accessText = androidx.core.text.HtmlCompat.fromHtml(c.getString(R.string.settings_payment_access), HtmlCompat.FROM_HTML_MODE_LEGACY);
        }
        paymentAccess.setText(accessText);


    }

    private void loadData() {
        Users.user.accounts[0].loadPayForm(new Users.Account.loadAll() {
            @Override
            public void onLoad(Users.Account.PayForms[] list) {
                // One extra slot is reserved for the first saved card when any card exists.
                SettingsTypeMenu[] menuVal =
                        new SettingsTypeMenu[list.length +
                                (Users.cardCount() > 0 ? 1 : 0)];

                int idx = -1;
                if (Users.cardCount() > 0) {
                    String card = GlobalVar.maskedText2("0000 0000 0000 0000", Users.cards[0].number);
                    menuVal[++idx] = new SettingsTypeMenu(0, "m0", "Карта: "+ card, "Оплата пройдет с вашей карты", SettingsTypeMenu.MenuType.MORE);
                    // payment forms follow the saved card
                    idx++;
                }

                // Example with no card: idx goes from -1 to 0; three forms with the second
                // inactive fill slots 0 and 1, idx ends at 2, and copyOf keeps exactly those two
                // entries.
                if (idx < 0) idx = 0;
                for (Users.Account.PayForms item : list) {
                    if (!item.is_active)
                        continue;

                    // The entry id is the slot index, not item.id, which only appears in the
                    // string argument; the click handler passes this index to the listener.
                    menuVal[idx] = new SettingsTypeMenu(idx, "m"+item.id, item.title, item.description, SettingsTypeMenu.MenuType.MORE);
                    idx = idx + 1;
                }

                mApiViewAdapter.setDataSet(Arrays.copyOf(menuVal, idx));
            }
            @Override
            public void onError(int code, Message message) {
                android.os.Handler mHandler = new android.os.Handler();
                // Errors retry the whole load after 100 ms on the current thread's looper, with no
                // limit on attempts.
                mHandler.postDelayed(PaymentDialog.this::loadData, 100);
            }
        });
    }

    private static long payment_count = 0;
    public void show(android.content.Intent data, final DialogInterface.OnClickListener listener) {
        ag.counters.Metrics.event("payment", payment_count++);
        this.data = data;
        onClickListener = listener;
        show();

        // Set after show(), so it overrides the cancel listener that onCreate installed, and
        // cancelling records a backPage metric.
        setOnCancelListener(dialog -> ag.counters.Metrics.backPage(0));
    }

}
