package com.ixnenex.sms_over_xmpp.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.api.mdrscommons.User;
import com.ixnenex.droidutils.ui.FragmentContainerActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Host side of the account jobs: server accounts, the phone's line and operator, screens, dialogs, the database tree. */
public final class AccountHost {

    private AccountHost() {
    }

    /** An account on the server stand-in, made as the app's registration makes one. */
    public static void createAccount(String username, String email, String password) throws Exception {
        User user = new User();
        user.setApplicationName("desksms");
        user.setUsername(username);
        user.setEmail(email);
        user.setPassword(password);
        user.setConfirmPassword(password);
        AppDelegateBase.getInstance().getMdrsCommonsApi().saveUser("desksms", user).execute();
    }

    /** The phone's own line number and its network operator (mcc + mnc), as the radio reports them. */
    public static void setPhone(String lineNumber, String operator) {
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setLine1Number(lineNumber);
        shadowOf(telephony).setNetworkOperator(operator);
    }

    public static FragmentContainerActivity open(Class<?> fragment) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentContainerActivity.class)
                .putExtra("fragment_container_fragment_class", fragment.getName());
        return Robolectric.buildActivity(FragmentContainerActivity.class, intent).setup().get();
    }

    /** The next service intent the app started for this service, or null. */
    public static Intent nextStartedService(Class<?> service) {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** Lets the main looper run until the condition holds. */
    public static void until(BooleanSupplier condition) {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out");
            }
            Host.idleMainLooper();
            Host.sleep(10);
        }
    }

    /** The message of the latest dialog once it shows (an AlertDialog's message view); the dialog is then closed. */
    public static String awaitDialogMessage() {
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                && ShadowDialog.getLatestDialog().getClass() != android.app.ProgressDialog.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.dismiss();
        return message;
    }

    /** The plain value at a path of the database tree (maps, strings, longs, booleans), or null. */
    public static Object read(String path) {
        final Object[] value = new Object[1];
        final boolean[] done = new boolean[1];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
                done[0] = true;
            }

            @Override
            public void onCancelled(DatabaseError error) {
                done[0] = true;
            }
        });
        until(() -> done[0]);
        return value[0];
    }

    public static void write(String path, Object value) {
        FirebaseDatabase.getInstance().getReference().child(path).setValue(value);
    }

    /** Host part: the FCM token that Play services hold for this phone (none on a Robolectric phone). */
    @Implements(FirebaseInstanceId.class)
    public static class ShadowFirebaseInstanceId {
        public static final String TOKEN = "fcm-token-of-this-phone";

        @Implementation
        protected String getToken() {
            return TOKEN;
        }
    }
}
