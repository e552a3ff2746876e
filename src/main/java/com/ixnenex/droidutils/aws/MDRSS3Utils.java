/*
 * Uploads bytes to object storage in three blocking steps. First it asks MDRSCommonsApi for a
 * presigned PUT URL, sending the stored auth token. Next it PUTs the bytes to that URL with its
 * own lazily built OkHttpClient. Last it posts a sticky MDRS3UploadEvent on EventBus and pauses.
 * Every network call runs synchronously, so callers must stay off Android's main thread. Any
 * failure is thrown as an Exception whose message is the server's response text.
 */
package com.ixnenex.droidutils.aws;

import android.os.Bundle;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.api.mdrscommons.MDRSApiResponse;
import com.ixnenex.droidutils.api.mdrscommons.MDRSCommonsApi;
import com.ixnenex.droidutils.api.mdrscommons.PresignedUrlRequest;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.droidutils.threading.ThreadUtils;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Response;

public final class MDRSS3Utils {

    private static final String                     TAG                                  = MDRSS3Utils.class.getSimpleName();
    private static final Logger                     logger                               = AppDelegateBase.getInstance().getLogger(TAG);
    /**
     * Fetched once when the class loads and shared by every upload.
     */
    private static final MDRSCommonsApi             mMDRSCommonsApi                      = AppDelegateBase.getInstance().getMdrsCommonsApi();
    private static final int                        mDefaultExpiresSeconds               = 60 * 60 * 24; //1 day
    private static       OkHttpClient               mHttpClient                          = null;

    private MDRSS3Utils() {

    }


    /**
     * The text is sent as UTF-8 bytes, with no notification bundle attached to the event.
     */
    public static void upload(String blobKey, String contentType, String text, boolean isPublic) throws Exception{
        upload(blobKey,contentType,StringUtils.getUTF8Bytes(text),isPublic,null);
    }

    public static void upload(String blobKey, String contentType, String text, boolean isPublic, Bundle notificationBundle) throws Exception{
        upload(blobKey,contentType,StringUtils.getUTF8Bytes(text),isPublic,notificationBundle);
    }
    public static void upload(String blobKey, String contentType, byte[] fileBytes, boolean isPublic, Bundle notificationBundle) throws Exception{

        String                                  authToken  = MDRSAuthPreferences.Instance.getAuthToken();
        // A missing token fails here, before any network call is made.
        if (StringUtils.isBlank(authToken)){
            throw new Exception("user is not authenticated!");
        }

        PresignedUrlRequest                     request           = new PresignedUrlRequest();
        request.set_public(isPublic);
        request.setBlobKey(blobKey);
        request.setContentType(contentType);
        request.setOperation(PresignedUrlRequest.OPERATION_PUT_OBJECT);
        request.setExpiresSeconds(mDefaultExpiresSeconds);


        Response<MDRSApiResponse<String>>       response        = mMDRSCommonsApi.generatePresignedUrl(authToken,request).execute();

        if (!response.isSuccess()){
            // The server's error body becomes the exception message.
            throw new Exception(response.errorBody().string());
        }

        String                               presignedUrl   = response.body().getResult();

        // OkHttp's MediaType.parse returns null for text it can't parse, and the body is then sent
        // with no content type.
        RequestBody requestBody = RequestBody.create(MediaType.parse(contentType), fileBytes);
        Request.Builder builder = new Request.Builder();
        builder.url(presignedUrl);
        builder.put(requestBody);
        Request httpRequest    = builder.build();

        // No auth header is added; the returned URL is used exactly as given.
        okhttp3.Response httpResponse = getHttpClient().newCall(httpRequest).execute();

        if (!httpResponse.isSuccessful()){
            throw new Exception(httpResponse.body().string());
        }
        // Closing the body releases the connection back to OkHttp's pool.
        httpResponse.body().close();

        //notify that upload has completed
        MDRS3UploadEvent                        uploadEvent       = new MDRS3UploadEvent();
        // Only a completed upload gets this far, so the posted event always carries status 1.
        uploadEvent.setStatus(1);
        uploadEvent.setNotificationBundle(notificationBundle);

        // A sticky post keeps the event, so subscribers that register after the upload still
        // receive it.
        EventBus.getDefault().postSticky(uploadEvent);

        //brief pause after the upload
        ThreadUtils.sleep(3);



    }

    /**
     * Built on the first call and reused after that. In debug builds a BODY-level logging
     * interceptor is added, which logs whole request and response bodies, uploaded bytes included.
     */
    private static OkHttpClient getHttpClient() {

        if (mHttpClient == null){

            //create okhttp3 client if not already
            OkHttpClient.Builder                        builder  = new OkHttpClient.Builder();

            if (AppDelegateBase.getInstance().isDebug()){
                HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
                logging.setLevel(HttpLoggingInterceptor.Level.BODY);
                builder.addInterceptor(logging);
            }

            mHttpClient = builder.build();
        }

        return mHttpClient;
    }
}
