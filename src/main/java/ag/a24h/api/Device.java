/*
 * Represents this device's record on the server and keeps it in sync through
 * users/self/devices/{id}. The static device field holds the latest parsed copy, which load, add
 * and updateSettings(loader) replace. update first copies server settings into local preferences.
 * If the installed version differs, a new push token is flagged or the application type calls for
 * it, update sends name, type, serial and versions by PATCH and then reloads the record. Other
 * helpers build identifiers from the Android serial, telephony ID, advertising ID and interface
 * MAC addresses.
 */
package ag.a24h.api;

import ag.a24h.DeviceActivity;
import ag.a24h.R;
import ag.a24h.a24hApplication;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.DeviceList;
import ag.a24h.api.models.system.DisplayFormat;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.StringFunction;
import ag.common.tools.WinTools;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.jaredrummler.android.device.DeviceName;

import java.io.IOException;
import java.net.NetworkInterface;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class Device extends DeviceList {
    /**
     * Shared current device. It is replaced by the responses of load, add and
     * updateSettings(loader), and it is read by currentProfile and updateNotification's error log.
     */
    public static Device device;
    private static final String TAG = Device.class.getSimpleName();

    /**
     * Works on the static device rather than this object. It copies a nested profile id into
     * profile_id before the lookup, so a stale profile_id is overwritten, and it returns null when
     * neither is set.
     */
    public Profiles currentProfile() {
        if ( device.profile != null && device.profile.id != null ) device.profile_id = device.profile.id;
        if ( device.profile_id == null ) return null;
        return Profiles.getProfile(device.profile_id);
    }

    /**
     * Settings blob exchanged with the server as JSON. updateSettings() fills it from local
     * preferences and restoreSettings() writes it back to them.
     */
    static class Settings extends DataObject {
        static class StreamType extends DataObject {
            /**
             * Each accept array goes out with the chosen value, so the server receives the allowed
             * options alongside the selection.
             */
            @SerializedName("accept")
            public String[] accept = {"hls", "local_low", "local"};
            @SerializedName("value")
            String value;
        }
        static class StreamAspect extends DataObject {
            @SerializedName("accept")
            public String[] accept = {"original", "zoom", "wide", "letterbox"};
            @SerializedName("value")
            String value;
        }

        @SerializedName("streamType")
        StreamType streamType;
        @SerializedName("streamAspect")
        StreamAspect streamAspect;
        @SerializedName("sleepTimer")
        public Integer sleepTimer;
        /**
         * Zero means unset; updateSettings() fills it once with the app's version integer and
         * never overwrites a non-zero value.
         */
        @SerializedName("startVersion")
        public int startVersion;
        @SerializedName("parentalControl")
        Boolean parentalControl;
        @SerializedName("unique_id")
        public String uniqueID;
    }
    @SerializedName("settings")
    private Settings settings;

    static class Notification extends DataObject {
        @SerializedName("notification_type")
        String notificationType;
        @SerializedName("token")
        String token;
    }
    static class DeviceNotification extends DataObject {
        @SerializedName("notification")
        Notification notification;
    }
    @SerializedName("notification")
    private Notification notification;

    /**
     * Uses the Android serial unless it is empty or equals the fixed value checked below.
     * Otherwise it hashes the telephony device ID into a name-based UUID. If that ID is null or
     * anything throws, a random UUID is returned, which is not stored here and so differs on every
     * such call.
     */
    static public String getAndroidDeviceID() {

        String deviceId = null;
        try {
            String androidId = a24hApplication.getAndroidSerial();
            boolean l = TextUtils.isEmpty(androidId);
            if (l || "9774d56d682e549c".equals(androidId)) {
                TelephonyManager tm = (TelephonyManager) a24hApplication.getSelf().getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);

                deviceId = tm.getDeviceId();
                if (deviceId != null)
                    {
                        // StandardCharsets needs API 19, so older systems hash the bytes in the
                        // platform default charset; the same ID can therefore give different UUIDs
                        // across those branches.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                            deviceId = UUID.nameUUIDFromBytes(deviceId.getBytes(StandardCharsets.UTF_8)).toString();
                        else
                            deviceId = UUID.nameUUIDFromBytes(deviceId.getBytes()).toString();
                    }
            } else
                deviceId = androidId;

        }
        catch (Exception exc) {
            exc.printStackTrace();
        }
        if ( deviceId == null)
            deviceId = UUID.randomUUID().toString();

        return deviceId;
    }

    /**
     * Queries Play Services for the advertising ID. The library call blocks, and it throws
     * IllegalStateException on the main thread; that lands in the catch below and yields the
     * constant string.
     */
    static public  String getAdvertisingID() {
        AdvertisingIdClient.Info adInfo = null;

            try {
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(a24hApplication.getSelf().getApplicationContext());
                // When the user limits ad tracking, the constant string is returned instead of the
                // real ID.
                if (adInfo.isLimitAdTrackingEnabled())
                    return  "00000000-0000-0000-0000-000000000000";

            } catch ( IOException e) {
                e.printStackTrace();
            } catch ( GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            } catch ( GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            }
            catch (IllegalStateException | NoSuchMethodError | NoSuchFieldError |
                    IllegalCharsetNameException | NullPointerException | StackOverflowError e ) {
                e.printStackTrace();
            }

        // Every caught failure leaves adInfo null, so all error paths return the same constant as
        // limited tracking.
        if (adInfo != null) {
            return  adInfo.getId();
        } else
            return  "00000000-0000-0000-0000-000000000000";
    }

    /**
     * One network interface as sent to the server. id is the position in enumeration order, mac is
     * the colon-separated hex address, and name is the display name.
     */
    public static class Interface extends DataObject {
        public String getMac() {
            return mac;
        }

        @SerializedName("name")
        String name;
        @SerializedName("mac")
        String mac;
        @SerializedName("id")
        String id;
    }

 /**
  * Starts from an empty string and replaces the result whenever StringFunction.stringCompare(res,
  * val) is negative, so the choice depends entirely on that comparison. With no interfaces the
  * result stays empty. Interfaces without a hardware address take part as "00:00:00:00:00:00".
  */
 public static String getMac() {
     Interface[] interfaces = getInterfaces();
     String res = "";
     String val;
     if ( interfaces != null )
         for (Interface intr: interfaces) {
             val = intr.getMac();
             if ( StringFunction.stringCompare(res, val ) < 0 )
                 res = val;
         }

     return  res;
 }
    /**
     * Joins brand, model, Android serial, vendor serial and the chosen MAC with underscores. For
     * example brandA, box1, 123, x9 and 0A:1B:2C:3D:4E:5F give
     * "brandA_box1_123_x9_0A:1B:2C:3D:4E:5F". A null part becomes the text "null" through string
     * concatenation.
     */
    public static String getUniqueID() {

        String uniqueID = a24hApplication.getBrand() + "_" + a24hApplication.getModel();
        uniqueID = uniqueID + "_" + a24hApplication.getAndroidSerial();
        uniqueID = uniqueID + "_" + a24hApplication.getVendorSerial();

        uniqueID = uniqueID + "_" + getMac();

        return uniqueID;
    }

    /**
     * Refreshes the in-memory blob only and sends nothing. The parental flag, stream type and
     * aspect are overwritten each time, while uniqueID and startVersion are set only when still
     * empty, so their first values persist on the server.
     */
    private void updateSettings() {

        if ( settings == null )
            settings = new Settings();

        settings.parentalControl = GlobalVar.GlobalVars().getPrefBoolean("ageAccess", false);

        if ( settings.streamType == null )
            settings.streamType = new Settings.StreamType();

        settings.streamType.value = Channel.Stream.streamType().key;

        if ( settings.streamAspect == null )
            settings.streamAspect = new Settings.StreamAspect();

        settings.streamAspect.value = DisplayFormat.displayType().key;

        if ( settings.uniqueID == null )
            settings.uniqueID = Device.getUniqueID();

        if ( settings.startVersion ==0)
            settings.startVersion = WinTools.getContext().getResources().getInteger(R.integer.ver);

    }
    /**
     * Opposite direction to updateSettings(): server values replace local preferences, and null
     * fields leave the local value untouched. update calls this first, so server choices win
     * before updateSettings() reads the preferences back.
     */
    private void restoreSettings() {

        if ( settings == null )
            return ;

        if ( settings.parentalControl != null )
            GlobalVar.GlobalVars().setPrefBoolean("ageAccess", settings.parentalControl );

        if ( settings.streamType != null && settings.streamType.value != null )
            Channel.Stream.parseStreamType(settings.streamType.value);

        if ( settings.streamAspect != null && settings.streamAspect.value != null )
            DisplayFormat.parseDisplayType(settings.streamAspect.value);
    }
    /**
     * Returns an empty array instead of throwing, so callers receive a non-null array on these
     * paths. Runtime and linkage errors, such as an interface that cannot be read, abandon the
     * whole list rather than one entry.
     */
    private static  Interface[] getInterfaces() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            Interface[] arInterfaces = new Interface[interfaces.size()];
            Interface intf;
            String mac_str;
            int i = 0;

            for (NetworkInterface intr: interfaces) {
                mac_str = "00:00:00:00:00:00";
                byte[] mac = intr.getHardwareAddress();
                if ( mac != null ) {
                    StringBuilder buf = new StringBuilder();
                    // Each byte becomes two uppercase hex digits plus a colon, and the trailing
                    // colon is removed; bytes 0x0A and 0xFF give "0A:FF", since Formatter treats a
                    // negative byte as unsigned.
                    for (byte aMac : mac) buf.append(String.format("%02X:", aMac));
                    if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
                    mac_str = buf.toString();
                }

                intf = new Interface();
                intf.id = String.valueOf(i);
                intf.mac = mac_str;
                intf.name = intr.getDisplayName();
                arInterfaces[i++] = intf;
            }
            return  arInterfaces;
        } catch (NoSuchFieldError | NoClassDefFoundError | NoSuchMethodError error) {
            error.printStackTrace();
        }
        catch ( Exception e) {
            e.printStackTrace();
        }
        return  new Interface[0];
    }
    @SerializedName("interfaces")
    public Interface[] interfaces;
    /**
     * Wrapper so the PATCH body serializes as {"interfaces":[...]}.
     */
    class DeviceInterface extends DataObject {
        @SerializedName("interfaces")
        Interface[] interfaces;
    }

    /**
     * Sends the current interface list. On success the response is parsed into a new Device handed
     * to the loader, while the static device stays unchanged. Afterwards the stored push token, if
     * any, is sent by a separate PATCH. A parse failure is reported as onError(-1).
     */
    public void updateInterface( final loadDevice loaderOne ) {
        try {
            Device.DeviceInterface device = new Device.DeviceInterface();
            device.interfaces = getInterfaces();
            com.google.gson.Gson json = new Gson();
            Log.i(TAG, "interface: "+ json.toJson(device) );
            DataSource.patch(new String[]{"users", "self", "devices", id},
                    new ResponseObject.LoaderAll() {
                        @Override
                        public void onLoad(String jsonString) {
                            try {
                                Device device = new Gson().fromJson(jsonString, Device.class);
                                if (loaderOne != null) loaderOne.onLoad(device);
                                DeviceNotification notification = getNotification();

                                if ( notification != null )
                                    updateNotification(notification);

                            } catch (IllegalStateException | JsonSyntaxException exc) {
                                if (loaderOne != null)
                                    loaderOne.onError(-1, new Message(new Message.Error(exc.getMessage())));
                            }

                        }

                        @Override
                        public void onError(int responseCode, Message message) {
                            Log.i(TAG, json.toJson(device.interfaces) );
                            if (loaderOne != null) loaderOne.onError(responseCode, message);
                        }
                    }, device);
        } catch ( Exception e) {
            e.printStackTrace();
            com.google.gson.Gson json = new Gson();
            Log.i(TAG, "interface: "+ json.toJson(e) );
        }

    }

    /**
     * Builds the notification body from the stored push token with type "android_stb". Returns
     * null when no token is stored, and callers skip the request in that case.
     */
    private DeviceNotification getNotification() {

        String token = GlobalVar.GlobalVars().getPrefStr( "push_token", null );
            if ( token != null ) {
                Log.i(TAG, "/device notification:" + token);
                Notification notification = new Notification();
                notification.notificationType = "android_stb";
                notification.token = token;

                DeviceNotification device = new DeviceNotification();
                device.notification = notification;
                Log.i(TAG, "notification:" + new Gson().toJson(device));
                return device;
            } else
                return  null;

    }
    /**
     * Separate request whose result is only logged; failures reach no caller.
     */
    private void updateNotification( DeviceNotification device ) {
        try {
            DataSource.patch(new String[]{"users", "self", "devices", id},
                    new ResponseObject.LoaderAll() {
                        @Override
                        public void onLoad(String json) {
                            Log.i(TAG, new Gson().toJson(json));
                        }

                        @Override
                        public void onError(int responseCode, Message message) {
                            Log.i(TAG, new Gson().toJson(Device.device.notification));
                        }
                    }, device);
        } catch ( Exception exc ) {
            exc.printStackTrace();
        }
    }

    /**
     * Refreshes the settings blob and then sends it, with the interface list, as JSON strings
     * inside the params map. The push token goes out first in its own PATCH. The response replaces
     * the static Device.device before the loader is called.
     */
    public void updateSettings(final loadDevice loaderOne) {
        HashMap<String, String> params = new HashMap<>();

        Gson json = new Gson();

        updateSettings();
        params.put("settings", json.toJson(settings) );

        Interface[] interfaces = getInterfaces();
        if ( interfaces != null )
            params.put("interfaces", json.toJson(interfaces) );

        DeviceNotification notification = getNotification();
        if ( notification != null )
            updateNotification(notification);

        DataSource.patch(new String[] {"users", "self", "devices", id },
                new ResponseObject.LoaderAll() {
                    @Override
                    public void onLoad(String reqData) {

                        try {
                            Device.device = new Gson().fromJson(reqData, Device.class);
                            if (loaderOne != null) loaderOne.onLoad(Device.device);
                        } catch ( IllegalStateException | JsonSyntaxException exc ) {
                            if (loaderOne != null)
                                loaderOne.onError(-1, new Message(new Message.Error(exc.getMessage())) );

                        }
                    }

                    @Override
                    public void onError(int responseCode, Message message) {
                        if (loaderOne != null) loaderOne.onError(responseCode, message);
                    }
                }, params);

    }

    /**
     * Fetches the record and stores it in the static device. When the response does not parse as a
     * full Device, it falls back to DeviceList and copies the listed fields into a fresh Device.
     * If both parses fail, the loader still receives whatever device held before.
     */
    private void load(String id, final loadDevice loaderOne) {

        DataSource.call(new String[] {"users", "self", "devices", id },
                new ResponseObject.LoaderAll() {
                    @Override
                    public void onLoad(String data) {

                        com.google.gson.Gson json = new Gson();

                        try {
                            device = json.fromJson(data, Device.class);

                        } catch ( JsonSyntaxException exc) {
                            try {
                                DeviceList deviceList = json.fromJson(data, DeviceList.class);

                                device = new Device();
                                device.id = deviceList.id;
                                device.deviceType = deviceList.deviceType;
                                device.name = deviceList.name;
                                device.model = deviceList.model;
                                device.createdAt = deviceList.createdAt;
                                device.loginAt = deviceList.loginAt;
                                device.version = deviceList.version;
                                device.deviceType = deviceList.deviceType;
                                device.vendor = deviceList.vendor;
                                device.serial = deviceList.serial;
                                device.profile = deviceList.profile;

                            } catch (JsonSyntaxException | IllegalStateException exc1) {
                                exc1.printStackTrace();
                            }
                        }

                        if (loaderOne != null) loaderOne.onLoad(device);

                    }

                    @Override
                    public void onError(int responseCode, Message message) {
                        if (loaderOne != null) loaderOne.onError(responseCode, message);
                    }
                }, null);

    }

    /**
     * Success callback carrying the parsed device; errors come through the inherited LoaderResult
     * onError.
     */
    public interface loadDevice extends ResponseObject.LoaderResult {
        void onLoad(Device device);
    }

    /**
     * Decides whether the server record is stale and either PATCHes it and reloads, or answers the
     * loader at once with this object.
     */
    public void update( boolean force, final loadDevice loaderOne ) {

        String cur_version = WinTools.getActivity().getResources().getString(R.string.versionName);

        restoreSettings();

        String token = GlobalVar.GlobalVars().getPrefStr( "push_token", null );
        boolean flag_token = GlobalVar.GlobalVars().getPrefBoolean( "push_token_set", false );
        // A new push token is flagged: it is sent, the flag is cleared so this happens once, and a
        // full update is forced.
        if ( token != null && flag_token ) {
            DeviceNotification notification = getNotification();
            if ( notification != null )
                updateNotification(notification);

            GlobalVar.GlobalVars().setPrefBoolean( "push_token_set", false);

            force = true;
        }

        Log.i(TAG, "brand:" + android.os.Build.MANUFACTURER + " MODEL:" + android.os.Build.MODEL);

        // Forces the update when applicationType is missing or equals the application_type
        // resource string.
        if ( applicationType == null || applicationType.equals(WinTools.getString(R.string.application_type)) )
            force = true;

        // This call issues its own PATCH with no callback, independent of the request below.
        if ( settings == null || settings.streamType == null || settings.uniqueID == null )
            updateSettings(null);

        // Sends the full record when the installed version name differs from the server's version,
        // or when forced.
        if ( !cur_version.equals(version) || force || applicationType == null ) {

            HashMap<String, String> params = new HashMap<>();

            // Prefers the Bluetooth name from secure settings and falls back to the library's
            // marketing name when it is null or empty.
            String deviceNameLocal = android.provider.Settings.Secure.getString( GlobalVar.GlobalVars().app().getContentResolver(), "bluetooth_name");
            if ( deviceNameLocal == null || deviceNameLocal.isEmpty() )
                deviceNameLocal = DeviceName.getDeviceName();

            Log.i(TAG, "deviceNameLocal:"+deviceNameLocal );


            params.put("name", deviceNameLocal );

            params.put("device_type", a24hApplication.isTV() ? "tv":"stb");
            params.put("application_type", "android-tv");

            // Overwrites this object's serial with the composite unique ID before sending it.
            serial = Device.getUniqueID();
            params.put("serial", serial);
            params.put("vendor", a24hApplication.getBrand() );
            params.put("model", a24hApplication.getModel() );
            params.put("profile_id", this.profile_id);

                params.put("version", WinTools.getActivity().getResources().getString(R.string.versionName));
                params.put("os_name", a24hApplication.isTV() ? "AndroidTV":"Android");
                params.put("os_version", String.valueOf(android.os.Build.VERSION.SDK_INT) );

            Log.i(TAG, "brand:" + android.os.Build.BOARD + " MODEL:" + android.os.Build.MODEL);


            // Only refreshes the in-memory blob; params carries no settings key, so the blob is
            // not sent by this PATCH.
            updateSettings();

            DataSource.patch(new String[]{"users", "self", "devices", this.id},
                    new ResponseObject.LoaderAll() {
                        @Override
                        public void onLoad(String data) {

                            // The PATCH response is ignored, and the record is fetched again so
                            // the loader receives the server's full copy.
                            load(Device.this.id, loaderOne);

                        }

                        @Override
                        public void onError(int responseCode, Message message) {
                            if (loaderOne != null) loaderOne.onError(responseCode, message);
                        }
                    }, params);
        } else {

            // No update is needed, so the loader receives this object without any request.
            if (loaderOne != null) loaderOne.onLoad(this);
        }

    }



    /**
     * Registers a new device by POST with device_type fixed to "stb" and empty settings, storing
     * the response in the static device.
     */
    public static void add( String device_serial, final loadDevice loaderOne) {
        HashMap<String, String> params = new HashMap<>();

        String deviceNameLocal = android.provider.Settings.Secure.getString( GlobalVar.GlobalVars().app().getContentResolver(), "bluetooth_name");
        if ( deviceNameLocal == null || deviceNameLocal.isEmpty() )
            deviceNameLocal = DeviceName.getDeviceName();


        params.put("name", deviceNameLocal);
        params.put("device_type", "stb");
        params.put("serial", device_serial);
        params.put("vendor", a24hApplication.getBrand() );
        params.put("model", a24hApplication.getModel() );
        params.put("settings", "{}" );
        params.put("application_type", "android-tv");
        params.put("version", WinTools.getActivity().getResources().getString(R.string.versionName));

        DataSource.post(new String[] {"users", "self", "devices" },
                new ResponseObject.LoaderAll() {
                    @Override
                    public void onLoad(String data) {

                        Gson json = new Gson();
                        // The server can return settings as an empty string, and Gson cannot parse
                        // that into the Settings object, so it is rewritten to null first.
                        String replace = data.replace("\"settings\":\"\"", "\"settings\":null");
                        // Each successful registration clears the save_show_epg preference.
                        GlobalVar.GlobalVars().setPrefBoolean( "save_show_epg", false);
                        try {
                            device = json.fromJson(replace, Device.class);
                            if (loaderOne != null) loaderOne.onLoad(device);
                        } catch ( IllegalStateException | JsonSyntaxException exc ) {
                            if (loaderOne != null)
                                loaderOne.onError(-1, new Message(new Message.Error(exc.getMessage())) );
                        }
                    }

                    @Override
                    public void onError(int responseCode, Message message) {

                        // A 400 response opens DeviceActivity for a result before the error is
                        // passed on.
                        if ( responseCode == 400 ) {
                            Intent intent = new Intent( WinTools.getActivity(), DeviceActivity.class );
                            WinTools.getActivity().startActivityForResult(intent, 0);
                        }
                        loaderOne.onError(responseCode, message);
                    }
                }, params);
    }

}
