/*
 * Covers Google sign-in from the welcome slider. The slider shows three pages with a matching
 * indicator, and pressing its sign-in button starts Google's sign-in activity. The test feeds back
 * a result carrying an ID token issued by the test server. On success the app stores the user's
 * name and email, opens the account screen and finishes the welcome screen. The second test leaves
 * the screen while the server call is pending and checks that the login is still kept.
 */
package com.ixnenex.sms_over_xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.ui.FragmentContainerActivity;
import com.ixnenex.sms_over_xmpp.host.Host;
import com.ixnenex.sms_over_xmpp.host.ScreenHost;
import com.ixnenex.sms_over_xmpp.host.SignInHost;
import com.ixnenex.sms_over_xmpp.ui.fragments.AccountFragment;
import com.ixnenex.sms_over_xmpp.ui.fragments.WelcomeSliderFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import me.relex.circleindicator.CircleIndicator;

/** J3: the welcome slider's pages and Google sign-in through to the account screen, or past a screen left meanwhile. */
@RunWith(RobolectricTestRunner.class)
public class GoogleSignInTest {

    @Test
    public void googleSignInWithTheSlidersButtonOpensTheAccountScreen() throws Exception {
        Host.awaitAppInitialized();
        FragmentContainerActivity welcome = ScreenHost.open(WelcomeSliderFragment.class, null);

        ViewPager pager = welcome.findViewById(R.id.view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        // The indicator draws one child per page, so its count must match the adapter's.
        assertEquals(3, ((CircleIndicator) welcome.findViewById(R.id.view_pager_indicator)).getChildCount());
        assertEquals("DeskSMS", ((TextView) pager.findViewById(R.id.title)).getText().toString());

        Intent signIn = pressSignIn(welcome);
        // The token comes from the test server, so the app's exchange of it with that server
        // succeeds.
        String idToken = Host.server().issueGoogleIdToken("carol@example.com");
        // Delivers the result as if Google's activity had returned it; signIn must be the intent
        // actually started, so that the result is matched to the request.
        shadowOf(welcome).receiveResult(signIn, Activity.RESULT_OK, SignInHost.googleAccount("carol@example.com", idToken));

        Intent next = ScreenHost.awaitStartedActivity(welcome);
        // The next screen is the fragment container, with the account fragment named in its extra.
        assertEquals(AccountFragment.class.getName(), next.getStringExtra("fragment_container_fragment_class"));
        assertTrue(welcome.isFinishing());
        assertEquals("carol", MDRSAuthPreferences.Instance.getUserName());
        assertEquals("carol@example.com", MDRSAuthPreferences.Instance.getEmail());
    }

    /** Leaving the screen while the login waits for the server doesn't undo the login. */
    @Test
    public void aLoginThatOutlivesItsScreenStaysSignedIn() throws Exception {
        Host.awaitAppInitialized();
        // Opened under a controller so that the activity can be moved through its lifecycle in the
        // middle of the call.
        ActivityController<FragmentContainerActivity> welcome = ScreenHost.openUnderController(WelcomeSliderFragment.class, null);
        Intent signIn = pressSignIn(welcome.get());
        String idToken = Host.server().issueGoogleIdToken("carol@example.com");
        Intent account = SignInHost.googleAccount("carol@example.com", idToken);
        // The result is delivered and the screen is left while the server call it triggers is
        // still pending; afterwards the user name must be stored and the state still
        // authenticated.
        ScreenHost.leaveDuringServerCall(welcome, () -> shadowOf(welcome.get()).receiveResult(signIn, Activity.RESULT_OK, account),
                WelcomeSliderFragment.class);
        assertEquals("carol", MDRSAuthPreferences.Instance.getUserName());
        assertTrue(MDRSAuthPreferences.Instance.isAuthenticated());
    }

    /** Presses the Google sign-in button; returns the intent of Google's sign-in activity it started. */
    static Intent pressSignIn(FragmentContainerActivity welcome) {
        ((ViewGroup) welcome.findViewById(R.id.sign_in_button)).getChildAt(0).performClick();
        // The click must have started Google's hub activity; its intent is returned so callers can
        // deliver a result against it.
        Intent signIn = shadowOf(welcome).getNextStartedActivity();
        assertEquals(SignInHubActivity.class.getName(), signIn.getComponent().getClassName());
        return signIn;
    }
}
