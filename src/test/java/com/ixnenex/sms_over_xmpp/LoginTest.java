/*
 * Robolectric tests that log in through the login screen's fields and button, then check each
 * place the sign-in lands: the next activity's intent, the auth preferences, the Firebase user,
 * the local phone-number preference and the account's metadata on the server. Each test first
 * waits for app initialization and creates the account through Host, so the login has a
 * server-side user to match. The second test leaves the screen while the server call is pending,
 * to show that finishing the login doesn't depend on the screen still being there.
 */
package com.ixnenex.sms_over_xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.ui.FragmentContainerActivity;
import com.ixnenex.sms_over_xmpp.core.LocalPreferences;
import com.ixnenex.sms_over_xmpp.host.Host;
import com.ixnenex.sms_over_xmpp.host.PhoneHost;
import com.ixnenex.sms_over_xmpp.host.ScreenHost;
import com.ixnenex.sms_over_xmpp.ui.fragments.AccountFragment;
import com.ixnenex.sms_over_xmpp.ui.fragments.LoginFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.Map;

/** J5: email/password login from LoginFragment. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void loginRecordsTheNumberFinishesTheLoginAndOpensTheAccountScreen() throws Exception {
        Host.awaitAppInitialized();
        Host.createAccount("bob", "bob@example.com", "secret1", Collections.singletonMap("fullname", "Bob Smith"));
        // The phone number must be set before the login, because the login copies it both into
        // local preferences and into the account's metadata.
        PhoneHost.setPhone("+13105550100", "310260");

        // The field gets a mixed-case value with spaces around it that isn't the account's stored
        // email, and the assertions still expect the account created above, so the login has to
        // accept this input for that account.
        FragmentContainerActivity screen = ScreenHost.open(LoginFragment.class, null);
        ((EditText) screen.findViewById(R.id.usernameOrEmail)).setText(" Bob@desksms.example ");
        ((EditText) screen.findViewById(R.id.password)).setText("secret1");
        screen.findViewById(R.id.login_button).performClick();
        // Blocks until the login screen starts its next activity; the extra names the fragment
        // that the new container activity will show.
        Intent next = ScreenHost.awaitStartedActivity(screen);
        assertEquals(AccountFragment.class.getName(), next.getStringExtra("fragment_container_fragment_class"));
        // The login screen finishes itself, so going back doesn't return to it.
        assertTrue(screen.isFinishing());
        assertEquals("bob", MDRSAuthPreferences.Instance.getUserName());
        assertEquals("bob", FirebaseAuth.getInstance().getCurrentUser().getUid());
        // Reads the raw key from the private SharedPreferences field by reflection, so the stored
        // value is checked directly rather than through an accessor.
        assertEquals("+13105550100", ReflectionHelpers.<SharedPreferences>getField(LocalPreferences.Instance, "sharedPreferences")
                .getString("current_phone_number", null));
        // updateUser added the number to the account's metadata, which keeps what it held
        Map<String, Object> metadata = Host.signedInUserOnServer().getMetadata();
        assertEquals("+13105550100", metadata.get("current_phone_number"));
        assertEquals("Bob Smith", metadata.get("fullname"));
    }

    /** Leaving the screen while the login waits for the server doesn't undo the login. */
    @Test
    public void aLoginThatOutlivesItsScreenStaysSignedIn() throws Exception {
        Host.awaitAppInitialized();
        Host.createAccount("bob", "bob@example.com", "secret1");
        // A controller, not a plain open, because leaving the screen needs control of its
        // lifecycle.
        ActivityController<FragmentContainerActivity> login = ScreenHost.openUnderController(LoginFragment.class, null);
        ((EditText) login.get().findViewById(R.id.usernameOrEmail)).setText("bob");
        ((EditText) login.get().findViewById(R.id.password)).setText("secret1");
        // Clicks login and takes the screen through its exit while the login's server call is
        // still waiting, so the check below covers a login whose screen is already gone.
        ScreenHost.leaveDuringServerCall(login, () -> login.get().findViewById(R.id.login_button).performClick(), LoginFragment.class);
        assertTrue(MDRSAuthPreferences.Instance.isAuthenticated());
    }
}
