/*
 * Keeps the signed-in session in the static currentToken and obtains it through POST calls for
 * device, OTP and login authentication. Each call parses the JSON reply into a Token, stores it
 * and passes it to an accessToken callback. Device authentication also accepts a second reply
 * shape, read as Token2 and copied field by field into a Token. setToken also saves the access
 * token to preferences, while the network callbacks only set the static field. isAuth and
 * updateSettings read currentToken, so their result depends on which call last changed it.
 */
package ag.a24h.api;

import ag.a24h.R;
import ag.a24h.api.models.DeviceList;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class Auth extends DataObject {

    /**
     * Shared session state: replaced by each successful parse in the auth calls, cleared by a
     * device-auth error, and read by isAuth and updateSettings.
     */
    static public Token currentToken = null;

    public interface accessToken extends ResponseObject.LoaderResult {
        void onLoad(Token value);
    }

    /**
     * On success the callback receives the token first, and only then is the device's
     * update(false, null) called.
     */
    static public void device(String deviceId, final accessToken loaderOne) {
        HashMap<String, String> p = new HashMap<>();
        p.put("device_id", deviceId);
        DataSource.post(new String[]{"auth", "device"}, new ResponseObject.LoaderAll() {
                    public void onLoad(String response) {
                        Gson gson = new Gson();
                        try {
                            // If this parse throws, the fallback below reads the same reply as
                            // Token2.
                            currentToken = gson.fromJson(response, Token.class);
                        } catch (JsonSyntaxException | IllegalArgumentException e) {
                            // Fallback: the response carries the device in the DeviceList form
                            try {
                                Token2 token = gson.fromJson(response, Token2.class);
                                currentToken = new Token();
                                currentToken.access_token = token.access_token;
                                currentToken.expires = token.expires;
                                currentToken.device = new Device();
                                currentToken.device.id = token.device.id;
                                currentToken.device.deviceType = token.device.deviceType;
                                currentToken.device.name = token.device.name;
                                currentToken.device.model = token.device.model;
                                currentToken.device.createdAt = token.device.createdAt;
                                currentToken.device.loginAt = token.device.loginAt;
                                currentToken.device.version = token.device.version;
                                currentToken.device.deviceType = token.device.deviceType;
                                currentToken.device.vendor = token.device.vendor;
                                currentToken.device.serial = token.device.serial;
                                currentToken.device.profile = token.device.profile;
                                // This update(true, null) runs only on the fallback path, so that
                                // path also gets the update(false, null) below.
                                currentToken.device.update(true, null);
                            } catch (JsonSyntaxException e2) {
                                if (loaderOne != null) {
                                    loaderOne.onError(-1, new Message(new Message.Error(e2.getMessage())));
                                }
                                // Returning here skips the success callback, and currentToken
                                // keeps its value from before this call.
                                return;
                            }
                        }
                        loaderOne.onLoad(currentToken);
                        currentToken.device.update(false, null);
                    }

                    public void onError(int code, Message m) {
                        // Only device authentication clears the session on a server error; token,
                        // checkPhone and login leave currentToken as it was.
                        currentToken = null;
                        loaderOne.onError(code, m);
                    }
                },
                p);
    }

    static public void updateSettings(){
        if (currentToken == null || currentToken.device == null) return;
        currentToken.device.updateSettings(null);
    }

    /**
     * Passes the raw reply straight to the caller's loader without parsing it or touching
     * currentToken.
     */
    static public void otps(String phone,ResponseObject.LoaderAll loader){
        HashMap<String, String> p = new HashMap<>();
        p.put("phone", phone);
        DataSource.post(new String[]{"otps"}, loader, p);
    }

    /**
     * True only when a token is held and its access token is non-null and non-empty.
     */
    static public boolean isAuth() {
        if (currentToken == null) return false;
        if (currentToken.access_token == null) return false;
        return !currentToken.access_token.isEmpty();
    }

    static public void token(String p, String t, final accessToken loaderAll) {
        HashMap<String, String> params = new HashMap<>();
        params.put("phone", p);
        params.put("token", t);
        DataSource.post(new String[]{"auth", "otp"}, new ResponseObject.LoaderAll() {
                    public void onLoad(String response) {
                        try {
                            currentToken = new Gson().fromJson(response, Token.class);
                            loaderAll.onLoad(currentToken);
                        } catch (JsonSyntaxException e) {
                            if (loaderAll != null) {
                                loaderAll.onError(-1, new Message(new Message.Error(e.getMessage())));
                            }
                        }
                    }
                    public void onError(int code, Message m) {
                        loaderAll.onError(code, m);
                    }
                }, params);
    }

    /**
     * Posts to the same endpoint as otps, but parses the reply as a Token and stores it as the
     * current session.
     */
    static public void checkPhone(String phone, final accessToken loaderAll) {
        HashMap<String, String> p = new HashMap<>();
        p.put("phone", phone);
        DataSource.post(new String[]{"otps"}, new ResponseObject.LoaderAll() {
            public void onLoad(String response) {
                try {
                    currentToken = new Gson().fromJson(response, Token.class);
                    loaderAll.onLoad(currentToken);
                } catch (JsonSyntaxException e) {
                    if (loaderAll != null) {
                        loaderAll.onError(-1, new Message(new Message.Error(e.getMessage())));
                    }
                }
            }

            public void onError(int code, Message m) {
                loaderAll.onError(code, m);
            }
        }, p);
    }


    static public void login(String login, String password, final accessToken loaderAll) {
        HashMap p = new HashMap();

        // The app_pref string is a template whose {prv} placeholder becomes the provider id, or is
        // removed when no provider is set, and the result is prepended to the login. For a
        // template "{prv}-" and provider id 7, the login "anna" is sent as "7-anna".
        String prefTemplate = WinTools.getActivity().getString(R.string.app_pref);
        String prefix = (Users.network.provider != null ? prefTemplate.replace("{prv}",String.valueOf(Users.network.provider.id)) :
                prefTemplate.replace("{prv}",""));
        login = prefix + login;

        p.put("login", login);
        p.put("password", password);
        DataSource.post(new String[]{"auth", "login"}, new ResponseObject.LoaderAll() {
                    public void onLoad(String response) {
                        try {
                            currentToken = new Gson().fromJson(response, Token.class);
                            loaderAll.onLoad(currentToken);
                        }catch (JsonSyntaxException | IllegalStateException e){
                            if (loaderAll != null) {
                                loaderAll.onError(-1, new Message(new Message.Error(e.getMessage())));
                            }
                        }
                    }
                    public void onError(int code, Message m) {
                        loaderAll.onError(code, m);
                    }
                }, p);
    }

    static public void setToken(Token t ){
        Auth.currentToken = t;
        // A null token is saved as an empty string, so the stored preference is never null.
        GlobalVar.GlobalVars().setPrefStr("token", t == null ? "" : t.access_token);
    }

    /**
     * Has the same JSON keys as Token, but reads the device as a DeviceList; used only by device
     * authentication's fallback.
     */
    static class Token2 extends DataObject {
        @SerializedName("access_token")
        String access_token;
        @SerializedName("device")
        DeviceList device;
        @SerializedName("expires")
        Integer expires;
    }

    static public class Token extends DataObject {
        @SerializedName("access_token")
        public String access_token;
        @SerializedName("device")
        public Device device;
        @SerializedName("expires")
        Integer expires;
        /**
         * Parsed from the reply's was_anon key, and false when the key is missing.
         */
        @SerializedName("was_anon")
        public boolean was_anon;
    }
}
