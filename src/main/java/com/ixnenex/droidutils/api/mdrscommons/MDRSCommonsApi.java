/*
 * Declares the MDRS REST endpoints as a Retrofit interface. Retrofit generates the implementation,
 * and each method returns a Call that the caller executes or enqueues. Each reply is wrapped in
 * MDRSApiResponse, typed with the expected payload; methods using the raw MDRSApiResponse leave
 * the payload untyped. Calls that carry no token send the appname header (getApplication uses a
 * path segment instead). Calls for a signed-in user send the authtoken header. generateAccessToken
 * alone sends the refreshtoken header.
 */
package com.ixnenex.droidutils.api.mdrscommons;

import com.google.gson.internal.LinkedTreeMap;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface MDRSCommonsApi {

    /**
     * Header names are shared constants so every annotation below uses identical spelling.
     */
    String HEADER_APP_NAME = "appname";
    String HEADER_AUTH_TOKEN_NAME = "authtoken";
    String HEADER_REFRESH_TOKEN = "refreshtoken";

    @GET("application/{appname}/")
    Call<MDRSApiResponse<MDRSApplication>> getApplication(@Path("appname") String appName);

    /**
     * The result is a Gson LinkedTreeMap rather than a model class, so callers read its values by
     * key.
     */
    @GET("user/{usernameOrEmail}/")
    Call<MDRSApiResponse<LinkedTreeMap<String, Object>>> userExists(@Header(HEADER_APP_NAME) String appName, @Path("usernameOrEmail") String usernameOrEmail);

    @POST("user/")
    Call<MDRSApiResponse<User>> saveUser(@Header(HEADER_APP_NAME) String appName, @Body User user);

    @PUT("user/")
    Call<MDRSApiResponse<User>> updateUser(@Header(HEADER_AUTH_TOKEN_NAME) String authToken, @Body User user);

    /**
     * Declared with the raw response type, so only resultType and the error are meaningful to
     * callers.
     */
    @POST("user/create_reset_password")
    Call<MDRSApiResponse> createResetPassword(@Header(HEADER_APP_NAME) String appName, @Body CreateResetPasswordRequest createResetPasswordRequest);

    @POST("auth/")
    Call<MDRSApiResponse<LoginToken>> login(@Header(HEADER_APP_NAME) String appName, @Body LoginRequest loginRequest);

    /**
     * Takes only the refresh token header, with no app name or body, and returns a new LoginToken.
     */
    @POST("auth/generate_access_token/")
    Call<MDRSApiResponse<LoginToken>> generateAccessToken(@Header(MDRSCommonsApi.HEADER_REFRESH_TOKEN) String refreshToken);

    @POST("auth/google_signin/")
    Call<MDRSApiResponse<LoginToken>> loginWithGoogle(@Header(HEADER_APP_NAME) String appName, @Body GoogleAuthLoginRequest googleAuthLoginRequest);

    @GET("user/self/")
    Call<MDRSApiResponse<User>> getSelfUser(@Header(HEADER_AUTH_TOKEN_NAME) String authToken);

    /**
     * Same path as savePushRegistration but sent with PUT; both send one PushRegistration and get
     * back a list of them.
     */
    @PUT("user/push_registrations")
    Call<MDRSApiResponse<List<PushRegistration>>> saveOrUpdatePushRegistration(@Header(HEADER_AUTH_TOKEN_NAME) String authToken,
                                                                               @Body PushRegistration pushRegistration);

    @POST("user/push_registrations")
    Call<MDRSApiResponse<List<PushRegistration>>> savePushRegistration(@Header(HEADER_AUTH_TOKEN_NAME) String authToken, @Body PushRegistration pushRegistration);

    /**
     * The path segment here is push_notifications, while the save endpoints use
     * push_registrations.
     */
    @DELETE("user/push_notifications/{pushRegistrationId}")
    Call<MDRSApiResponse> deletePushRegistration(@Header(HEADER_AUTH_TOKEN_NAME) String authToken, @Path("pushRegistrationId") String pushRegistrationId);

    /**
     * Deletes by provider name rather than id, and returns a list of PushRegistration.
     */
    @DELETE("user/push_notifications/providers/{pushProvider}")
    Call<MDRSApiResponse<List<PushRegistration>>> deletePushRegistrationsByProvider(@Header(HEADER_AUTH_TOKEN_NAME) String authToken,
                                                                                    @Path("pushProvider") String pushProvider);

    @POST("user/push_notifications/{pushProvider}")
    Call<MDRSApiResponse> sendPushMessage(@Header(HEADER_AUTH_TOKEN_NAME) String authToken, @Path("pushProvider") String pushProvider, @Body PushMessage pushMessage);

    @POST("payment/")
    Call<MDRSApiResponse<Payment>> savePayment(@Header(HEADER_AUTH_TOKEN_NAME) String authToken, @Body Payment payment);

    /**
     * The message id goes in the path, and a free-form string map is sent as the body.
     */
    @POST("ack_queue/{messageId}")
    Call<MDRSApiResponse> ackMessage(@Header(HEADER_AUTH_TOKEN_NAME) String authToken, @Path("messageId") String messageId, @Body Map<String,String> map);

    @DELETE("payment/{paymentId}")
    Call<MDRSApiResponse> deleteUserPayment(@Header(HEADER_AUTH_TOKEN_NAME) String authToken, @Path("paymentId") String paymentId);

    /**
     * A matched promo code comes back as a BillingSku result.
     */
    @GET("payment/promo_code/{promoCode}")
    Call<MDRSApiResponse<BillingSku>> verifyPromoCode(@Header(HEADER_AUTH_TOKEN_NAME) String authToken, @Path("promoCode") String promoCode);

    /**
     * The presigned URL comes back as a plain string result.
     */
    @POST("user/s3/presigned_url")
    Call<MDRSApiResponse<String>> generatePresignedUrl(@Header(HEADER_AUTH_TOKEN_NAME) String authToken, @Body PresignedUrlRequest presignedUrlRequest);

    /**
     * Takes no id; only the auth token is sent with this delete.
     */
    @DELETE("user/s3")
    Call<MDRSApiResponse> deleteUserAssetsFromS3(@Header(HEADER_AUTH_TOKEN_NAME) String authToken);


    /**
     * Sends only the auth token and gets an AWSOpenIdToken result back.
     */
    @POST("auth/generate_aws_openid_token/")
    Call<MDRSApiResponse<AWSOpenIdToken>> generateAwsOpenIdToken(@Header(HEADER_AUTH_TOKEN_NAME) String authToken);
}
