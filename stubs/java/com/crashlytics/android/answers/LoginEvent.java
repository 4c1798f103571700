// Stand-in for the Fabric Answers LoginEvent (not served): its attributes go to the log through Answers.
package com.crashlytics.android.answers;

public class LoginEvent extends AnswersEvent<LoginEvent> {
    public LoginEvent putMethod(String method) { return put("method", method); }
    public LoginEvent putSuccess(boolean success) { return put("success", success); }
}
