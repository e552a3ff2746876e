/*
 * Maps the error object of a validation_error reply into a list of user-facing messages.
 */
package com.ixnenex.droidutils.api.mdrscommons;

import java.util.List;

/**
 * The "error" object of a validation_error reply: {"errors":[{"displayMessage":"..."}]}.
 */
public class ValidationErrors {
    private List<Error> errors;

    public List<Error> getErrors() {
        return errors;
    }

    /**
     * One element of errors, carrying only the message text.
     */
    public static class Error {
        private String displayMessage;

        public String getDisplayMessage() {
            return displayMessage;
        }
    }
}
