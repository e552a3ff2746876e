// Stand-in for Crashlytics Answers (not served in a usable form): the members this project calls, written from its callers.
package com.crashlytics.android.answers;

import android.util.Log;

/**
 * Analytics events without an analytics server: each event goes to android.util.Log.
 */
public class Answers {
    private static final String TAG = "Answers";
    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    public void logLogin(LoginEvent event) {
        log(event);
    }

    public void logSignUp(SignUpEvent event) {
        log(event);
    }

    public void logCustom(CustomEvent event) {
        log(event);
    }

    private void log(AnswersEvent<?> event) {
        Log.i(TAG, event.toString());
    }
}
