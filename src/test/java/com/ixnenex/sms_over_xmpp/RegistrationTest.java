/*
 * A Robolectric test that registration from its screen prefills the device account's email, that
 * the sign-in link and its create-account link lead back to the same screen, and that creating the
 * account signs in, opens the account screen and stores the phone number in the account's
 * metadata. A device account and a phone number are set before the screen opens, because both are
 * read when the screen opens and when the account is created.
 */
package com.ixnenex.sms_over_xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.firebase.auth.FirebaseAuth;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.ui.FragmentContainerActivity;
import com.ixnenex.sms_over_xmpp.host.Host;
import com.ixnenex.sms_over_xmpp.host.PhoneHost;
import com.ixnenex.sms_over_xmpp.host.ScreenHost;
import com.ixnenex.sms_over_xmpp.ui.fragments.AccountFragment;
import com.ixnenex.sms_over_xmpp.ui.fragments.RegistrationFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J6: registration from RegistrationFragment with the device account's email, and the way to login and back. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    @Test
    public void registrationCreatesTheAccountWithTheDeviceEmailAndSignsIn() throws Exception {
        Host.awaitAppInitialized();
        PhoneHost.addDeviceAccount("carol@example.com", "com.google");
        PhoneHost.setPhone("+13105550100", "310260");

        FragmentContainerActivity screen = ScreenHost.open(RegistrationFragment.class, null);
        // "sign in" stacks the login screen, whose "create account" goes back to this one
        Fragment registration = screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        ScreenHost.tap(screen, R.id.signIn);
        ScreenHost.tap(screen, R.id.create_account);
        // An empty back stack and the same fragment instance show that "create account" pops the
        // login screen instead of stacking a new registration screen.
        assertEquals(0, screen.getSupportFragmentManager().getBackStackEntryCount());
        assertSame(registration, screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container));

        assertEquals("carol@example.com", ((EditText) screen.findViewById(R.id.email)).getText().toString());
        ((EditText) screen.findViewById(R.id.username)).setText("Carol");
        ((EditText) screen.findViewById(R.id.password)).setText("secret2");
        ((EditText) screen.findViewById(R.id.password_confirm)).setText("secret2");
        // The username is typed as "Carol", and the user id checked below is "carol", so the
        // username is lowercased when the account is created.
        screen.findViewById(R.id.create_account_button).performClick();
        assertEquals(AccountFragment.class.getName(), ScreenHost.awaitStartedActivity(screen).getStringExtra("fragment_container_fragment_class"));
        assertTrue(screen.isFinishing());
        assertEquals("carol", FirebaseAuth.getInstance().getCurrentUser().getUid());
        assertEquals("carol@example.com", MDRSAuthPreferences.Instance.getEmail());
        assertEquals("carol@example.com", Host.signedInUserOnServer().getEmail());
        // The phone number set before registering ends up in the new account's metadata.
        assertEquals("+13105550100", Host.signedInUserOnServer().getMetadata().get("current_phone_number"));
    }
}
