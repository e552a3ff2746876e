/*
 * Turns an error response body into text for the user. The body is read as a string, parsed with
 * GsonUtils into MDRSApiResponse, and its display error is taken. If any step throws, the
 * exception is logged and a fixed generic message is used instead. getErrorMessage returns that
 * text, while showError shows it in an error dialog on the activity's UI thread.
 */
package com.ixnenex.droidutils.api.mdrscommons;

import android.app.Activity;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.GsonUtils;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.droidutils.ui.DialogUtils;

import okhttp3.ResponseBody;

public final class MDRSCommonsApiUtils {

    private static final String TAG                  = MDRSCommonsApiUtils.class.getSimpleName();
    private static final Logger logger               = AppDelegateBase.getInstance().getLogger(TAG);

    private MDRSCommonsApiUtils(){

    }

    public static String getErrorMessage(ResponseBody responseBody) {
        String     errorMessage            = "An unknown error occured while processing your request.\n\nPlease contact us for more details.";
        try {
            // OkHttp's string() consumes the body, so the caller can't read the same body again
            // after passing it here.
            String               strErrorMessage    = responseBody.string();
            MDRSApiResponse      mdrsApiResponse    = GsonUtils.from(strErrorMessage,MDRSApiResponse.class);
            errorMessage                            = mdrsApiResponse.getDisplayError();
        } catch (Exception e) {
            logger.e(e);
        }

        return errorMessage;
    }

    public static final void showError(final Activity activity, final ResponseBody responseBody) {
        String  errorMessage = "An unknown error occured while processing your request.\n\nPlease contact us for more details.";
        try {
            String               strErrorMessage    = responseBody.string();
            MDRSApiResponse      mdrsApiResponse    = GsonUtils.from(strErrorMessage,MDRSApiResponse.class);
            errorMessage                            = mdrsApiResponse.getDisplayError();
        } catch (Exception e) {
            logger.e(e);
        } finally {
            // Running in finally means the dialog appears on every path, showing the generic text
            // when reading or parsing failed.
            DialogUtils.showErrorOnUIThread(activity,errorMessage);
        }
    }
}
