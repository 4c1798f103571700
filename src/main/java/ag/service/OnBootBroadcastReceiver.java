/*
 * Broadcast receiver that only logs the data URI and action of each intent it gets and starts no
 * work.
 */
package ag.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class OnBootBroadcastReceiver extends BroadcastReceiver {
    /**
     * The tag comes from the base BroadcastReceiver class, so log lines carry that class's name.
     */
    private static final String TAG = BroadcastReceiver.class.getCanonicalName();
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive data:" + intent.getData());
        Log.i(TAG, "onReceive action:" + intent.getAction());
    }
}
