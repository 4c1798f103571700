/*
 * Loads the native library "receive" when the class initializes and exposes one native entry
 * point; a failed load is only printed.
 */
package ag.receive;

public class Receive {
    static {
        // Load native library
        try {
            System.loadLibrary("receive");
        } catch (java.lang.UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    public static native void startMainThread();
}
