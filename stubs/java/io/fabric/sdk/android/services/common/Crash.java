// Stand-in for Fabric's Crash record (not served): a crash report that Answers.onException logs.
package io.fabric.sdk.android.services.common;

public abstract class Crash {
    private final String message;

    Crash(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public static class FatalException extends Crash {
        public FatalException(String message) {
            super(message);
        }
    }
}
