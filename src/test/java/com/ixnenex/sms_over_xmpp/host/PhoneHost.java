package com.ixnenex.sms_over_xmpp.host;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceIdReceiver;
import com.ixnenex.droidutils.WakeLockManager;
import com.ixnenex.droidutils.phone.ConversationIdPhoneNumberProvider;
import com.ixnenex.droidutils.phone.mms.MMSApnSettings;
import com.ixnenex.sms_over_xmpp.core.LocalPreferences;
import com.ixnenex.sms_over_xmpp.core.SyncProvider;
import com.ixnenex.sms_over_xmpp.repositories.KeyMappingRepository;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import standin.phone.ContactsStoreProvider;
import standin.phone.MediaStoreProvider;
import standin.phone.TelephonyProvider;

/**
 * The phone around the app (the start and the tests): its stores, the services the app starts
 * (Robolectric runs none by itself), the radio stack's writes of arriving messages, and the XMPP
 * side's entries in the database.
 */
public final class PhoneHost {

    private static final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private static int startId;
    private static boolean appCreatedBefore;

    private PhoneHost() {
    }

    /** Host.afterAppCreate: the stores for this app start, and a clean phone after an earlier one. */
    static void afterAppCreate(Application app) {
        Robolectric.buildContentProvider(TelephonyProvider.class).create("sms;mms;mms-sms");
        Robolectric.setupContentProvider(ContactsStoreProvider.class, "com.android.contacts");
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        if (appCreatedBefore) {
            // Services and static stores of the previous app start live on in this process.
            for (ServiceController<? extends Service> controller : running.values()) {
                controller.destroy();
            }
            FirebaseDatabase.getInstance().getReference().removeValue();
            KeyMappingRepository.Instance.clearKeyMappings();
            SyncProvider.clear();
            LocalPreferences.Instance.clear();
            MMSApnSettings.Instance.clear();
            ConversationIdPhoneNumberProvider.clear();
            ReflectionHelpers.<Map<?, ?>>getStaticField(WakeLockManager.class, "wakeLocks").clear();
            ReflectionHelpers.<SparseArray<?>>getStaticField(WakefulBroadcastReceiver.class, "sActiveWakeLocks").clear();
            // firebase-iid's receiver keeps its binding to the messaging service for the process.
            ReflectionHelpers.setStaticField(FirebaseInstanceIdReceiver.class, "zza", null);
        }
        running.clear();
        appCreatedBefore = true;
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The phone's own line number and its network operator (mcc + mnc), as the radio reports them. */
    public static void setPhone(String lineNumber, String operator) {
        TelephonyManager telephony = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setLine1Number(lineNumber);
        shadowOf(telephony).setNetworkOperator(operator);
    }

    /** An account of this type (e.g. com.google) on the phone. */
    public static void addDeviceAccount(String name, String type) {
        shadowOf(AccountManager.get(app())).addAccount(new Account(name, type));
    }

    public static long addContact(String name, String number) {
        return ContactsStoreProvider.addContact(app().getContentResolver(), name, number, null, null);
    }

    /** An arrived SMS as the phone's messaging app writes it. */
    public static Uri receiveSms(String from, String body, long dateMillis) {
        ContentValues v = new ContentValues();
        v.put(Telephony.Sms.ADDRESS, from);
        v.put(Telephony.Sms.BODY, body);
        v.put(Telephony.Sms.DATE, dateMillis);
        v.put(Telephony.Sms.DATE_SENT, dateMillis);
        return app().getContentResolver().insert(Uri.parse("content://sms/inbox"), v);
    }

    /** An arrived MMS (text, and a PNG when image is not null) to the given numbers; returns its id. */
    public static long receiveMms(String from, String[] to, String text, byte[] image, long dateMillis) throws Exception {
        ContentResolver resolver = app().getContentResolver();
        Set<String> recipients = new HashSet<>(Arrays.asList(to));
        recipients.add(from);
        ContentValues v = new ContentValues();
        v.put(Telephony.Mms.THREAD_ID, Telephony.Threads.getOrCreateThreadId(app(), recipients));
        v.put(Telephony.Mms.DATE, dateMillis / 1000);
        v.put(Telephony.Mms.MESSAGE_TYPE, 132);
        v.put(Telephony.Mms.CONTENT_TYPE, "application/vnd.wap.multipart.related");
        long id = Long.parseLong(resolver.insert(Uri.parse("content://mms/inbox"), v).getLastPathSegment());
        v = new ContentValues();
        v.put(Telephony.Mms.Part.CONTENT_TYPE, "text/plain");
        v.put(Telephony.Mms.Part.TEXT, text);
        resolver.insert(Uri.parse("content://mms/" + id + "/part"), v);
        if (image != null) {
            v = new ContentValues();
            v.put(Telephony.Mms.Part.CONTENT_TYPE, "image/png");
            try (OutputStream out = resolver.openOutputStream(resolver.insert(Uri.parse("content://mms/" + id + "/part"), v))) {
                out.write(image);
            }
        }
        addMmsAddress(id, from, 137);
        for (String number : to) {
            addMmsAddress(id, number, 151);
        }
        return id;
    }

    private static void addMmsAddress(long mmsId, String address, int type) {
        ContentValues v = new ContentValues();
        v.put(Telephony.Mms.Addr.ADDRESS, address);
        v.put(Telephony.Mms.Addr.TYPE, type);
        v.put(Telephony.Mms.Addr.CHARSET, 106);
        app().getContentResolver().insert(Uri.parse("content://mms/" + mmsId + "/addr"), v);
    }

    /** The XMPP side: the user is online from resource, and last logged in now. */
    public static void xmppOnline(String username, String resource) {
        db("xmpp_online_users/desksms/" + username + "/" + resource).setValue(true);
        db("xmpp_user_info/desksms/" + username + "/lastLogin").setValue(System.currentTimeMillis());
    }

    public static DatabaseReference db(String path) {
        return FirebaseDatabase.getInstance().getReference().child(path);
    }

    /** The database's value at path, as DataSnapshot.getValue() gives it (maps, strings, longs, booleans), or null. */
    public static Object dbValue(String path) {
        final Object[] value = new Object[1];
        final boolean[] done = new boolean[1];
        db(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
                done[0] = true;
            }

            @Override
            public void onCancelled(DatabaseError error) {
                throw error.toException();
            }
        });
        ScreenHost.await(() -> done[0], "the value at " + path);
        return value[0];
    }

    /** The next service start the app asks for, waiting for one from a worker thread; null if none comes. */
    public static Intent awaitStartedService(long timeoutMillis) {
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
        Intent intent;
        while ((intent = nextStartedService()) == null && System.nanoTime() < end) {
            Host.sleep(10);
        }
        return intent;
    }

    /** The next start of one of the app's own services, waiting up to a second (starts of other packages' services skipped). */
    public static Intent awaitAppService() {
        Intent intent;
        do {
            intent = awaitStartedService(1000);
        } while (intent != null && intent.getComponent() == null);
        return intent;
    }

    /** The next service intent the app started for this service (earlier starts of others are dropped), or null. */
    public static Intent nextStartedService(Class<?> service) {
        for (Intent intent; (intent = nextStartedService()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        return null;
    }

    private static Intent nextStartedService() {
        Host.idleMainLooper();
        return shadowOf(app()).getNextStartedService();
    }

    /**
     * Runs each service start (and stop) that the app asks for, in order, as the phone would, until
     * none is left; returns the started intents.
     */
    public static List<Intent> runStartedServices() throws Exception {
        List<Intent> started = new ArrayList<>();
        Intent intent;
        while ((intent = nextStartedService()) != null) {
            if (intent.getComponent() == null) {
                continue; // another package's service (Play services, started by a library)
            }
            started.add(intent);
            run(intent);
            while ((intent = shadowOf(app()).getNextStoppedService()) != null) {
                ServiceController<? extends Service> controller = running.remove(serviceClass(intent));
                if (controller != null) {
                    controller.destroy();
                }
            }
        }
        return started;
    }

    /**
     * Runs one started intent: an IntentService handles it on a worker thread and stops; any other
     * service is created unless it runs already, and gets onStartCommand.
     */
    public static void run(final Intent intent) throws Exception {
        Class<? extends Service> type = serviceClass(intent);
        if (IntentService.class.isAssignableFrom(type)) {
            final ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
            Host.onWorkerThread(() -> ReflectionHelpers.callInstanceMethod(controller.get(), "onHandleIntent",
                    ReflectionHelpers.ClassParameter.from(Intent.class, intent)));
            controller.destroy();
            return;
        }
        ServiceController<? extends Service> controller = running.get(type);
        if (controller == null || shadowOf(controller.get()).isStoppedBySelf()) {
            controller = Robolectric.buildService(type, intent).create();
            running.put(type, controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /**
     * FCM's delivery: an ordered broadcast to firebase-iid's receiver, which binds the package's
     * MESSAGING_EVENT service; Android answers that bind with the one service its package manager
     * resolves, created once. Returns once the receiver has finished.
     */
    public static void deliverFcm(Intent broadcast) throws Exception {
        Intent bind = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app().getPackageName());
        ServiceInfo info = app().getPackageManager().resolveService(bind, 0).serviceInfo;
        Class<? extends Service> type = Class.forName(info.name).asSubclass(Service.class);
        if (!running.containsKey(type)) {
            running.put(type, Robolectric.buildService(type, bind).create());
            shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName(info.packageName, info.name), running.get(type).get().onBind(bind));
        }
        final boolean[] finished = new boolean[1];
        app().sendOrderedBroadcast(broadcast, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finished[0] = true;
            }
        }, null, 0, null, null);
        ScreenHost.await(() -> finished[0], "FCM's delivery of " + broadcast);
    }

    public static void stopService(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = running.remove(type);
        if (controller != null) {
            controller.destroy();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Wake locks still held: those of wakeful broadcast receivers and of WakeLockManager. */
    public static int heldWakeLocks() {
        SparseArray<?> wakeful = ReflectionHelpers.getStaticField(WakefulBroadcastReceiver.class, "sActiveWakeLocks");
        Map<?, ?> managed = ReflectionHelpers.getStaticField(WakeLockManager.class, "wakeLocks");
        return wakeful.size() + managed.size();
    }
}
