// Stand-in for the Fabric SDK entry point (not served): it only records and logs which kits the
// app starts; no kit talks to any service.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class Fabric {
    private static final String TAG = "Fabric";
    private static Fabric singleton;

    private final Crashlytics[] kits;
    private final boolean debuggable;

    private Fabric(Crashlytics[] kits, boolean debuggable) {
        this.kits = kits;
        this.debuggable = debuggable;
    }

    public static Fabric with(Context context, Crashlytics... kits) {
        return with(new Builder(context).kits(kits).build());
    }

    public static synchronized Fabric with(Fabric fabric) {
        if (singleton == null) {
            singleton = fabric;
            Log.i(TAG, "initialized, kits: " + fabric.kits.length + ", debuggable: " + fabric.debuggable);
        }
        return singleton;
    }

    public static class Builder {
        private Crashlytics[] kits = new Crashlytics[0];
        private boolean debuggable;

        /**
         * The context is ignored; the library's builder throws IllegalArgumentException on a null
         * one.
         */
        public Builder(Context context) {
        }

        public Builder kits(Crashlytics... kits) { this.kits = kits; return this; }
        public Builder debuggable(boolean debuggable) { this.debuggable = debuggable; return this; }

        public Fabric build() {
            return new Fabric(kits, debuggable);
        }
    }
}
