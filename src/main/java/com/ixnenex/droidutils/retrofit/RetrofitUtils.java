/*
 * Turns a Retrofit response into error text: the error body if there is one, otherwise the status
 * message, or a fixed marker when the response is null.
 */
package com.ixnenex.droidutils.retrofit;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.logging.Logger;

import java.io.IOException;

import retrofit2.Response;

public final class RetrofitUtils {
    private RetrofitUtils() {}

    private static final Logger logger = AppDelegateBase.getInstance().getLogger(RetrofitUtils.class.getSimpleName());

    public static final String getRetrofitError(Response response) {

        if (response == null) {
            return "EMPTY RESPONSE";
        } else if (response.errorBody() != null) {
            try {
                // If reading the body fails, the exception is logged and the status message below
                // is returned instead.
                return response.errorBody().string();
            } catch (IOException e) {
                logger.e(e);
            }
        }

        return response.message();
    }
}
