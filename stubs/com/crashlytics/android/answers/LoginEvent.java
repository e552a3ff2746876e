// Stand-in for Crashlytics Answers (not served in a usable form): the members this project calls, written from its callers.
package com.crashlytics.android.answers;

public class LoginEvent extends AnswersEvent<LoginEvent> {
    public LoginEvent() {
        super("login");
    }

    public LoginEvent putSuccess(boolean success) {
        return put("success", success);
    }
}
