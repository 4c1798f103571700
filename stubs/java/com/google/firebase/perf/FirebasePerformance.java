// Stand-in for Firebase Performance Monitoring (not served in a version that resolves): it only
// logs the collection switch the app sets; nothing is measured or sent.
package com.google.firebase.perf;

import android.util.Log;

public class FirebasePerformance {
    private static final String TAG = "FirebasePerformance";
    private static final FirebasePerformance instance = new FirebasePerformance();

    public static FirebasePerformance getInstance() {
        return instance;
    }

    public void setPerformanceCollectionEnabled(boolean enable) {
        Log.i(TAG, "PerformanceCollectionEnabled:" + enable);
    }
}
