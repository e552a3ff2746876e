// Stand-in for Crashlytics Answers (not served in a usable form): the members this project calls, written from its callers.
package com.crashlytics.android.answers;

public class CustomEvent extends AnswersEvent<CustomEvent> {
    public CustomEvent(String eventName) {
        super(eventName);
    }
}
