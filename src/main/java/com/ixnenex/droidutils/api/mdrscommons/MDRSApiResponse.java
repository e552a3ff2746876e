/*
 * Wraps each MDRS API reply. resultType names the outcome, result holds the typed payload, and the
 * JSON "error" field is kept raw as a JsonElement because its shape depends on the result type.
 * getDisplayError turns that raw error into one user-facing string. For validation errors it
 * parses a ValidationErrors list; for the other error types it reads the error object's
 * displayMessage property.
 */
package com.ixnenex.droidutils.api.mdrscommons;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.GsonUtils;
import com.ixnenex.droidutils.logging.Logger;

public class MDRSApiResponse<T> {

    private static final String TAG = MDRSApiResponse.class.getSimpleName();
    /**
     * The logger is fetched from AppDelegateBase when the class first loads, so the delegate
     * instance must exist before any response is built.
     */
    private static final Logger logger = AppDelegateBase.getInstance().getLogger(TAG);

    public static final String RESULT_TYPE_SUCCESS = "success";
    public static final String RESULT_TYPE_ERROR = "error";
    public static final String RESULT_TYPE_AUTH_ERROR = "auth_error";
    public static final String RESULT_TYPE_VALIDATION_ERROR = "validation_error";
    public static final String RESULT_TYPE_TOKEN_EXPIRED_ERROR = "token_expired_error";


    private String resultType;

    private T result;

    @SerializedName("error")
    private JsonElement errorJson;

    public String getResultType() {
        return resultType;
    }

    public T getResult() {
        return result;
    }

    public boolean isSuccess() {
        // Matches "success" ignoring case, so "SUCCESS" also counts.
        return resultType.equalsIgnoreCase(RESULT_TYPE_SUCCESS);
    }

    public String getDisplayError() {
        String errorMessage = "Unknown error.";

        // The outer catch swallows any Throwable, even from logging, so the method always returns
        // a string. It returns "Unknown error." if parsing fails before a message is assigned.
        try {
            try {
                if (resultType.equalsIgnoreCase(RESULT_TYPE_VALIDATION_ERROR)) {
                    ValidationErrors validationErrors = GsonUtils.from(errorJson.toString(), ValidationErrors.class);
                    StringBuilder displayMessage = new StringBuilder();
                    for (ValidationErrors.Error error : validationErrors.getErrors()) {
                        displayMessage.append(error.getDisplayMessage()).append("\n");
                    }
                    // Each message is followed by a newline and the last one is trimmed. For
                    // example, messages "A" and "B" build "A\nB\n", then "A\nB". An empty error
                    // list yields an empty string.
                    errorMessage = displayMessage.toString();
                    if (errorMessage.endsWith("\n"))
                        errorMessage = errorMessage.substring(0, errorMessage.length() - 1);
                } else if (resultType.equalsIgnoreCase(RESULT_TYPE_ERROR) ||
                        resultType.equalsIgnoreCase(RESULT_TYPE_AUTH_ERROR)) {
                    errorMessage = errorJson.getAsJsonObject().get("displayMessage").getAsString();
                } else if (resultType.equalsIgnoreCase(RESULT_TYPE_TOKEN_EXPIRED_ERROR)) {
                    errorMessage = errorJson.getAsJsonObject().get("displayMessage").getAsString();
                } else {
                    // Any other result type, including "success", gets this fixed text.
                    errorMessage = "Unsupported result type.";
                }
            } catch (Exception e) {
                logger.e(e);
            }
        } catch (Throwable t) {
        }
        return errorMessage;
    }
}
