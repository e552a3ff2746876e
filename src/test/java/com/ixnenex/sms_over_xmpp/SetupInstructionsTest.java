/*
 * Follows the setup-instructions flow from the account screen, through the picker, to a set of
 * web-page steps. In that flow, the final Done closes the steps only once battery optimisation is
 * off for the app; before that it starts the doze-whitelist request screen. A second test checks
 * that both the app's and the library's web browser fragments load the URL from their arguments
 * and hide the progress bar when loading finishes. press finds a button by its visible text and
 * idles the main looper so the click's effects are done before the next check.
 */
package com.ixnenex.sms_over_xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.ixnenex.droidutils.ui.FragmentContainerActivity;
import com.ixnenex.droidutils.ui.fragments.DozeModeWhitelistRequestFragment;
import com.ixnenex.sms_over_xmpp.host.Host;
import com.ixnenex.sms_over_xmpp.host.ScreenHost;
import com.ixnenex.sms_over_xmpp.host.SetupHost;
import com.ixnenex.sms_over_xmpp.ui.SetupInstructionsActivity;
import com.ixnenex.sms_over_xmpp.ui.fragments.SetupInstructionPickerFragment;
import com.ixnenex.sms_over_xmpp.ui.fragments.WebBrowserFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J13 the setup instructions, J27 the web page screens (the app's and the library's). */
@RunWith(RobolectricTestRunner.class)
public class SetupInstructionsTest {

    private static void press(SetupInstructionsActivity activity, String label) {
        ArrayList<View> buttons = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(buttons, label, View.FIND_VIEWS_WITH_TEXT);
        // The text search matches any view whose text contains the label, ignoring case, and the
        // first match is clicked; if no view matches, get(0) throws.
        buttons.get(0).performClick();
        Host.idleMainLooper();
    }

    @Test
    public void theSetupLinkListsTheInstructionsAndShowsTheChosenStepsAsPages() throws Exception {
        Host.awaitAppInitialized();
        Host.signIn("alice", "alice@example.com", "secret1");
        FragmentContainerActivity account = SetupHost.openAccountScreen(true).get();
        account.findViewById(R.id.setup_instructions).performClick();
        // The setup link starts an activity rather than changing the screen in place, so the
        // intent is read from Robolectric's record of started activities.
        Intent pickerIntent = shadowOf(account).getNextStartedActivity();
        assertEquals(SetupInstructionPickerFragment.class.getName(), ScreenHost.fragmentOf(pickerIntent));
        FragmentContainerActivity picker = ScreenHost.open(pickerIntent);
        assertEquals(Arrays.asList("XMPP desktop client", "XMPP mobile client"), ScreenHost.tags(picker));

        ScreenHost.tap(picker, "XMPP mobile client");
        // Robolectric does not launch started activities, so the captured intent is built and set
        // up by hand.
        SetupInstructionsActivity steps = Robolectric.buildActivity(SetupInstructionsActivity.class,
                shadowOf(picker).getNextStartedActivity()).setup().get();
        List<Fragment> slides = steps.getSupportFragmentManager().getFragments();
        // The mobile-client choice yields two steps, each a web browser fragment.
        assertEquals(2, slides.size());
        for (int i = 0; i < 2; i++) {
            assertEquals(WebBrowserFragment.class, slides.get(i).getClass());
            WebView web = slides.get(i).getView().findViewById(R.id.webView);
            // Step i loads page i+1 under the mobile, English setup path, with the account and its
            // domain in the query; for example step 0 loads page 1.
            assertEquals(Host.server().getUrl() + "pages/setup/mobile/en/" + (i + 1) + "?account=alice@desksms.example&domain=desksms.example",
                    shadowOf(web).getLastLoadedUrl());
        }

        // Next moves past the first page before Done is pressed.
        press(steps, "Next");
        // While optimisation is still on, Done must start the doze-whitelist request and keep the
        // steps open; after it is turned off, the same Done closes them.
        SetupHost.batteryOptimisation(false);
        press(steps, "Done");
        assertEquals(DozeModeWhitelistRequestFragment.class.getName(), ScreenHost.fragmentOf(shadowOf(steps).getNextStartedActivity()));
        assertFalse(steps.isFinishing());
        SetupHost.batteryOptimisation(true);
        press(steps, "Done");
        assertTrue(steps.isFinishing());
    }

    @Test
    public void bothWebPageScreensLoadTheirPageAndHideTheProgressBarOnceItHasLoaded() {
        Host.awaitAppInitialized();
        String page = Host.server().getUrl() + "pages/welcome/en/1";
        Bundle args = new Bundle();
        args.putString("web_browser_fragment_url", page);
        // Both fragments use the same argument key and the same IDs for the web view and the
        // progress bar, so one loop checks them the same way.
        for (Class<? extends Fragment> screen : Arrays.asList(WebBrowserFragment.class,
                com.ixnenex.droidutils.ui.fragments.WebBrowserFragment.class)) {
            FragmentContainerActivity browser = ScreenHost.open(screen, args);
            WebView web = browser.findViewById(R.id.webView);
            View progress = browser.findViewById(R.id.progressBar);
            assertEquals(page, shadowOf(web).getLastLoadedUrl());
            assertEquals(View.VISIBLE, progress.getVisibility());
            // Robolectric's WebView loads nothing, so calling onPageFinished on the fragment's own
            // WebViewClient plays the part of the page finishing.
            shadowOf(web).getWebViewClient().onPageFinished(web, page);
            assertEquals(View.GONE, progress.getVisibility());

            // Clearing the log keeps messages from the previous iteration from satisfying the
            // check below.
            ShadowLog.clear();
            WebView blank = ScreenHost.open(screen, null).findViewById(R.id.webView);
            assertNull(shadowOf(blank).getLastLoadedUrl());
            // Opened without arguments, the fragment must load nothing and log text containing url
            // is null, either in the message or in the logged throwable.
            assertTrue(ShadowLog.getLogs().stream().anyMatch(item -> (item.msg + item.throwable).contains("url is null")));
        }
    }
}
