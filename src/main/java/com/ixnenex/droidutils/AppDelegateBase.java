package com.ixnenex.droidutils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.ixnenex.droidutils.analytics.AnalyticsProvider;
import com.ixnenex.droidutils.analytics.CleverTapAnalyticsProvider;
import com.ixnenex.droidutils.api.mdrscommons.MDRSApiResponse;
import com.ixnenex.droidutils.api.mdrscommons.MDRSApplication;
import com.ixnenex.droidutils.api.mdrscommons.MDRSCommonsApi;
import com.ixnenex.droidutils.api.mdrscommons.MDRSTokenAuthenticator;
import com.ixnenex.droidutils.logging.ConsoleLogger;
import com.ixnenex.droidutils.logging.CrashlyticsAndLogglyLogger;
import com.ixnenex.droidutils.logging.Logger;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.greenrobot.eventbus.EventBus;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.GsonConverterFactory;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Base Application of apps built on the MDRS commons backend. It is the process-wide context
 * (getInstance() works from the constructor on, since many classes use it in static
 * initialisers), hands out loggers, analytics and the commons API client, and loads the app's
 * configuration at start, announcing the outcome with a sticky MDRSAppInitializedEvent.
 */
public abstract class AppDelegateBase extends Application {

    private static final String TAG = AppDelegateBase.class.getSimpleName();
    private static final String PREFERENCES_NAME = TAG;
    private static final String KEY_MDRS_COMMONS_API_ENDPOINT = "mdrs_commons_api_endpoint";

    private static AppDelegateBase instance;

    private AnalyticsProvider mAnalyticsProvider = AnalyticsProvider.EMPTY;
    private MDRSCommonsApi mMdrsCommonsApi;
    private volatile MDRSApplication mMdrsApplication;

    public AppDelegateBase() {
        instance = this;
    }

    public static AppDelegateBase getInstance() {
        return instance;
    }

    /**
     * The app's name on the commons backend, e.g. the path of application/{appname}/.
     */
    protected abstract String getMdrsApplicationName();

    /**
     * Base URL used until updateMDRSCommonsApiEndpoint stores another one.
     */
    protected abstract String getDefaultMDRSCommonsApiEndpoint();

    public abstract boolean isDebug();

    public abstract boolean crashlyticsEnabled();

    public abstract Class<? extends Activity> getWelcomeActivityClass();

    public abstract Class<? extends Activity> getAppSetupActivity();

    @Override
    public void onCreate() {
        super.onCreate();

        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        // Initialised right away: some screens record actions before anyone signs in.
        mAnalyticsProvider = new CleverTapAnalyticsProvider(this);
        mAnalyticsProvider.initialize(this);

        loadMdrsApplication();
    }

    public Logger getLogger(String tag) {
        return crashlyticsEnabled() ? new CrashlyticsAndLogglyLogger(tag) : new ConsoleLogger(tag);
    }

    public AnalyticsProvider getAnalyticsProvider() {
        return mAnalyticsProvider;
    }

    /**
     * The app configuration: the one last fetched or cached, else a bare default carrying only
     * the app's name, so it is never null.
     */
    public MDRSApplication getMdrsApplication() {
        return mMdrsApplication;
    }

    /**
     * Built on first use against the stored endpoint; a changed endpoint applies after a restart.
     */
    public synchronized MDRSCommonsApi getMdrsCommonsApi() {
        if (mMdrsCommonsApi == null) {
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                    .authenticator(new MDRSTokenAuthenticator());
            if (isDebug()) {
                HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
                logging.setLevel(HttpLoggingInterceptor.Level.BODY);
                clientBuilder.addInterceptor(logging);
            }

            // API paths are relative, so the base URL must end with a slash.
            String endpoint = getMDRSCommonsApiEndpoint();
            mMdrsCommonsApi = new Retrofit.Builder()
                    .baseUrl(endpoint.endsWith("/") ? endpoint : endpoint + "/")
                    .client(clientBuilder.build())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(MDRSCommonsApi.class);
        }
        return mMdrsCommonsApi;
    }

    public String getMDRSCommonsApiEndpoint() {
        return getPreferences().getString(KEY_MDRS_COMMONS_API_ENDPOINT, getDefaultMDRSCommonsApiEndpoint());
    }

    /**
     * Stores a new base URL (blank restores the default). The running API client keeps the old
     * one until the app restarts.
     */
    public void updateMDRSCommonsApiEndpoint(String endpoint) {
        SharedPreferences.Editor editor = getPreferences().edit();
        if (StringUtils.isBlank(endpoint.trim())) {
            editor.remove(KEY_MDRS_COMMONS_API_ENDPOINT);
        } else {
            editor.putString(KEY_MDRS_COMMONS_API_ENDPOINT, endpoint.trim());
        }
        editor.commit();
    }

    private SharedPreferences getPreferences() {
        return getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A cached copy that has not expired is used as is. Otherwise the configuration is fetched;
     * on success it is cached, and on failure any older cached copy is used. The sticky event
     * reports success unless no configuration at all is available.
     */
    private void loadMdrsApplication() {
        MDRSApplication fresh = MDRSApplication.instantiateFromCache(false);
        if (fresh != null) {
            mMdrsApplication = fresh;
            postInitialized(true);
            return;
        }

        final MDRSApplication stale = MDRSApplication.instantiateFromCache(true);
        mMdrsApplication = stale != null ? stale : createDefaultMdrsApplication();

        // Fetched off the main thread with a blocking call, as the rest of the code calls the API.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MDRSApplication application = null;
                try {
                    Response<MDRSApiResponse<MDRSApplication>> response = getMdrsCommonsApi().getApplication(getMdrsApplicationName()).execute();
                    if (response.isSuccess() && response.body() != null) {
                        application = response.body().getResult();
                    } else {
                        getLogger(TAG).e(new Exception("Unable to load the application configuration, HTTP " + response.code()));
                    }
                } catch (Exception e) {
                    getLogger(TAG).e(e);
                }
                if (application != null) {
                    application.cache();
                    mMdrsApplication = application;
                }
                postInitialized(application != null || stale != null);
            }
        }, TAG).start();
    }

    private MDRSApplication createDefaultMdrsApplication() {
        MDRSApplication application = new MDRSApplication();
        application.setName(getMdrsApplicationName());
        application.setDisplayName(getApplicationInfo().loadLabel(getPackageManager()).toString());
        return application;
    }

    private static void postInitialized(boolean success) {
        EventBus.getDefault().postSticky(new MDRSAppInitializedEvent(success));
    }

    /**
     * Posted sticky once the app configuration is known; success is false only when neither the
     * backend nor the cache could provide it.
     */
    public static class MDRSAppInitializedEvent {

        private final boolean success;

        public MDRSAppInitializedEvent(boolean success) {
            this.success = success;
        }

        public boolean isSuccess() {
            return success;
        }
    }
}
