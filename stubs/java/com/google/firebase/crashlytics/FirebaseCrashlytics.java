// Stand-in for Firebase Crashlytics (not served in a version that resolves): custom keys are
// written to the log, nothing is reported.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setCustomKey(String key, long value) {
        Log.i(TAG, key + "=" + value);
    }
}
