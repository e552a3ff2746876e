/*
 * Robolectric tests drive the welcome and login screens into their failure branches and check the
 * dialog text each failure shows, along with the lack of any sign-in side effect. Each test waits
 * for app start-up before opening a screen through ScreenHost, then feeds in activity results or
 * clicks and reads the next dialog message. Helpers from GoogleSignInTest and ForgotPasswordTest
 * press the buttons, and the server held by Host records requests, so a test can assert that none
 * was sent.
 */
package com.ixnenex.sms_over_xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.ui.FragmentContainerActivity;
import com.ixnenex.sms_over_xmpp.host.Host;
import com.ixnenex.sms_over_xmpp.host.PhoneHost;
import com.ixnenex.sms_over_xmpp.host.ScreenHost;
import com.ixnenex.sms_over_xmpp.host.SignInHost;
import com.ixnenex.sms_over_xmpp.ui.fragments.LoginFragment;
import com.ixnenex.sms_over_xmpp.ui.fragments.WelcomeSliderFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J3 and J8 error paths: what the person sees when Google sign-in or a reset request fails. */
@RunWith(RobolectricTestRunner.class)
public class SignInErrorsTest {

    /**
     * Compared verbatim by both sign-in failures, so any change to the app's wording breaks both
     * assertions.
     */
    private static final String UNKNOWN_ERROR =
            "An unknown error occured while processing your request.\n\nPlease contact us for more details.";

    @Test
    public void aRefusedGoogleTokenOrACancelledSignInShowsAnErrorAndSignsNobodyIn() throws Exception {
        Host.awaitAppInitialized();
        FragmentContainerActivity welcome = ScreenHost.open(WelcomeSliderFragment.class, null);

        Intent signIn = GoogleSignInTest.pressSignIn(welcome);
        // Takes a real token from the server and replaces its last dot-separated segment with
        // ".forged", so the token keeps its shape but no longer verifies; for example "a.b.c"
        // becomes "a.b.forged".
        String forged = Host.server().issueGoogleIdToken("eve@example.com").replaceFirst("\\.[^.]*$", ".forged");
        shadowOf(welcome).receiveResult(signIn, Activity.RESULT_OK, SignInHost.googleAccount("eve@example.com", forged));
        assertEquals(UNKNOWN_ERROR, ScreenHost.awaitDialogMessage());

        signIn = GoogleSignInTest.pressSignIn(welcome);
        // A cancelled sign-in leads to the same generic error dialog as the refused token.
        shadowOf(welcome).receiveResult(signIn, Activity.RESULT_CANCELED, SignInHost.googleCancelled());
        assertEquals(UNKNOWN_ERROR, ScreenHost.awaitDialogMessage());

        // After both failures no activity was started, the welcome screen is still open and no
        // auth is stored.
        assertNull(shadowOf(welcome).getNextStartedActivity());
        assertFalse(welcome.isFinishing());
        assertFalse(MDRSAuthPreferences.Instance.isAuthenticated());
    }

    @Test
    public void aResetRequestWithoutAPickedEmailOrForAnUnknownAccountShowsTheError() {
        Host.awaitAppInitialized();
        PhoneHost.addDeviceAccount("zed@example.com", "com.google");
        FragmentContainerActivity login = ScreenHost.open(LoginFragment.class, null);

        // Confirming the picker with nothing selected shows the selection prompt instead of
        // sending a request.
        ForgotPasswordTest.pressForgotPassword(login).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Please select your email", ScreenHost.awaitDialogMessage());

        AlertDialog picker = ForgotPasswordTest.pressForgotPassword(login);
        // Selects the only device account, which exists on the phone but was never created on the
        // server.
        shadowOf(picker.getListView()).performItemClick(0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("No account found for zed@example.com", ScreenHost.awaitDialogMessage());
        // The failed lookup leaves the server without any reset-password request.
        assertTrue(Host.server().getResetPasswordRequests().isEmpty());
    }
}
