// Stand-in for Fabric Answers (not served): events and exceptions are written to the log, nothing
// is sent.
package com.crashlytics.android.answers;

import android.util.Log;

import io.fabric.sdk.android.services.common.Crash;

public class Answers {
    private static final String TAG = "Answers";
    private static final Answers instance = new Answers();

    /**
     * Always returns this one instance, even when Fabric was never set up; the library returns the
     * kit registered with Fabric.
     */
    public static Answers getInstance() {
        return instance;
    }

    private void log(AnswersEvent<?> event) {
        Log.i(TAG, String.valueOf(event));
    }

    public void logContentView(ContentViewEvent event) { log(event); }
    public void logAddToCart(AddToCartEvent event) { log(event); }
    public void logPurchase(PurchaseEvent event) { log(event); }
    public void logStartCheckout(StartCheckoutEvent event) { log(event); }
    public void logCustom(CustomEvent event) { log(event); }
    public void logSearch(SearchEvent event) { log(event); }
    public void logRating(RatingEvent event) { log(event); }
    public void logSignUp(SignUpEvent event) { log(event); }
    public void logLogin(LoginEvent event) { log(event); }

    public void onException(Crash.FatalException exception) {
        Log.i(TAG, "FatalException: " + exception.getMessage());
    }
}
