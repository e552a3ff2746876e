package com.ixnenex.sms_over_xmpp.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.Status;
import com.ixnenex.droidutils.ui.FragmentContainerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * Host parts of sign-in: Google's sign-in activity answering with an account or a cancellation
 * (built with play-services-auth's own parcelables, read back by GoogleSignIn.getSignedInAccountFromIntent),
 * opening a screen as the app opens it, and waiting for the app's login threads.
 */
public final class SignInHost {

    private SignInHost() {
    }

    /** The result Google's sign-in activity hands back for an account with this ID token. */
    public static Intent googleAccount(String email, String idToken) throws Exception {
        JSONObject json = new JSONObject().put("id", "1" + Math.abs(email.hashCode())).put("tokenId", idToken)
                .put("email", email).put("expirationTime", String.valueOf(System.currentTimeMillis() / 1000 + 3600))
                .put("grantedScopes", new JSONArray().put("openid").put("email")).put("obfuscatedIdentifier", email);
        return new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.zaa(json.toString()));
    }

    /** The result when the person backs out of Google's account picker. */
    public static Intent googleCancelled() {
        return new Intent().putExtra("googleSignInStatus", new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED));
    }

    /** Opens a fragment in FragmentContainerActivity through the intent FragmentContainerActivity.startWithFragment makes. */
    public static FragmentContainerActivity open(Class<?> fragment) {
        FragmentContainerActivity.startWithFragment(RuntimeEnvironment.getApplication(), fragment, false, null, Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(FragmentContainerActivity.class, intent).setup().get();
    }

    /** Delivers main-looper work until the condition holds (the app's own threads run meanwhile). */
    public static <T> T await(Supplier<T> condition) {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        T value;
        Host.idleMainLooper();
        while ((value = condition.get()) == null || Boolean.FALSE.equals(value)) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out waiting");
            }
            Host.sleep(10);
            Host.idleMainLooper();
        }
        return value;
    }

    /** The message of the next dialog to show other than a progress dialog; the dialog is then closed, as OK does. */
    public static String awaitDialogMessage() {
        Dialog dialog = await(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            return latest != null && latest.isShowing() && !(latest instanceof android.app.ProgressDialog) ? latest : null;
        });
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.dismiss();
        return message;
    }

    /** The next activity the app started from this one, as its intent. */
    public static Intent awaitStarted(Activity from) {
        return await(() -> shadowOf(from).getNextStartedActivity());
    }
}
