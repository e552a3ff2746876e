// Stand-in for Crashlytics Answers (not served in a usable form): the members this project calls, written from its callers.
package com.crashlytics.android.answers;

public class SignUpEvent extends AnswersEvent<SignUpEvent> {
    public SignUpEvent() {
        super("signUp");
    }

    public SignUpEvent putSuccess(boolean success) {
        return put("success", success);
    }
}
