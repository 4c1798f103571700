/*
 * Client-side model and REST calls for the signed-in user's profiles, built on DataSource paths
 * under users/self. Each request hands the response string to an anonymous LoaderAll, which parses
 * it with Gson into Profiles or Profile objects and passes the result to the caller's listener, or
 * forwards the server's error code. list stores the parsed array in the static all field, and
 * getProfileType and getProfile search only that cached array, so they depend on list having
 * finished first. getId turns string ids into small numbers through a static table shared by all
 * instances.
 */
package ag.a24h.api;

import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;

public class Profiles extends DataObject {
    public static Profiles current;

    @SerializedName("id")
    public String id;
    @SerializedName("icon")
    public String icon;
    @SerializedName("name")
    public String name;
    @SerializedName("profile")
    public Profile profile;

    /**
     * Holds the last array returned by list and is replaced whole on each successful load; it is
     * null until then, and both lookup methods iterate over it.
     */
    private static Profiles[] all;

    // Maps string profile ids to sequential numeric ids
    private static final HashMap<String, Integer> ProfilesUIDS = new HashMap<>();
    /**
     * Starts at 1, so a mapped id never yields 0, the value getId keeps for a null id.
     */
    private static int ProfilesUIDSCount = 1;

    public String getStrId() {
        return id;
    }
    /**
     * Gives each distinct string id a stable number from the static table, assigning the next
     * counter value the first time an id is seen. For example, if "a" is seen before "b", "a" gets
     * 1 and "b" gets 2, and later calls for "a" keep returning 1. The numbers depend on the order
     * ids are first seen in this process, not on server data.
     */
    @Override
    public long getId() {
        if (id == null)
                return 0;
        if (ProfilesUIDS.get(id) == null)
            ProfilesUIDS.put(id, ProfilesUIDSCount++);
        Integer uid = ProfilesUIDS.get(id);
        return uid == null ? 0 : uid;
    }

    /**
     * Profile type, as returned by the profiles endpoint and nested in each Profiles entry; its
     * numeric id is what create sends and what getProfileType matches.
     */
    public static class Profile extends DataObject{
        @SerializedName("id")
        public Integer id;
        @SerializedName("name")
        public String name;
        @SerializedName("description")
        public String description;
        @SerializedName("role")
        public String role;
        @SerializedName("icon")
        public String icon;

        @Override
        public long getId() {
            return id;
        }
    }

    /**
     * Linear search of the cached list for the entry whose nested type id equals the argument; the
     * Integer is unboxed for the comparison, and the method returns null when nothing matches.
     */
    public static Profiles getProfileType(long id) {
        for (Profiles p: all)
            if (p.profile.id == id)
                return p;
        return null;
    }

    /**
     * Same search by string id using equals; it is package-private and also reads only the array
     * cached by list.
     */
    static Profiles getProfile(String id) {
        for (Profiles p: all)
            if (p.id.equals(id))
                return p;
        return null;
    }

    public interface LoadProfiles extends ResponseObject.LoaderResult{
        void onLoad(Profiles[] profiles);
    }

    /**
     * Fetches users/self/profiles and caches the array before notifying the listener, so lookups
     * made inside onLoad already see the new data. A parse failure is reported as code -1 with the
     * exception message.
     */
    public static void list(LoadProfiles loadProfile) {
        DataSource.call(new String[] {"users", "self", "profiles"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String obj) {
                try {
                    all =  new Gson().fromJson(obj, Profiles[].class) ;
                    if (loadProfile != null)
                        loadProfile.onLoad(all);
                } catch (JsonSyntaxException | java.lang.IllegalStateException e) {
                    if (loadProfile != null)
                        loadProfile.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message error) {
                loadProfile.onError(code, error);
            }
        }, null);

    }

    public interface LoadProfilesType extends ResponseObject.LoaderResult{
        void onLoad(Profile[] profiles);
    }

    /**
     * Fetches the catalogue at profiles and returns Profile types; unlike list, it caches nothing.
     */
    public static void types(LoadProfilesType loadProfile) {
        DataSource.call(new String[] {"profiles"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String obj) {
                try {
                    Profile[] profiles = new Gson().fromJson(obj, Profile[].class);
                    if (loadProfile != null)
                        loadProfile.onLoad(profiles);
                } catch (JsonSyntaxException | java.lang.IllegalStateException e) {
                    if (loadProfile != null)
                        loadProfile.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message error) {
                loadProfile.onError(code, error);
            }
        }, null);

    }

    public interface LoadProfile extends ResponseObject.LoaderResult{
        void onLoad(Profiles profile);
    }

    public interface DeleteProfile extends ResponseObject.LoaderResult{
        void onDelete(boolean result);
    }

    /**
     * Creates a profile of the given type by posting its number as the string field profile_id, so
     * type 3 is sent as "3". Parsing here is not wrapped in a try block, so a malformed body does
     * not reach onError.
     */
    public static void create(long type_id, LoadProfile loadProfile) {
        HashMap<String, String> map = new HashMap<>();
        map.put("profile_id", String.valueOf(type_id));
        DataSource.post(new String[]{"users", "self", "profiles"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String obj) {
                Profiles profile = new Gson().fromJson(obj, Profiles.class);
                if (loadProfile != null)
                    loadProfile.onLoad(profile);
            }

            @Override
            public void onError(int code, Message error) {
                loadProfile.onError(code, error);
            }
        }, map);
    }

    /**
     * Sends DELETE for this profile's id. The parsed body is discarded: a body that parses gives
     * onDelete(true), and one that fails gives code -1, so onDelete is never called with false
     * here.
     */
    public void delete(DeleteProfile loadProfile) {
        DataSource.delete(new String[]{"users", "self", "profiles", this.id}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String obj) {
                try {
                    Profiles profile = new Gson().fromJson(obj, Profiles.class);
                    if (loadProfile != null)
                        loadProfile.onDelete(true);
                } catch (JsonSyntaxException | java.lang.IllegalStateException e) {
                    if (loadProfile != null)
                        loadProfile.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message error) {
                if (loadProfile != null)
                    loadProfile.onError(code, error);
            }
        });
    }

    /**
     * Posts this profile's id to the singular users/self/profile path. Any exception during
     * parsing, not only a Gson syntax error, becomes code -1.
     */
    public void setProfile(LoadProfile loadProfile) {
        HashMap<String, String> map = new HashMap<>();
        map.put("id", this.id);
        DataSource.post(new String[]{"users", "self", "profile"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String obj) {
                try {
                    Profiles profile = new Gson().fromJson(obj, Profiles.class);
                    if (loadProfile != null)
                        loadProfile.onLoad(profile);
                } catch (Exception e) {
                    if (loadProfile != null)
                        loadProfile.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message error) {
                if (loadProfile != null)
                    loadProfile.onError(code, error);
            }
        }, map);
    }

    /**
     * The id is used as given, as the last path segment.
     */
    public static void load(String id, LoadProfile loadProfile) {
        DataSource.call(new String[]{"users", "self", "profiles", id}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String obj) {
                try {
                    Profiles profile = new Gson().fromJson(obj, Profiles.class);
                    if (loadProfile != null)
                        loadProfile.onLoad(profile);
                } catch (Exception e) {
                    if (loadProfile != null)
                        loadProfile.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message error) {
                if (loadProfile != null)
                    loadProfile.onError(code, error);
            }
        }, null);
    }

    // Загрузка файла на сервер
    public void changeAvatar1(String avatar, LoadProfile loadProfile) {
        // Sends avatar as the field icon via RequestParams.add and patches this profile through
        // patchFile; the reply is parsed as the updated profile.
        RequestParams params = new RequestParams();
        params.add("icon", avatar);
        DataSource.patchFile(new String[]{"users", "self", "profiles", this.id}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String obj) {
                Profiles profile = new Gson().fromJson(obj, Profiles.class);
                if (loadProfile != null)
                    loadProfile.onLoad(profile);
            }

            @Override
            public void onError(int code, Message error) {
                if (loadProfile != null)
                    loadProfile.onError(code, error);
            }
        }, params);

    }
    // Загрузка файла на сервер
    public void changeAvatar(String avatar, LoadProfile loadProfile) {
        // Same patch as changeAvatar1, but the value goes under icon_base64 and is set with put
        // instead of add.
        RequestParams params = new RequestParams();
        params.put("icon_base64", avatar);
        DataSource.patchFile(new String[]{"users", "self", "profiles", this.id}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String obj) {
                Profiles profile = new Gson().fromJson(obj, Profiles.class);
                if (loadProfile != null)
                    loadProfile.onLoad(profile);
            }

            @Override
            public void onError(int code, Message error) {
                if (loadProfile != null)
                    loadProfile.onError(code, error);
            }
        }, params);
    }

    /**
     * Patches only the name field, using a plain map, and parses the server's copy of the updated
     * profile.
     */
    public void changeName(String name, LoadProfile loadProfile) {
        HashMap<String, String> map = new HashMap<>();
        map.put("name", name);
        DataSource.patch(new String[]{"users", "self", "profiles", this.id}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String obj) {
                Profiles profile = new Gson().fromJson(obj, Profiles.class);
                if (loadProfile != null)
                    loadProfile.onLoad(profile);
            }

            @Override
            public void onError(int code, Message error) {
                if (loadProfile != null)
                    loadProfile.onError(code, error);
            }
        }, map);
    }
}
