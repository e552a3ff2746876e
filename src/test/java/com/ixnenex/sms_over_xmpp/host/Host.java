package com.ixnenex.sms_over_xmpp.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.api.mdrscommons.LoginRequest;
import com.ixnenex.droidutils.api.mdrscommons.LoginToken;
import com.ixnenex.droidutils.api.mdrscommons.MDRSApplication;
import com.ixnenex.droidutils.api.mdrscommons.MDRSCommonsApi;
import com.ixnenex.droidutils.api.mdrscommons.User;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.sms_over_xmpp.core.LocalPreferences;
import com.ixnenex.sms_over_xmpp.core.UserProvider;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import standin.mdrs.MDRSCommonsServer;

/**
 * The host side of runs under Robolectric (the start and the tests): the MDRS commons server
 * stand-in on a loopback port, a clean phone for each app start, and waiting for the app's
 * background work.
 */
public final class Host {

    private static MDRSCommonsServer server;
    private static boolean appCreatedBefore;

    private Host() {
    }

    public static synchronized MDRSCommonsServer server() {
        if (server == null) {
            server = MDRSCommonsServer.start(0);
        }
        return server;
    }

    static String closedPortUrl() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/";
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static void beforeAppCreate(AppDelegateBase app) {
        server().reset();
        if (appCreatedBefore) {
            // Robolectric keeps static state between the tests of one class: the app's static
            // stores still hold the previous phone's data.
            EventBus.getDefault().removeAllStickyEvents();
            ReflectionHelpers.<SharedPreferences>getStaticField(MDRSApplication.class, "preferences").edit().clear().commit();
            MDRSAuthPreferences.Instance.clear();
            LocalPreferences.Instance.clear();
        }
        appCreatedBefore = true;
    }

    static void afterAppCreate(AppDelegateBase app) {
        PhoneHost.afterAppCreate(app);
    }

    /** Waits until the app has posted its sticky start-up event, and delivers it. */
    public static AppDelegateBase.MDRSAppInitializedEvent awaitAppInitialized() {
        AppDelegateBase.MDRSAppInitializedEvent event = ScreenHost.await(
                () -> EventBus.getDefault().getStickyEvent(AppDelegateBase.MDRSAppInitializedEvent.class), "MDRSAppInitializedEvent");
        idleMainLooper();
        return event;
    }

    /**
     * Runs blocking app code on a worker thread, as the app does, while the main looper delivers
     * the callbacks that the code waits for.
     */
    public static <T> T onWorkerThread(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        new Thread(task, "host-worker").start();
        while (!task.isDone()) {
            idleMainLooper();
            sleep(5);
        }
        try {
            return task.get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    /** An account on the server stand-in, made as the app's registration makes one. */
    public static void createAccount(String username, String email, String password) throws Exception {
        createAccount(username, email, password, null);
    }

    public static void createAccount(String username, String email, String password, Map<String, Object> metadata) throws Exception {
        User user = new User();
        user.setMetadata(metadata);
        user.setApplicationName("desksms");
        user.setUsername(username);
        user.setEmail(email);
        user.setPassword(password);
        user.setConfirmPassword(password);
        AppDelegateBase.getInstance().getMdrsCommonsApi().saveUser("desksms", user).execute();
    }

    /** Creates an account on the server and signs it in through the app's own login path. */
    public static void signIn(String username, String email, String password) throws Exception {
        createAccount(username, email, password);
        final MDRSCommonsApi api = AppDelegateBase.getInstance().getMdrsCommonsApi();
        LoginRequest request = new LoginRequest();
        request.setUsernameOrEmail(username);
        request.setPassword(password);
        request.setFirebaseV2Token(true);
        final LoginToken token = api.login("desksms", request).execute().body().getResult();
        final User self = api.getSelfUser(token.getToken()).execute().body().getResult();
        onWorkerThread(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                UserProvider.handleLogin("desksms", self, token);
                return null;
            }
        });
    }

    /** The signed-in user as the server holds it (read with the app's stored auth token). */
    public static User signedInUserOnServer() throws Exception {
        return AppDelegateBase.getInstance().getMdrsCommonsApi().getSelfUser(MDRSAuthPreferences.Instance.getAuthToken())
                .execute().body().getResult();
    }

    public static void idleMainLooper() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** What a person would name the screen an activity shows: the activity, or the fragment it hosts. */
    public static String screenName(Activity activity) {
        if (activity instanceof androidx.fragment.app.FragmentActivity) {
            for (androidx.fragment.app.Fragment fragment : ((androidx.fragment.app.FragmentActivity) activity)
                    .getSupportFragmentManager().getFragments()) {
                if (fragment.isVisible()) {
                    return activity.getClass().getSimpleName() + "/" + fragment.getClass().getSimpleName();
                }
            }
        }
        return activity.getClass().getSimpleName();
    }
}
