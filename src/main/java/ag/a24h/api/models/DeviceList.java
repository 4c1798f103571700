/*
 * Gson model of a device registered to the current user. A static call lists the user's devices
 * and an instance call deletes one; the last list result is kept in a static field.
 */
package ag.a24h.api.models;

import ag.a24h.api.Message;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class DeviceList extends DataObject{
    public int index;

    private final static HashMap<String, Integer> idsMap=new HashMap<>();

    // Maps the string id to a stable numeric id
    @Override
    public long getId() {
        // Numbers are handed out in order of first request and shared by all instances through the
        // static map, which is never cleared: ids "x", "y", "x" give 0, 1, 0. On a miss the id is
        // stored under the current map size and the recursive call then finds it. A null id also
        // gets a number, since HashMap accepts a null key.
        Integer item=idsMap.get(id);
        if (item==null){
            idsMap.put(id, idsMap.size());
            return getId();
        }
        return item;
    }

    @SerializedName("id")
    public String id;


    public static class DeviceProfile extends DataObject {
        @SerializedName("id")
        public String id;
    }

    @SerializedName("profile")
    public DeviceProfile profile;

    @SerializedName("profile_id")
    protected String profile_id;

    public void setProfile(String profileId){
        // Only sets the field that Gson maps to profile_id; no request is sent here.
        profile_id=profileId;
    }


    @SerializedName("name")
    public String name;


    @SerializedName("serial")
    public String serial;

    @SerializedName("application_type")
    public String applicationType;

    @SerializedName("version")
    public String version;

    @SerializedName("vendor")
    public String vendor;

    @SerializedName("model")
    public String model;

    @SerializedName("device_type")
    public String deviceType;

    @SerializedName("created_at")
    public String createdAt;

    @SerializedName("login_at")
    public String loginAt;

    private static DeviceList[] all;

    public interface loadDevices extends ResponseObject.LoaderResult {
        void onLoad(DeviceList [] listDevice);
    }

    public static void list(loadDevices loaderOne){
        HashMap<String, String> params = new HashMap<>();
        DataSource.call(
                new String[]{"users", "self", "devices"}, new ResponseObject.LoaderAll() {
                    @Override
                    public void onLoad(String body) {
                        // Each successful load replaces the static all array.
                        all = new Gson().fromJson(body, DeviceList[].class);
                        if (loaderOne!=null) loaderOne.onLoad(all);
                    }

                    @Override
                    public void onError(int code, Message message) {
                        if (loaderOne!=null) loaderOne.onError(code, message);
                    }
                }    , params);
    }

    public interface loadDevice extends ResponseObject.LoaderResult {
        void onLoad(DeviceList deviceList);
    }


    public void delete(loadDevice deviceLoad){
        // Sends a DELETE for this device's id and passes the response, parsed as a single
        // DeviceList, to the callback.
        DataSource.delete(
                new String[]{"users", "self", "devices", id}, new ResponseObject.LoaderAll() {
                    @Override
                    public void onLoad(String body) {
                        DeviceList deviceList = new Gson().fromJson(body,DeviceList.class);
                        if (deviceLoad!=null) deviceLoad.onLoad(deviceList);
                    }

                    @Override
                    public void onError(int code, Message message) {
                        if (deviceLoad!=null) deviceLoad.onError(code, message);
                    }
                }    );
    }
}
