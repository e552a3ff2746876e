package com.ixnenex.sms_over_xmpp.host;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.Status;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Host parts of sign-in: Google's sign-in activity answering with an account or a cancellation
 * (built with play-services-auth's own parcelables, read back by GoogleSignIn.getSignedInAccountFromIntent).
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
}
