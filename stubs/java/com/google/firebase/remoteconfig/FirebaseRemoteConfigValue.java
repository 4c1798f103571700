// Stand-in for Firebase Remote Config's value (not served in a version that resolves): one value
// of the app's defaults.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigValue {
    private final String value;

    FirebaseRemoteConfigValue(String value) {
        this.value = value;
    }

    public String asString() {
        return value;
    }
}
