/*
 * Models a push notification read from JSON, together with the targeting conditions that decide
 * whether the current user should see it. access checks each condition against global state: the
 * logged-in user, the current profile, the device and the DataMain subscriptions. It stops at the
 * first condition that fails and records that condition's key, which getSkipCondition returns. A
 * notification with no conditions always passes.
 */
package ag.a24h.api.models.system;

import ag.a24h.api.Device;
import ag.a24h.api.Profiles;
import ag.a24h.api.Users;
import ag.a24h.api.models.Subscription;
import ag.a24h.tools.DataMain;
import ag.common.data.DataObject;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

/**
 * Пуш уведомления
 * {
 * "id": 1,
 * "title": "заголовок/название пуш уведомления",
 * "body": "текст пуш уведомления",
 * "icon": "иконка для уведомления",
 * "icon_type": "тип иконки",
 * "video_preview": "говорящая иконка в формате URI",
 * "action": "действие",
 * "conditions": [{"key": "условие", "values": "значения", "included": "включения/исключения (да: включить / нет: исключить)"}],
 * "destination": Направление
 * }
 */

public class PushNotification extends DataObject {
    private static final String TAG = PushNotification.class.getSimpleName();
    @SerializedName("id")
    public long id;
    @SerializedName("title")
    public String title;
    @SerializedName("body")
    public String body;
    @SerializedName("icon")
    public String icon;
    @SerializedName("icon_type")
    public int iconType;
    @SerializedName("video_preview")
    public String videoPreview;

    @SerializedName("action")
    public String action;

    @SerializedName("destination")
    public Destination destination;

    @SerializedName("conditions")
    public Condition[] conditions;
    /**
     * Empty until access fails. It then keeps the key of the last failing condition, and a later
     * passing call does not clear it.
     */
    private String skipCondition = "";

    public String getSkipCondition() {
        return skipCondition;
    }

    // условие
    public class Condition extends DataObject {
        /**
         * Selects which piece of global state is checked. Keys not handled in access return
         * included unchanged.
         */
        @SerializedName("key")
        public String key;
        @SerializedName("values")
        public String[] values;
        /**
         * True makes values an allow-list and false makes it a deny-list: a match yields included,
         * and no match yields its negation.
         */
        @SerializedName("included")
        public boolean included;

        /**
         * Evaluates one condition against the current state. When the needed state is missing,
         * provider_id, user_state, group, packet_id and vendor fail. profile_id and profile_type
         * pass in that case.
         */
        private boolean access() {
            boolean result = this.included;
            switch (this.key) {
                case "provider_id":
                    if (Users.user != null && Users.user.provider != null) {
                        result = checkValue(String.valueOf(Users.user.provider.id));
                        if (result)
                            result = this.included;
                        else
                            result = !this.included;
                    } else
                        result = false;
                    break;
                case "profile_id":
                    if (Profiles.current != null && Profiles.current.profile != null) {
                        result = checkValue(String.valueOf(Profiles.current.profile.id));
                        if (result)
                            result = this.included;
                        else
                            result = !this.included;
                    } else
                        result = true;
                    break;

                case "profile_type":
                    if (Profiles.current != null && Profiles.current.profile != null) {
                        result = checkValue(String.valueOf(Profiles.current.profile.role));
                        if (result)
                            result = this.included;
                        else
                            result = !this.included;
                    } else
                        result = true;
                    break;

                case "user_state":
                    if (Users.user != null) {
                        String userState = Users.user.getUserState();
                        Log.i(TAG, "notification_condition_skip_ |userState:" + userState);
                        result = checkValue(userState);

                        if (result)
                            result = this.included;
                        else
                            result = !this.included;
                    } else
                        result = false;
                    break;

                case "group":
                    // получаем номер группы для этого пользователя
                    if (Users.user != null) {
                        // Buckets users by the last decimal digit of their id, for example 1234
                        // gives "4". Because Java's % keeps the sign, a negative id would give a
                        // text like "-4".
                        String groupID = String.valueOf(Users.user.id % 10);
                        Log.i(TAG, "notification_group_ |groupID:" + groupID);
                        result = checkValue(groupID);

                        if (result)
                            result = this.included;
                        else
                            result = !this.included;
                    } else
                        result = false;
                    break;

                // Passes as soon as any subscription's packet id matches, returning included.
                // Paused subscriptions are matched too, since isPaused only affects the log line.
                // Subscriptions without a packet are skipped. With no match the result is
                // !included.
                case "packet_id":
                    if (DataMain.instance().getSubscriptions() != null) {
                        for (Subscription item : DataMain.instance().getSubscriptions()) {
                            if (item.packet != null && !item.isPaused) {
                                Log.i(TAG, "notification_condition_skip_ packet:" + item.packet.id);
                            }

                            if (item.packet == null)
                                continue;
                            result = checkValue(String.valueOf(item.packet.id));
                            if (result)
                                return this.included;
                        }
                        result = !this.included;
                    } else
                        result = false;
                    break;

                case "vendor":
                    if (Device.device != null) {
                        // Lowercases the vendor before the exact comparison, so values must be
                        // written in lowercase to match. A null vendor becomes "null".
                        result = checkValue(String.valueOf(Device.device.vendor).toLowerCase());
                        if (result)
                            result = this.included;
                        else
                            result = !this.included;
                    } else
                        result = false;
                    break;
            }
            return result;
        }

        /**
         * Compares with case-sensitive equals against every entry in values.
         */
        private boolean checkValue(String check) {
            for (String item : values) {
                if (item.equals(check))
                    return true;
            }
            return false;
        }
    }

    // проверка условий
    public boolean access() {
        // A missing or empty conditions array means the notification is not filtered.
        if (conditions == null || conditions.length == 0)
            return true;

        // если все условия прощли то нет скипа
        // если хоть одно не прошло будем скипать
        for (Condition item : conditions) {
            if (!item.access()) {
                this.skipCondition = item.key;
                return false;
            }
        }
        return true;
    }
}
