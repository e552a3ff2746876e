/*
 * Opens the app's welcome activity and the library's, checks that each shows the two configured
 * pages as web slides whose URLs point at the Host server, presses Next and Done, then checks what
 * Done did. The app's activity opens the registration screen and finishes, while the library's
 * starts nothing and stays. openWithSlides does the shared checks and presses, and press finds a
 * button by its visible text.
 */
package com.ixnenex.sms_over_xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.ixnenex.droidutils.ui.MDRSWelcomeActivity;
import com.ixnenex.sms_over_xmpp.host.Host;
import com.ixnenex.sms_over_xmpp.ui.WelcomeActivity;
import com.ixnenex.sms_over_xmpp.ui.fragments.RegistrationFragment;
import com.ixnenex.sms_over_xmpp.ui.fragments.WebBrowserFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** J4 and J44: the welcome instructions as web slides, and what Done leads to. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeSlidesTest {

    /** Opens the activity and checks that each configured page is a slide showing its URL, "{lang}" filled in. */
    private static <T extends AppCompatActivity> T openWithSlides(Class<T> activityClass, Class<? extends Fragment> slideClass) {
        Host.awaitAppInitialized();
        T activity = Robolectric.buildActivity(activityClass).setup().get();
        List<Fragment> slides = activity.getSupportFragmentManager().getFragments();
        // Exactly two pages are configured, so two slides are expected.
        assertEquals(2, slides.size());
        for (int i = 0; i < 2; i++) {
            assertEquals(slideClass, slides.get(i).getClass());
            WebView web = slides.get(i).getView().findViewById(R.id.webView);
            // For i = 1 the second slide loads the server URL plus "pages/welcome/en/2", with the
            // language filled in as "en".
            assertEquals(Host.server().getUrl() + "pages/welcome/en/" + (i + 1), shadowOf(web).getLastLoadedUrl());
        }
        press(activity, "Next");
        press(activity, "Done");
        return activity;
    }

    private static void press(AppCompatActivity activity, String label) {
        ArrayList<View> buttons = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(buttons, label, View.FIND_VIEWS_WITH_TEXT);
        // Only the first view matching the label is used, and it must be visible before it is
        // clicked.
        assertEquals(View.VISIBLE, buttons.get(0).getVisibility());
        buttons.get(0).performClick();
        // Idling runs the work the click posted before the next press or assertion.
        Host.idleMainLooper();
    }

    @Test
    public void welcomeActivityShowsTheInstructionPagesAndDoneOpensRegistration() {
        WelcomeActivity welcome = openWithSlides(WelcomeActivity.class, WebBrowserFragment.class);
        Intent next = shadowOf(welcome).getNextStartedActivity();
        // The started screen is named by the fragment class extra, which must be the registration
        // fragment.
        assertEquals(RegistrationFragment.class.getName(), next.getStringExtra("fragment_container_fragment_class"));
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void libraryWelcomeActivityShowsTheSamePagesAndItsDoneStays() {
        MDRSWelcomeActivity welcome = openWithSlides(MDRSWelcomeActivity.class,
                com.ixnenex.droidutils.ui.fragments.WebBrowserFragment.class);
        // The library's Done starts no activity and does not finish.
        assertNull(shadowOf(welcome).getNextStartedActivity());
        assertFalse(welcome.isFinishing());
    }
}
