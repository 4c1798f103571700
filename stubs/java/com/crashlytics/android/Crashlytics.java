// Stand-in for Fabric's Crashlytics kit (not served): nothing is sent anywhere; the user fields and
// keys the app sets are written to the log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void setUserIdentifier(String identifier) { Log.i(TAG, "user_id=" + identifier); }
    public static void setUserEmail(String email) { Log.i(TAG, "user_email=" + email); }
    public static void setUserName(String name) { Log.i(TAG, "user_name=" + name); }
    public static void setString(String key, String value) { Log.i(TAG, key + "=" + value); }
}
