/*
 * Models the current user account and its network settings, and wraps the users/self REST
 * endpoints for channels, programs, subscriptions, favorites, payments, cards and the parental
 * code. Each request passes a path array and a LoaderAll callback to DataSource; the callback
 * parses the JSON body with Gson into the nested model classes and forwards the result, or an
 * error code, to the caller's loader. Several results are kept in static fields: the user,
 * network, cards, pay forms and recommended channels. Later helpers such as debt, getUserState,
 * userName and the language pickers read those fields, so self and network must have completed
 * first. Subscription data is read from DataMain, which subscriptions fills.
 */
package ag.a24h.api;

import ag.a24h.R;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Packet;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Subscription;
import ag.a24h.api.models.Video;
import ag.a24h.api.models.system.Favorite;
import ag.a24h.tools.DataMain;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Instances are Gson-built from the users/self response; the static members act as the shared
 * session state for the current user.
 */
public class Users extends DataObject {
    private static final String TAG = Users.class.getSimpleName();

    /**
     * Current user, replaced by self, both create overloads, updatePhone and the instance
     * parentalCode; null until one of them succeeds, and most static helpers return a default
     * while it is null.
     */
    public static Users user = null;

    @SerializedName("id")
    public long id;
    /**
     * Read by isGuest and getUserState, where true short-circuits the state to "guest" before any
     * subscription is examined.
     */
    @SerializedName("is_guest")
    public boolean is_guest;

    /**
     * Reply to the parental-code send request; result holds whatever string the server returns.
     */
    public static class SMSResult extends DataObject {
        @SerializedName("result")
        public String result;

        public interface load extends ResponseObject.LoaderResult {
            void onLoad(SMSResult info);
        }
    }

    @SerializedName("provider_uid")
    public String provider_uid;

    @SerializedName("username")
    public String username;

    @SerializedName("last_name")
    public String last_name;

    @SerializedName("first_name")
    public String first_name;

    @SerializedName("email")
    public String email;

    @SerializedName("phone")
    public String phone;

    @SerializedName("parental_code")
    public String parental_code;

    /**
     * Only accounts with is_payment_allowed matter to allowPayment and getAccount; userBalance
     * reads every account's amount.
     */
    @SerializedName("accounts")
    public Account[] accounts;

    /**
     * Checked before accounts by userBalance and userBalanceValue, so a positive source amount
     * wins over any account amount.
     */
    @SerializedName("sources")
    public Sources[] sources;

    /**
     * Saved cards, shared by every instance, filled by Card.load (which self triggers); cardCount
     * reports 0 while it is null.
     */
    public static Card[] cards;

    /**
     * Last list fetched by Account.loadPayForm, with each form's index already set from 1 upward.
     */
    public static Account.PayForms[] payForms;

    @SerializedName("timezone")
    public String timezone;
    @SerializedName("timezone_utcoffset")
    public int timezone_utcoffset;

    /**
     * Provider the user belongs to; getCurrentProvider prefers its id over the network's provider.
     */
    @SerializedName("provider")
    public Provider provider;

    /**
     * Provider data nested in both the user and the network responses; landing carries the login
     * text, branding and support contacts.
     */
    public static class Provider extends DataObject {

        public static class Landing extends DataObject {

            public static class Support extends DataObject {
                /**
                 * The empty-string defaults stay in place when Gson finds no matching key in the
                 * JSON.
                 */
                @SerializedName("phone")
                public String phone = "";
               @SerializedName("email")
                public String email = "";
                @SerializedName("url")
                public String url = "";
            }

            @SerializedName("login")
            public Login login;
            @SerializedName("shortname")
            public String shortname;
            @SerializedName("logo")
            public String logo;
            @SerializedName("url")
            public String url;
            @SerializedName("support")
            public Support support;
        }

        @SerializedName("id")
        public Long id;

        @SerializedName("proxy")
        public String proxy;

        @SerializedName("name")
        public String name;

        @SerializedName("landing")
        public Landing landing;

    }

    /**
     * Plain holder for the login screen title and description, used by both Landing and
     * Network.Default; it does not extend DataObject.
     */
    public static class Login {
        @SerializedName("title")
        public String title;

        @SerializedName("description")
        public String description;

    }

    /**
     * Saved payment card; debt treats any saved card as enabling automatic renewal of the base
     * packet.
     */
    public static class Card extends DataObject {
        @SerializedName("id")
        public String id;

        @SerializedName("number")
        public String number;

        @SerializedName("name")
        public String name;

        @SerializedName("is_primary")
        public Boolean is_primary;

        interface CardLoad extends ResponseObject.LoaderResult {
            void onLoad(Card[] info);
        }

        /**
         * Fetches users/self/cards and stores the array in the static cards field before
         * notifying, so cardCount is current by the time onLoad runs. Any parse exception is
         * reported as code -1 with a null message; a null loader is allowed.
         */
        static void load(final CardLoad loader) {
            DataSource.call(new String[]{"users", "self", "cards"}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String body) {
                    try {
                        cards = new Gson().fromJson(body, Card[].class);
                        if (loader != null) {
                            loader.onLoad(cards);
                        }
                    } catch (Exception r) {
                        if (loader != null) loader.onError(-1, null);
                    }
                }

                @Override
                public void onError(int code, Message message) {
                    if (loader != null) loader.onError(code, message);
                }
            }, null);
        }
    }

    /**
     * Null-safe count of saved cards; debt returns no debt for an auto-renewing base packet once
     * this is above 0.
     */
    public static int cardCount() {
        return cards == null ? 0 : cards.length;
    }

    /**
     * Currency description from the network response; the serialized names are upper-case keys,
     * unlike the other models.
     */
    public static class Currency extends DataObject {
        @SerializedName("ISO_CODE")
        public String isoCode;

        @SerializedName("UTF_NAME")
        public String utfNAME;

        @SerializedName("ASCII_NAME")
        public String asciiNAME;

        @SerializedName("FORMAT")
        public String format;

    }
    /**
     * Wrapper for the users/self/balance reply; only the single float is mapped.
     */
    public static class Balance extends DataObject {
        @SerializedName("balance")
        public float balance;

        public interface Load extends ResponseObject.LoaderResult {
            void onLoad(Balance info);
        }

        /**
         * Parses the balance and passes it on; only JsonSyntaxException is turned into error -1,
         * so other runtime exceptions from the parse or the loader propagate out of onLoad.
         */
        public static void load(final Load loader) {
            DataSource.call(new String[]{"users", "self", "balance"}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String body) {
                    try {
                        Balance info = new Gson().fromJson(body, Balance.class);
                        if (loader != null) {
                            loader.onLoad(info);
                        }
                    } catch (JsonSyntaxException r) {
                        if (loader != null) {
                            loader.onError(-1, null);
                        }
                    }
                }

                @Override
                public void onError(int code, Message message) {
                    if (loader != null) {
                        loader.onError(code, message);
                    }
                }
            }, null);
        }
    }

    /**
     * Balance source with an amount; userBalance takes the first one whose amount is positive.
     */
    public static class Sources extends DataObject {
        @SerializedName("id")
        public String id;

        @SerializedName("amount")
        public float amount;
    }

    /**
     * Payment account; its id builds the users/self/accounts/{id}/payforms paths used by all the
     * payment methods below.
     */
    public static class Account extends DataObject {
        @SerializedName("id")
        String id;

        /**
         * The first account with this flag set is the one getAccount returns and the reason
         * allowPayment returns true.
         */
        @SerializedName("is_payment_allowed")
        boolean is_payment_allowed;

        @SerializedName("amount")
        float amount;

        public static class Source extends DataObject {
            @SerializedName("id")
            public int id;
            @SerializedName("name")
            public String name;
        }

        /**
         * Payment transaction as returned inside PayInfo or by the transactions endpoint.
         */
        public static class Transaction extends DataObject {
            @SerializedName("id")
            public String id;

            @SerializedName("amount")
            public float amount;

            @SerializedName("source_tid")
            public String source_tid;

            @SerializedName("status")
            public String status;

            @SerializedName("account")
            public Account account;

            @SerializedName("source")
            public Source source;

            public interface loadOne extends ResponseObject.LoaderResult {
                void onLoad(Transaction info);
            }

            /**
             * Reloads this transaction by id from users/self/transactions/{id} and hands the fresh
             * copy to the loader; this object is not updated. The empty map means the request
             * carries no extra parameters.
             */
            public void info(final loadOne loader) {
                HashMap<String, String> map = new HashMap<>();
                DataSource.call(new String[]{"users", "self", "transactions", String.valueOf(id)}, new ResponseObject.LoaderAll() {
                    @Override
                    public void onLoad(String body) {
                        try {
                            Transaction info = new Gson().fromJson(body, Transaction.class);

                            if (loader != null) {
                                loader.onLoad(info);
                            }
                        } catch (Exception r) {
                            if (loader != null) {
                                loader.onError(-1, null);
                            }
                        }

                    }

                    @Override
                    public void onError(int code, Message message) {
                        if (loader != null) {
                            loader.onError(code, message);
                        }
                    }
                }, map);
            }
        }

        /**
         * Result of a payment request; url is the address the user is sent to and transaction the
         * record it created.
         */
        public static class PayInfo extends DataObject {

            @SerializedName("url")
            public String url;

            @SerializedName("full_url")
            public String full_url;

            @SerializedName("transaction")
            public Transaction transaction;

            public interface load extends ResponseObject.LoaderResult {
                void onLoad(PayInfo info);
            }
        }

        /**
         * One payment method offered for an account; payforms lists its concrete variants and
         * their request parameters.
         */
        public static class PayForms extends DataObject {
            /**
             * Not in the server data in practice; loadPayForm assigns it as a 1-based position
             * after parsing.
             */
            @SerializedName("index")
            public int index;

            @SerializedName("id")
            public String id;

            /**
             * Variant of a payment method: shortname selects the flow (phone or short_url are
             * tested here) and params are copied into the payment request.
             */
            static class PayForm extends DataObject {
                @SerializedName("shortname")
                String shortname;

                @SerializedName("params")
                Map<String, String> params;

            }

            @SerializedName("title")
            public String title;

            @SerializedName("description")
            public String description;

            @SerializedName("is_active")
            public boolean is_active;

            @SerializedName("payforms")
            PayForm[] payforms;

            /**
             * True when any variant has shortname "phone", meaning loadPayInfoPhone applies;
             * payforms must be non-null because it is iterated directly.
             */
            public boolean hasPhone() {
                for (PayForm sh : payforms) {
                    if (sh.shortname != null && sh.shortname.equals("phone")) {
                        return true;
                    }
                }
                return false;
            }

            /**
             * True when any variant has shortname "short_url", the flow loadPayInfo posts to; same
             * non-null requirement as hasPhone.
             */
            public boolean hasUrl() {
                for (PayForm sh : payforms) {
                    if (sh.shortname != null && sh.shortname.equals("short_url")) {
                        return true;
                    }
                }
                return false;
            }

        }

        public interface loadAll extends ResponseObject.LoaderResult {
            void onLoad(PayForms[] info);
        }

        /**
         * Loads this account's payment methods, stores them in the static payForms field, numbers
         * them and then notifies the loader.
         */
        public void loadPayForm(final loadAll loader) {
            DataSource.call(new String[]{"users", "self", "accounts", String.valueOf(id), "payforms"}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String body) {
                    // Logs the raw response body at info level before parsing.
                    Log.i(TAG, "tag" + body);
                    try {
                        payForms = new Gson().fromJson(body, PayForms[].class);
                        // Positions start at 1, so three forms get index 1, 2 and 3 in response
                        // order.
                        int _index = 1;
                        for(PayForms form:payForms) {
                            form.index = _index++;
                        }
                        if (loader != null) {
                            loader.onLoad(payForms);
                        }
                    } catch (Exception r) {
                        if (loader != null) loader.onError(-1, null);
                    }
                }

                @Override
                public void onError(int code, Message message) {
                    if (loader != null) loader.onError(code, message);
                }
            }, null);
        }

        /**
         * Requests a short payment URL for the account. The amount goes out as Java's float text,
         * e.g. 150.0, and SMS sending is always off. payForms must have at least one variant with
         * non-null params, because only payforms[0] is read.
         */
        public void loadPayInfo(PayForms payForms, float sum, boolean is_save_card, final PayInfo.load loader) {
            HashMap<String, String> values = new HashMap<>();

            values.put("amount", String.valueOf(sum));
            values.put("is_save_card", String.valueOf(is_save_card));
            values.put("is_sms_send", String.valueOf(false));

            // Copies the first variant's params into the request, renaming the key "paysystems" to
            // "paysystem_shortname"; e.g. {paysystems: x, lang: y} becomes {paysystem_shortname:
            // x, lang: y}.
            for (Map.Entry<String, String> entry : payForms.payforms[0].params.entrySet()) {
                String _key = entry.getKey();
                String _val = entry.getValue();
                values.put(_key.equals("paysystems") ? "paysystem_shortname" : _key, _val);
            }

            // Runs after the copy loop so that, unless the stb resource flag is set, the fixed
            // value replaces whatever pay system the params supplied.
            if(!WinTools.getContext().getResources().getBoolean(R.bool.stb)){
                values.put("paysystem_shortname", "payonline");
            }


            DataSource.post(new String[]{"users", "self", "accounts", String.valueOf(id), "payforms", "short_url"}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String body) {
                    try {
                        PayInfo payInfo = new Gson().fromJson(body, PayInfo.class);
                        Log.i(TAG, "payInfo:" + payInfo.url + "full_url:" + payInfo.full_url);
                        // Callers read url, so it is overwritten with full_url; the short value
                        // survives only in the log line above.
                        payInfo.url = payInfo.full_url;
                        if (loader != null) {
                            loader.onLoad(payInfo);
                        }
                    } catch (Exception r) {
                        if (loader != null) loader.onError(-1, null);
                    }
                }

                @Override
                public void onError(int code, Message message) {
                    if (loader != null) loader.onError(code, message);
                }
            }, values);
        }

        /**
         * Same parameter building as loadPayInfo but for the phone flow: it sends the phone number
         * and does not add is_save_card, is_sms_send or the pay-system override.
         */
        public void loadPayInfoPhone(PayForms payForms, String phone, float sum, final PayInfo.load loader) {
            HashMap<String, String> values = new HashMap<>();

            values.put("amount", String.valueOf(sum));
            values.put("phone", phone);

            for (Map.Entry<String, String> entry : payForms.payforms[0].params.entrySet()) {
                String _key = entry.getKey();
                String _val = entry.getValue();
                values.put(_key.equals("paysystems") ? "paysystem_shortname" : _key, _val);
            }

            DataSource.post(new String[]{"users", "self", "accounts", String.valueOf(id), "payforms", "phone"}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String body) {
                    try {
                        PayInfo payInfo = new Gson().fromJson(body, PayInfo.class);
                        if (loader != null) {
                            loader.onLoad(payInfo);
                        }
                    } catch (Exception r) {
                        if (loader != null) loader.onError(-1, null);
                    }
                }

                @Override
                public void onError(int code, Message message) {
                    if (loader != null) loader.onError(code, message);
                }
            }, values);
        }

        /**
         * Pays with an already saved card: it sends only amount, card_id and a fixed pay-system
         * name, without reading any pay form.
         */
        public void loadPayInfoLink(String card_id, float sum, final PayInfo.load loader) {
            HashMap<String, String> values = new HashMap<>();

            values.put("amount", String.valueOf(sum));
            values.put("card_id", card_id);
            values.put("paysystem_shortname", "payonlinetv");

            DataSource.post(new String[]{"users", "self", "accounts", String.valueOf(id), "payforms", "linkedcard"}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String body) {
                    try {
                        PayInfo payInfo = new Gson().fromJson(body, PayInfo.class);
                        if (loader != null) {
                            loader.onLoad(payInfo);
                        }
                    } catch (Exception r) {
                        if (loader != null) loader.onError(-1, null);
                    }

                }

                @Override
                public void onError(int code, Message message) {
                    if (loader != null) loader.onError(code, message);
                }
            }, values);
        }

        /**
         * Charges the account again for the given packets; each one is wrapped in an AddPacket
         * with renew set, and the array is sent as the request body instead of a parameter map.
         */
        public void rebill(Packet[] packets, final PayInfo.load loader) {
            AddPacket[] packets_id = new AddPacket[packets.length];

            for (int i = 0; i < packets.length; i++) {
                packets_id[i] = new AddPacket(packets[i].id);
            }

            DataSource.post(new String[]{"users", "self", "accounts", String.valueOf(id), "payforms", "rebill"}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String body) {
                    try {
                        PayInfo payInfo = new Gson().fromJson(body, PayInfo.class);
                        if (loader != null) {
                            loader.onLoad(payInfo);
                        }
                    } catch (Exception r) {
                        if (loader != null) loader.onError(-1, null);
                    }
                }

                @Override
                public void onError(int code, Message message) {
                    if (loader != null) loader.onError(code, message);
                }

            }, packets_id);
        }
    }

    /**
     * Request item for subscribing to a packet; renew is always true because the only constructor
     * sets it and the fields are final.
     */
    static class AddPacket extends DataObject {

        @SerializedName("packet_id")
        final int packet_id;

        @SerializedName("renew")
        final boolean renew;

        AddPacket(int packet_id) {
            this.packet_id = packet_id;
            this.renew = true;
        }
    }

    /**
     * What the user has to pay: either a time-based warning (time in ms left, no packet) or an
     * offer of a specific packet (time 0), plus the sum.
     */
    public static class Debt extends DataObject {
        /**
         * Maps to the JSON key skipAd and defaults to false; neither constructor changes it.
         */
        @SerializedName("skipAd")
        public boolean skip = false;

        @SerializedName("sum")
        public float sum;

        @SerializedName("time")
        public long time;

        @SerializedName("packet")
        public Packet packet;

        /**
         * Used by debt when the base subscription runs out soon; packet stays null.
         */
        public Debt(long time, float sum) {
            this.sum = sum;
            this.time = time;
        }

        /**
         * Used by emptyDebt to offer a packet when there are no subscriptions; time is 0.
         */
        public Debt(Packet packet, float sum) {
            this.sum = sum;
            this.time = 0;
            this.packet = packet;
        }
    }

    /**
     * Cache for channelsRecommended; renew clears it, and channelsRecommendedTime stamps when it
     * was filled.
     */
    public static Channel[] channelsRecommendedList;
    static private long channelsRecommendedTime = 0;

    /**
     * Network settings stored by network(); read by the language helpers, userName and
     * getCurrentProvider.
     */
    public static Network network;

    /**
     * Text form of userBalanceValue: the first positive source amount, otherwise the first
     * positive account amount, otherwise "0". Zero and negative amounts are skipped, so a balance
     * of -50 is shown as "0".
     */
    public String userBalance() {
        if (sources != null) {
            for (Sources s : sources) {
                if (s.amount > 0) {
                    return String.valueOf(s.amount);
                }
            }
        }
        if (accounts == null) {
            return "0";
        }

        for (Account a : accounts) {
            if (a.amount > 0) {
                return String.valueOf(a.amount);
            }
        }

        return "0";
    }

    /**
     * Same search as userBalance but returns the float; debt negates it, so a positive balance
     * lowers the amount owed.
     */
    public float userBalanceValue() {
        if (sources != null) {
            for (Sources s : sources) {
                if (s.amount > 0) {
                    return s.amount;
                }
            }
        }

        if (accounts != null) {
            for (Account a : accounts) {
                if (a.amount > 0) {
                    return a.amount;
                }
            }
        }

        return 0;
    }

    public interface NetworkLoad extends ResponseObject.LoaderResult {
        void onLoad(Network network);
    }

    /**
     * Drops the recommended-channel cache so the next channelsRecommended call goes to the server
     * whatever its age.
     */
    public static void renew() {
        channelsRecommendedList = null;
    }

    /**
     * Serves the cached list when it is under 60000 ms old; otherwise fetches up to 30 channels
     * and restarts the timer. The loader is called without a null check on the cache and success
     * paths, so it must not be null.
     */
    public static void channelsRecommended(final Channel.Loader loader) {
        final long current = System.currentTimeMillis();

        if (channelsRecommendedList != null && (current - channelsRecommendedTime) < 60000) {// 60 sec cache
            loader.onLoad(channelsRecommendedList);
            return;
        }

        HashMap<String, String> map = new HashMap<>();
        map.put("limit", "30");

        DataSource.call(new String[]{"users", "self", "channels", "recommended"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String body) {
                try {
                    channelsRecommendedList = new Gson().fromJson(body, Channel[].class);
                    // The time is stamped only after a successful parse, so a failed request
                    // leaves the previous cache and its age unchanged.
                    channelsRecommendedTime = System.currentTimeMillis();
                    loader.onLoad(channelsRecommendedList);

                } catch (JsonSyntaxException r) {
                    if (loader != null) loader.onError(-1, null);
                }
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        }, map);
    }

    /**
     * Fetches the full channel list with no caching; parse failures carry the Gson message inside
     * a Message.Error.
     */
    public static void channels(final Channel.Loader loader) {
        HashMap<String, String> map = new HashMap<>();

        DataSource.call(new String[]{"users", "self", "channels"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String body) {
                try {
                    Channel[] channels = new Gson().fromJson(body, Channel[].class);
                    loader.onLoad(channels);
                } catch (JsonSyntaxException r) {
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(r.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        }, map);
    }

    /**
     * Loads the current subscriptions and hands them to DataMain.setSubscription before notifying,
     * so later debt and getUserState calls work from this list. Any parse or runtime failure
     * becomes error -1 with the exception text.
     */
    public static void subscriptions(final Subscription.Loader loader) {
        DataSource.call(new String[]{"users", "self", "subscriptions", "current"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String body) {
                try {
                    Subscription[] subs = new Gson().fromJson(body, Subscription[].class);
                    DataMain.setSubscription(subs);
                    if (loader != null) {
                        loader.onLoad(subs);
                    }
                } catch (JsonSyntaxException | IllegalArgumentException | NoSuchMethodError r) {
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(r.getMessage())));
                } catch (RuntimeException r) {
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(r.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        }, null);
    }

    /**
     * Returns the cheapest base packet from Packet.packets as a Debt with time 0. For base prices
     * 300, 200, 250 it picks 200. A sum of 0 is read as "nothing picked yet", so a free base
     * packet is replaced by any later base packet. With no base packets it returns Debt(null, 0).
     */
    public static Debt emptyDebt() {
        float sum = 0;
        Packet packet = null;
        if (Packet.packets != null) {
            // cheapest base packet
            for (Packet p : Packet.packets) {
                if (p.base && (sum == 0 || sum > p.price)) {
                    sum = p.price;
                    packet = p;
                }
            }
        }
        return new Debt(packet, sum);
    }

    /**
     * Decides whether to warn about payment; null means no warning. It returns null when there is
     * no user or no payment-enabled account. It returns emptyDebt() when there are no
     * subscriptions and Debt(0, 0) when there are subscriptions but no base. If an unpaused base
     * packet renews and a card is saved, it also returns null.
     */
    public static Debt debt() {
        Subscription base = DataMain.instance().getBase();
        if (user == null) return null;
        if (!allowPayment()) return null;

        // Starts from the negated balance, so with balance 100 and unpaused packets priced 150 and
        // 50 the sum is -100 + 200 = 100. time starts just above the 3-day limit so that it only
        // passes the check if a subscription lowers it.
        float sum = -user.userBalanceValue();
        // time limits are 3 days in milliseconds
        long time = 259200001L;
        Subscription[] subs = DataMain.instance().getSubscriptions();
        if (subs == null || subs.length == 0) {
            return emptyDebt();
        }
        if (base == null) {
            return new Debt(0L, 0f);
        }
        for (Subscription sub : subs) {
            if (!sub.isPaused) {
                // Evaluated per subscription before its price is added, so an auto-renewing base
                // found anywhere in the list returns null.
                if (sub.packet.base && sub.renew && cardCount() > 0) {
                    return null;
                }
                sum += sub.packet.price;
                // Every unpaused subscription compares against the base subscription's end date,
                // so time becomes the time left until the base ends, e.g. 2 days = 172800000 ms.
                Date date = TimeFunc.parse(base.endAt);
                if (time > date.getTime() - System.currentTimeMillis()) {
                    time = date.getTime() - System.currentTimeMillis();
                }
            }
        }
        // A free base subscription never produces a sum: it warns with sum 0 only when less than 3
        // days remain, otherwise null.
        if (base.packet.price == 0) {
            long left = TimeFunc.parse(base.endAt).getTime() - System.currentTimeMillis();
            return left < 259200000L ? new Debt(left, 0f) : null;
        }
        // Both conditions must hold; with the example above (time 172800000, sum 100) it returns
        // Debt(172800000, 100), while a sum of 0 or less returns null.
        return time < 259200000L && sum > 0 ? new Debt(time, sum) : null;
    }

    /**
     * Cancels a subscription found by id in DataMain. If none matches, the loader gets
     * onLoad(null) at once and no request is sent, so the loader must not be null there.
     */
    public static void unSubscribe(int id, final Subscription.Loader loader) {
        Subscription subscription = DataMain.instance().getSubscription(id);
        if (subscription == null) {
            loader.onLoad(null);
        } else {
            // The DELETE reply is parsed into the single cancelled subscription and wrapped in a
            // one-element array for the shared Subscription.Loader.
            DataSource.delete(new String[]{"users", "self", "subscriptions", subscription.getStringId()}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String body) {
                    Subscription info = new Gson().fromJson(body, Subscription.class);
                    if (loader != null) {
                        loader.onLoad(new Subscription[]{info});
                    }
                }

                @Override
                public void onError(int code, Message message) {
                    if (loader != null) loader.onError(code, message);
                }
            });
        }
    }

    /**
     * Subscribes to one packet with auto-renewal; the packet list is the request body and
     * paytype=async goes in the parameter map.
     */
    public static void subscribe(int packet_id, final Subscription.Loader loader) {
        AddPacket[] packets_id = {new AddPacket(packet_id)};
        HashMap<String, String> map = new HashMap<>();
        map.put("paytype", "async");

        DataSource.post(new String[]{"users", "self", "subscriptions"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String body) {
                try {
                    Subscription[] subs = new Gson().fromJson(body, Subscription[].class);
                    if (loader != null) {
                        loader.onLoad(subs);
                    }
                } catch (JsonSyntaxException | IllegalStateException r) {
                    r.printStackTrace();
                    // Parse failures here use code -2 rather than -1, so callers can tell them
                    // apart from the -1 codes used elsewhere.
                    if (loader != null) loader.onError(-2, new Message(new Message.Error(r.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        }, packets_id, map);
    }

    /**
     * Multi-packet form of subscribe: same endpoint, parameters and -2 error code, with one
     * AddPacket per packet in input order.
     */
    public static void subscribes(Packet[] packets, final Subscription.Loader loader) {
        AddPacket[] packets_id = new AddPacket[packets.length];
        for (int i = 0; i < packets.length; i++) {
            packets_id[i] = new AddPacket(packets[i].id);
        }
        HashMap<String, String> map = new HashMap<>();
        map.put("paytype", "async");

        DataSource.post(new String[]{"users", "self", "subscriptions"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String body) {
                try {
                    Subscription[] subs = new Gson().fromJson(body, Subscription[].class);
                    if (loader != null) {
                        loader.onLoad(subs);
                    }
                } catch (JsonSyntaxException | IllegalStateException r) {
                    r.printStackTrace();
                    if (loader != null) loader.onError(-2, new Message(new Message.Error(r.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        }, packets_id, map);
    }

    public static void recommended(final Program.Loader loader) {
        DataSource.call(new String[]{"users", "self", "programs", "recommended"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String body) {
                try {
                    Program[] programs = new Gson().fromJson(body, Program[].class);
                    if (loader != null) {
                        loader.onLoad(programs);
                    }
                } catch (JsonSyntaxException | IllegalStateException r) {
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(r.getMessage())));
                } catch (RuntimeException | VerifyError | NoSuchFieldError | NoClassDefFoundError | OutOfMemoryError r) {
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(r.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                loader.onError(code, message);
            }
        }, null);
    }

    /**
     * Marks a program as favorite. The server returns a Favorite whose program is given a
     * Program.Favorite carrying the favorite's id, which is the id favoritesDelete needs later.
     */
    public static void favorites(Program program, final Program.LoaderOne loader) {
        HashMap<String, String> map = new HashMap<>();
        map.put("program_id", String.valueOf(program.id));

        DataSource.post(new String[]{"users", "self", "favorites"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String body) {
                Favorite favorite = new Gson().fromJson(body, Favorite.class);
                favorite.program.favorite = new Program.Favorite();
                favorite.program.favorite.id = favorite.id;
                loader.onLoad(favorite.program);
            }

            @Override
            public void onError(int code, Message message) {
                loader.onError(code, message);
            }
        }, map);
    }

    /**
     * Removes a favorite by its id and returns the program with its favorite marker cleared; if
     * the reply has no program, the loader receives null.
     */
    public static void favoritesDelete(String id, final Program.LoaderOne loader) {
        DataSource.delete(new String[]{"users", "self", "favorites", id}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String body) {
                Favorite favorite = new Gson().fromJson(body, Favorite.class);
                if (favorite.program != null) {
                    favorite.program.favorite = null;
                }
                loader.onLoad(favorite.program);
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        });
    }

    /**
     * Video form of favoritesDelete; it expects the reply to contain a video, because
     * favorite.video is dereferenced before the loader is called.
     */
    public static void favoritesDelete(String id, final Video.LoaderOne loader) {
        DataSource.delete(new String[]{"users", "self", "favorites", id}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String body) {
                Favorite favorite = new Gson().fromJson(body, Favorite.class);
                favorite.video.favorite = null;
                loader.onLoad(favorite.video);
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        });
    }

    /**
     * Same flow as the program form, keyed by video_id, attaching a Video.Favorite with the new
     * favorite id to the returned video.
     */
    public static void favorites(Video video, final Video.LoaderOne loader) {
        HashMap<String, String> map = new HashMap<>();
        map.put("video_id", String.valueOf(video.id));

        DataSource.post(new String[]{"users", "self", "favorites"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String body) {
                Favorite favorite = new Gson().fromJson(body, Favorite.class);
                favorite.video.favorite = new Video.Favorite();
                favorite.video.favorite.id = favorite.id;
                loader.onLoad(favorite.video);
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        }, map);
    }

    /**
     * Channel form, keyed by channel_id; the channel's favorite marker is built as a
     * Video.Favorite with the new favorite id.
     */
    public static void favorites(Channel channel, final Channel.LoaderOne loader) {
        HashMap<String, String> map = new HashMap<>();
        map.put("channel_id", String.valueOf(channel.id));

        DataSource.post(new String[]{"users", "self", "favorites"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String body) {
                Favorite favorite = new Gson().fromJson(body, Favorite.class);
                favorite.channel.favorite = new Video.Favorite();
                favorite.channel.favorite.id = favorite.id;
                loader.onLoad(favorite.channel);
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        }, map);
    }

    /**
     * Fetches users/self/favorites and passes the parsed Favorite as is; unlike most calls here,
     * parse errors are not caught.
     */
    public static void favorites(final Favorite.LoaderOne loader) {
        DataSource.call(new String[]{"users", "self", "favorites"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String body) {
                Favorite favorite = new Gson().fromJson(body, Favorite.class);
                loader.onLoad(favorite);
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        }, null);
    }

    /**
     * False while no user is loaded, so callers cannot tell "not logged in" from "not a guest"
     * here.
     */
    public static boolean isGuest() {
        if (user != null) return user.is_guest;
        return false;
    }

    /**
     * Asks the server to send the parental code by SMS (method=sms) and returns the SMSResult.
     */
    public static void parentalCode(final SMSResult.load loader) {
        HashMap<String, String> map = new HashMap<>();
        map.put("method", "sms");

        DataSource.post(new String[]{"users", "self", "parental_code", "send"}, new ResponseObject.LoaderAll() {

            @Override
            public void onLoad(String body) {
                try {
                    SMSResult info = new Gson().fromJson(body, SMSResult.class);
                    if (loader != null) {
                        loader.onLoad(info);
                    }
                } catch (JsonSyntaxException | VerifyError r) {
                    if (loader != null)
                        loader.onError(-1, new Message(new Message.Error(r.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) {
                    loader.onError(code, message);
                }
            }
        }, map);
    }

    public interface UserLoad extends ResponseObject.LoaderResult {
        void onLoad(Users user);
    }

    /**
     * Loads the current user into Users.user, notifies the loader, then fetches the saved cards.
     * The same loader can therefore get onLoad and later onError(-1) if the card request fails. A
     * successful card load is only logged.
     */
    public static void self(final UserLoad loader) {
        DataSource.call(new String[]{"users", "self"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String body) {
                try {
                    Users.user = new Gson().fromJson(body, Users.class);
                    if (loader != null) {
                        loader.onLoad(Users.user);
                    }
                    Card.load(new Card.CardLoad() {
                        @Override
                        public void onLoad(Card[] info) {
                            Log.i(TAG, "load cards:" + info.length);
                        }

                        @Override
                        public void onError(int code, Message message) {
                            if (loader != null) loader.onError(-1, message);
                        }
                    });
                } catch (JsonSyntaxException r) {
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(r.getMessage())));
                }
                // Runs after the try block, so on a parse failure the previous Users.user, if any,
                // is still the one tagged in Crashlytics.
                if (Users.user != null) {
                    FirebaseCrashlytics.getInstance().setCustomKey("user_id", Users.user.id);
                }
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        }, null);
    }

    /**
     * Registers a user with the phone number as both phone and username and stores the reply as
     * the current user; parse errors are not caught here.
     */
    public static void create(String phone, final UserLoad loader) {
        HashMap<String, String> map = new HashMap<>();
        map.put("phone", phone);
        map.put("username", phone);

        DataSource.post(new String[]{"users"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String body) {
                Users.user = new Gson().fromJson(body, Users.class);
                loader.onLoad(Users.user);
            }

            @Override
            public void onError(int code, Message message) {
                loader.onError(code, message);
            }
        }, map);
    }

    /**
     * Registers a guest account (is_guest=true) with username and password and makes it the
     * current user.
     */
    public static void create(String username, String password, final UserLoad loader) {
        HashMap<String, String> map = new HashMap<>();
        map.put("username", username);
        map.put("password", password);
        map.put("is_guest", "true");

        DataSource.post(new String[]{"users"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String body) {
                try {
                    Users.user = new Gson().fromJson(body, Users.class);
                    loader.onLoad(Users.user);
                } catch (JsonSyntaxException r) {
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(r.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                loader.onError(code, message);
            }
        }, map);
    }

    /**
     * Patches users/self with a new phone and replaces Users.user with the server's updated copy.
     */
    public void updatePhone(String phone, final UserLoad loader) {
        HashMap<String, String> map = new HashMap<>();
        map.put("phone", phone);

        DataSource.patch(new String[]{"users", "self"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String body) {
                try {
                    Users.user = new Gson().fromJson(body, Users.class);

                    loader.onLoad(Users.user);
                } catch (JsonSyntaxException r) {
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(r.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                loader.onError(code, message);
            }
        }, map);
    }

    /**
     * Sets the parental code; the same value is sent under both parental_code and pincode, and the
     * reply replaces Users.user.
     */
    public void parentalCode(String code, final UserLoad loader) {
        HashMap<String, String> map = new HashMap<>();
        map.put("parental_code", code);
        map.put("pincode", code);

        DataSource.patch(new String[]{"users", "self"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String body) {
                Users.user = new Gson().fromJson(body, Users.class);

                if (loader != null) {
                    loader.onLoad(Users.user);
                }
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) {
                    loader.onError(code, message);
                }
            }
        }, map);
    }

    /**
     * Builds the account label for settings from the static Users.user, not this instance.
     * Login-type auth shows the contract number taken from the username; other auth types show the
     * masked phone.
     */
    public String userName() {
        String _user = "";
        _user = _user + GlobalVar.maskedText("+0 (000) 000-00-00", user.phone);

        String name;
        if (GlobalVar.GlobalVars().getAuthType() == GlobalVar.AuthType.login) {
            String app_pref = WinTools.getActivity().getString(R.string.app_pref);
            // For login auth the static network must already be loaded, because its provider is
            // read here.
            if (network.provider != null) {
                app_pref = app_pref.replace("{prv}", String.valueOf(network.provider.id));
            } else {
                app_pref = app_pref.replace("{prv}", "");
            }
            // Strips the app_pref template twice: first with {prv} replaced by the provider id,
            // then with {prv} removed. With a template p{prv}_ and provider 7, username p7_123
            // becomes 123; p_123 also becomes 123.
            String user = Users.user.username.replace(app_pref, "");
            user = user.replace(WinTools.getActivity().getString(R.string.app_pref).replace("{prv}", ""), "");
            name = WinTools.getString(R.string.settings_contract) + ": " + user;
        } else {
            name = WinTools.getString(R.string.settings_account) + ": " + _user;
        }
        return name;
    }

    /**
     * Same request as network() but without the fixed-provider parameter. It neither stores the
     * result nor initialises language preferences, so the static network stays unchanged.
     */
    public static void networkReal(final NetworkLoad loader) {
        DataSource.call(new String[]{"users", "self", "network"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String body) {
                try {
                    Network info = new Gson().fromJson(body, Network.class);
                    loader.onLoad(info);

                } catch (NoSuchFieldError | RuntimeException r) {
                    loader.onError(-1, null);
                }
            }

            @Override
            public void onError(int code, Message message) {
                loader.onError(code, message);
            }
        }, null);

    }

    /**
     * Loads network settings, adding provider from the fix_provider resource when that string is
     * non-empty.
     */
    public static void network(final NetworkLoad loader) {


        HashMap<String, String> map = new HashMap<>();
        if (!WinTools.getActivity().getResources().getString(R.string.fix_provider).isEmpty()) {
            map.put("provider", WinTools.getActivity().getResources().getString(R.string.fix_provider));
        }

        DataSource.call(new String[]{"users", "self", "network"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String body) {
                try {
                    // Assigned before initLanguages, which reads the static field, so this order
                    // must be kept.
                    network = new Gson().fromJson(body, Network.class);
                    network.initLanguages();
                    loader.onLoad(network);

                } catch (NoSuchFieldError | RuntimeException r) {
                    loader.onError(-1, null);
                }
            }

            @Override
            public void onError(int code, Message message) {
                loader.onError(code, message);
            }
        }, map);
    }

    /**
     * "not_login" without a user and "not_loading" before DataMain has subscriptions; otherwise
     * the state worked out by getUserState.
     */
    public static String getCurrentUserStatus(){
        if (user==null) return "not_login";
        if (DataMain.instance().getSubscriptions() == null) return "not_loading";

        return user.getUserState();
    }

    /**
     * Provider id from the user first, then from the network, otherwise 0.
     */
    public static long getCurrentProvider(){
        if (user != null && user.provider != null) return user.provider.id;
        if (network != null && network.provider != null) return network.provider.id;
        return 0;
    }

    /**
     * Sorts the user into guest, free, promo, promo_exist, payment or full_payment. A paid base
     * outranks everything; a paid add-on gives "payment" unless full_payment is already set. Free
     * packets only change a state that is still "free". Paused, null or packet-less subscriptions
     * are ignored.
     */
    public String getUserState() {

        if (is_guest) return "guest";

        Subscription[] subs = DataMain.instance().getSubscriptions();
        String state = "free";

        if (subs != null) {
            for (Subscription sub : subs) {
                if (sub != null && sub.packet != null && !sub.isPaused) {
                    if (sub.packet.price > 0) {
                        if (sub.packet.base) {
                            state = "full_payment";
                        } else if (!state.equals("full_payment")) {
                            state = "payment";
                        }
                    } else {
                        // With subscriptions [paid base, free add-on] the first sets full_payment
                        // and the second leaves it, because the state is no longer "free".
                        if (state.equals("free")) {
                            if (sub.packet.base)
                                state = "promo";
                            else
                                state = "promo_exist";
                        }
                    }
                }
            }
        }

        // The base subscription then overrides the loop: a free base forces "promo" and a missing
        // base forces "free", so only a paid base keeps the computed state.
        Subscription base = DataMain.instance().getBase();
        if (base != null && base.packet != null) {
            if (base.packet.price == 0) state = "promo";
        } else
            state = "free";

        return state;
    }

    /**
     * True when the current user has at least one account that allows payment; debt returns null
     * otherwise.
     */
    public static boolean allowPayment() {
        if (user == null || user.accounts == null) return false;
        for (final Account account : user.accounts) {
            if (account.is_payment_allowed) {
                return true;
            }
        }
        return false;
    }

    /**
     * First payment-enabled account of this user, or null; the payment methods above are called on
     * the account it returns.
     */
    public Account getAccount() {
        if (accounts == null) {
            return null;
        }
        for (final Account account : accounts) {
            if (account.is_payment_allowed) {
                return account;
            }
        }
        return null;
    }

    /**
     * Settings for the user's network as returned by users/self/network: provider and branding,
     * links, WAMP endpoint, location and the language maps keyed by language code.
     */
    public static class Network extends DataObject {
        @SerializedName("currency")
        public Currency currency;

        @SerializedName("provider")
        public Provider provider;

        /**
         * Maps the JSON key default, which cannot be used as a Java field name.
         */
        @SerializedName("default")
        public Default default1;

        @SerializedName("timezone")
        public String timezone;

        @SerializedName("static_url")
        public String static_url;

        @SerializedName("media_url")
        public String media_url;

        @SerializedName("terms")
        public String terms;

        @SerializedName("speedtest_url")
        public String speedTestUrl;

        @SerializedName("privacy")
        public String privacy;

        @SerializedName("agreement")
        public String agreement;

        @SerializedName("wamp")
        public WAMP wamp;

        @SerializedName("available_audio_languages")
        public HashMap<String, String> available_audio_languages;

        @SerializedName("available_subtitle_languages")
        public HashMap<String, String> available_subtitle_languages;

        /**
         * Language code to display name. The key order, as seen through keySet, decides the
         * default (first key) and the order nextAvailableLanguages cycles through.
         */
        @SerializedName("available_languages")
        private Map<String, String> available_languages;

        public Map<String, String> getAvailable_languages() {
            return this.available_languages;
        }


        /**
         * Realm and router address of the network's WAMP connection.
         */
        public static class WAMP extends DataObject {
            @SerializedName("realm")
            public String realm;

            @SerializedName("router")
            public String router;
        }

        @SerializedName("city")
        public String city;

        @SerializedName("net")
        public String net;

        @SerializedName("country")
        public String country;

        @SerializedName("promo_days")
        public int promo_days;

        @SerializedName("remote")
        public String remote;

        @SerializedName("is_guest_allowed")
        public boolean is_guest_allowed;

        @SerializedName("is_registration_allowed")
        public boolean is_registration_allowed;

        /**
         * Fallback login text, support contacts and logo for the network; like Login, not a
         * DataObject.
         */
        public static class Default {
            @SerializedName("login")
            public Login login;
            @SerializedName("support")
            public Support support;
            @SerializedName("logo")
            public String logo;

            public static class Support {
                @SerializedName("phone")
                public String phone = "";
                @SerializedName("email")
                public String email = "";
                @SerializedName("url")
                public String url = "";
            }
        }

        /**
         * Moves the stored "available_languages" key to the next key in map order, wrapping at the
         * end, and returns the new display name.
         */
        public static String nextAvailableLanguages() {
            if (availableLanguages().isEmpty()) {
                return "";
            }
            // получаю сохранённый язык
            GlobalVar prefs = GlobalVar.GlobalVars();
            String[] languages = network.available_languages.keySet().toArray(new String[0]);
            // An unset preference falls back to the first key, so the first call moves from the
            // first language to the second.
            String keyCurrent = prefs.getPrefStr("available_languages", languages[0]);

            if (keyCurrent.isEmpty()) {
                return "";
            }
            ArrayList<String> languagesArray = new ArrayList<>(network.getAvailable_languages().keySet());
            int i = 0;
            // i is raised before the comparison, so it already points past the match: with keys
            // [a, b, c], current b (i = 2) stores c, and current c (i = 3) stores a because 3 % 3
            // = 0.
            for (String _language : languagesArray) {
                i++;
                if (_language.equals(keyCurrent)) {
                    // переключаю на следующий язык
                    GlobalVar.GlobalVars().setPrefStr("available_languages", languagesArray.get(i % languagesArray.size()));
                }
            }
            // Re-reads the preference just written, so the result is the new language's display
            // name, or "" if it is no longer in the map.
            return availableLanguages();
        }

        /**
         * Steps the audio language stored under "language_audio" + index to the key before the
         * current one in map order, wrapping to the last key. It returns "" without saving when
         * either the interface or the audio map is empty.
         */
        public static String nextAvailableAudioLanguages(int index) {
            if (availableLanguages().isEmpty() || network.available_audio_languages == null || network.available_audio_languages.isEmpty()) {
                return "";
            }
            String[] languages = network.available_audio_languages.keySet().toArray(new String[0]);
            String current = GlobalVar.GlobalVars().getPrefStr("language_audio" + index, languages[0]);

            if (current.isEmpty()) {
                return "";
            }
            // Start with the last key so a match on the first key wraps: with keys [a, b, c],
            // current a saves c, current b saves a. A current value not in the map also ends up
            // saving c.
            String save = languages[network.available_audio_languages.size() - 1];
            for (Map.Entry<String, String> entry : network.available_audio_languages.entrySet()) {
                String key = entry.getKey();
                if (key.equals(current)) {
                    break;
                }
                save = key;
            }

            // The return value is the interface language name from availableLanguages, not the
            // audio choice; callers read the choice back through availableAudio.
            GlobalVar.GlobalVars().setPrefStr("language_audio" + index, save);
            return availableLanguages();
        }

        /**
         * Subtitle version of nextAvailableAudioLanguages: same backward step and wrap, using
         * "language_subtitle" + index keys.
         */
        public static String nextAvailableSubTileLanguages(int index) {
            if (availableLanguages().isEmpty() || network.available_subtitle_languages == null || network.available_subtitle_languages.isEmpty()) {
                return "";
            }
            String[] languages = network.available_subtitle_languages.keySet().toArray(new String[0]);
            String current = GlobalVar.GlobalVars().getPrefStr("language_subtitle" + index, languages[0]);

            if (current.isEmpty()) {
                return "";
            }
            String save = languages[network.available_subtitle_languages.size() - 1];
            for (Map.Entry<String, String> entry : network.available_subtitle_languages.entrySet()) {
                String key = entry.getKey();
                if (key.equals(current)) {
                    break;
                }
                save = key;
            }

            GlobalVar.GlobalVars().setPrefStr("language_subtitle" + index, save);
            return availableLanguages();
        }

        /**
         * Display name of the stored interface language, defaulting to the first key. It returns
         * "" when the network or map is missing or empty, or when the stored key is no longer in
         * the map.
         */
        public static String availableLanguages() {
            if (network == null) {
                return "";
            }
            Map available_langs = network.available_languages;
            if (available_langs == null || available_langs.size() == 0) {
                return "";
            }
            GlobalVar prefs = GlobalVar.GlobalVars();
            String[] languages = (String[]) available_langs.keySet().toArray(new String[0]);
            String keyCurrent = prefs.getPrefStr("available_languages", languages[0]);

            if (available_langs.get(keyCurrent) == null) {
                return "";
            }

            return (String) available_langs.get(keyCurrent);
        }

        /**
         * Same lookup as availableLanguages but returns the language key itself.
         */
        public static String availableLanguagesCode() {
            if (network == null) {
                return "";
            }
            if (network.available_languages == null) {
                return "";
            }
            Map available_langs = network.available_languages;
            if (available_langs.size() == 0) {
                return "";
            }
            GlobalVar prefs = GlobalVar.GlobalVars();
            String[] languages = (String[]) available_langs.keySet().toArray(new String[0]);
            String keyCurrent = prefs.getPrefStr("available_languages", languages[0]);

            if (available_langs.get(keyCurrent) == null) {
                return "";
            }

            return keyCurrent;
        }

        /**
         * Stored audio key under the given preference name (e.g. "language_audio1"), defaulting to
         * the first audio key. It returns "" if the key is not offered by the network.
         */
        public static String availableAudio(String pref) {
            if (network == null) {
                return "";
            }
            HashMap available_audio_languages = network.available_audio_languages;
            if (available_audio_languages == null || available_audio_languages.size() == 0) {
                return "";
            }
            GlobalVar prefs = GlobalVar.GlobalVars();
            String[] languages = (String[]) available_audio_languages.keySet().toArray(new String[0]);
            String keyCurrent = prefs.getPrefStr(pref, languages[0]);

            if (available_audio_languages.get(keyCurrent) == null) {
                return "";
            }
            return keyCurrent;
        }

        /**
         * Subtitle counterpart of availableAudio with the same defaulting and validation.
         */
        public static String availableSubTile(String pref) {
            if (network == null) {
                return "";
            }
            HashMap available_subtitle_languages = network.available_subtitle_languages;
            if (available_subtitle_languages == null || available_subtitle_languages.size() == 0) {
                return "";
            }
            GlobalVar prefs = GlobalVar.GlobalVars();
            String[] languages = (String[]) available_subtitle_languages.keySet().toArray(new String[0]);
            String keyCurrent = prefs.getPrefStr(pref, languages[0]);

            if (available_subtitle_languages.get(keyCurrent) == null) {
                return "";
            }
            return keyCurrent;
        }

        /**
         * Called from network() after the static network is set. It seeds empty preferences so
         * that later lookups find a stored value, and leaves any existing choice as it is.
         */
        protected void initLanguages() {
            if (available_languages != null && available_languages.size() > 0) {
                String keyCurrent = GlobalVar.GlobalVars().getPrefStr("language_interface");
                // значение не задавалось
                if (keyCurrent.isEmpty()) {
                    // сохраняю первый
                    GlobalVar.GlobalVars().setPrefStr("language_interface", (available_languages.keySet().toArray(new String[0]))[0]);
                }
            }


            if (network.available_audio_languages != null && network.available_audio_languages.size() > 0) {

                // Numbered slots start at 1 and follow the map order: with audio keys [a, b] an
                // empty language_audio1 gets a and an empty language_audio2 gets b. There is one
                // slot per key.
                int i = 1;
                for (Map.Entry<String, String> entry : network.available_audio_languages.entrySet()) {
                    String key = entry.getKey();
                    String keyCurrent = GlobalVar.GlobalVars().getPrefStr("language_audio" + i);
                    // значение не задавалось
                    if (keyCurrent.isEmpty()) {
                        GlobalVar.GlobalVars().setPrefStr("language_audio" + i, key);
                    }
                    i++;
                }
            }

            // Subtitle slots language_subtitle1..N are seeded the same way, from the subtitle map.
            if (network.available_subtitle_languages != null && network.available_subtitle_languages.size() > 0) {

                int i = 1;
                for (Map.Entry<String, String> entry : network.available_subtitle_languages.entrySet()) {
                    String key = entry.getKey();
                    String keyCurrent = GlobalVar.GlobalVars().getPrefStr("language_subtitle" + i);
                    // значение не задавалось
                    if (keyCurrent.isEmpty()) {
                        GlobalVar.GlobalVars().setPrefStr("language_subtitle" + i, key);
                    }
                    i++;
                }
            }
        }
    }
}
