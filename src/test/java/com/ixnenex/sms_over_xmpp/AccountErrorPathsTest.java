/*
 * Robolectric test that feeds the login and registration screens inputs the server refuses, then
 * gives the push token callback a blank token. Each screen step checks the dialog text, that the
 * user stays signed out and that no next screen starts. The last step signs in and checks that no
 * push registration is written.
 */
package com.ixnenex.sms_over_xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.ui.FragmentContainerActivity;
import com.ixnenex.sms_over_xmpp.host.Host;
import com.ixnenex.sms_over_xmpp.host.PhoneHost;
import com.ixnenex.sms_over_xmpp.host.ScreenHost;
import com.ixnenex.sms_over_xmpp.services.MyFirebaseInstanceIDService;
import com.ixnenex.sms_over_xmpp.ui.fragments.LoginFragment;
import com.ixnenex.sms_over_xmpp.ui.fragments.RegistrationFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Error paths of J5, J6 and J39: a wrong password, a refused registration, a blank push token. */
@RunWith(RobolectricTestRunner.class)
public class AccountErrorPathsTest {

    private static void fill(FragmentContainerActivity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    @Test
    public void theServersErrorShowsAndNothingIsSignedInOrRegistered() throws Exception {
        Host.awaitAppInitialized();
        // Creating the account first gives the login a real account whose password differs, and
        // makes the later registration with the same username collide.
        Host.createAccount("bob", "bob@example.com", "secret1");

        FragmentContainerActivity login = ScreenHost.open(LoginFragment.class, null);
        fill(login, R.id.usernameOrEmail, "bob");
        fill(login, R.id.password, "wrong");
        login.findViewById(R.id.login_button).performClick();
        assertEquals("Invalid username or password", ScreenHost.awaitDialogMessage());
        assertFalse(MDRSAuthPreferences.Instance.isAuthenticated());
        assertNull(shadowOf(login).getNextStartedActivity());

        FragmentContainerActivity registration = ScreenHost.open(RegistrationFragment.class, null);
        fill(registration, R.id.username, "bob");
        fill(registration, R.id.email, "bob2@example.com");
        fill(registration, R.id.password, "secret2");
        fill(registration, R.id.password_confirm, "secret2");
        registration.findViewById(R.id.create_account_button).performClick();
        assertEquals("Username bob is already taken.", ScreenHost.awaitDialogMessage());
        assertFalse(MDRSAuthPreferences.Instance.isAuthenticated());
        assertNull(shadowOf(registration).getNextStartedActivity());

        // A signed-in user gives the token callback a push_registrations path that the assertion
        // below can check.
        Host.signIn("ivy", "ivy@example.com", "secret8");
        // An empty token must not be stored; the null read below shows nothing was written for the
        // user.
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onNewToken("");
        assertNull(PhoneHost.dbValue("push_registrations/desksms/ivy"));
    }
}
