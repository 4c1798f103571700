// Stand-in for Amlogic's (droidlogic) SystemControlManager, a service of the device firmware that
// sets system properties (not served; absent off such devices): the settings are only logged.
package com.droidlogic.app;

import android.content.Context;
import android.util.Log;

public class SystemControlManager {
    private static final String TAG = "SystemControlManager";

    public SystemControlManager(Context context) {
    }

    public void setProperty(String key, String value) {
        Log.i(TAG, "setProperty " + key + "=" + value);
    }
}
