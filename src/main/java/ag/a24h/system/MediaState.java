/*
 * Keeps a snapshot of three `media.omx` JVM system properties and switches them for devices whose
 * model name contains "Vermax". The first `init()` creates the single instance, which records the
 * current values and then sets all three to "1" on such devices. `initVodProperty()` sets them to
 * "0" on those devices, and `restore()` writes the snapshot back. Calling `initVodProperty()`
 * before `init()` means the snapshot records the "0" values.
 */
package ag.a24h.system;

import ag.a24h.a24hApplication;

import android.os.Build;
import android.util.Log;

import com.droidlogic.app.SystemControlManager;

import java.util.HashMap;

public class MediaState {
    private static final String TAG = MediaState.class.getSimpleName();
    /**
     * Created once by `init()`. While it is null, `restore()` does nothing and `initVodProperty()`
     * skips the blanking step and the log.
     */
    private static MediaState mediaState = null;
    private static String[] systemProperties = new String[]{
            "media.omx.single_mode",
            "media.omx.stream_mode",
            "media.omx.display_mode"
    };

    private static SystemControlManager mSystemControl = null;
    private HashMap<String, String> values = new HashMap<>();

    public MediaState() {
        // Remember the original values so they can be restored later
        for (String info : systemProperties) {
            final String value = System.getProperty(info);
            Log.i(TAG, info + ":" + value);
            values.put(info, value);
        }
        Log.i(TAG, "Build.MODEL:" + Build.MODEL + " res:" + Build.MODEL.contains("Vermax"));
        if (Build.MODEL.contains("Vermax")) {
            System.setProperty("media.omx.display_mode", "1");
            System.setProperty("media.omx.single_mode", "1");
            System.setProperty("media.omx.stream_mode", "1");
            if (a24hApplication.getFireBaseRemoteConfig() == null)
                Log.i(TAG, "getFireBaseRemoteConfig: null");
        }
        showProperty();
    }

    /**
     * Builds "name:value " for each of the three properties in array order, with a trailing space.
     * An unset property appears as "null".
     */
    public static String getProperty() {
        final StringBuilder builder = new StringBuilder();
        for (String info : systemProperties) {
            final String value = System.getProperty(info);
            builder.append(info);
            builder.append(":");
            builder.append(value);
            builder.append(" ");
        }
        return builder.toString();
    }

    private void showProperty() {
        for (String info : systemProperties) {
            final String value = System.getProperty(info);
            Log.i(TAG, info + ":" + value);
        }
    }

    public static void init() {
        if (mediaState == null)
            mediaState = new MediaState();
    }

    /**
     * Does nothing before init(). Properties that were unset at snapshot time are cleared again.
     */
    public static void restore() {
        if (mediaState == null) return;
        Log.i(TAG, "restore");
        for (String info : systemProperties) {
            final String value = mediaState.values.get(info);
            if (value != null)
                System.setProperty(info, value);
            else
                System.clearProperty(info);
        }
    }

    /**
     * On matching models the properties are set to "0". When an instance exists they are first set
     * to "", then to "0", and the result is logged.
     */
    public static void initVodProperty() {
        Log.i(TAG, "initVodProperty" + ":" + Build.MODEL);
        if (Build.MODEL.contains("Vermax")) {
            if (mediaState != null) {
                Log.i(TAG, "initVodProperty");
                System.setProperty("media.omx.single_mode", "");
                System.setProperty("media.omx.stream_mode", "");
                System.setProperty("media.omx.display_mode", "");
            }

            System.setProperty("media.omx.display_mode", "0");
            System.setProperty("media.omx.single_mode", "0");
            System.setProperty("media.omx.stream_mode", "0");
            if (mediaState != null)
                mediaState.showProperty();
        }
    }
}
