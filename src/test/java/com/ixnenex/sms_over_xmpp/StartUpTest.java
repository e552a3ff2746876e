/*
 * Checks process start-up: the Robolectric application is the app delegate, it talks to the server
 * held by Host, and it fetches and caches the desksms config before posting a successful start-up
 * event. The Config annotations swap in application classes whose server is down, with or without
 * a cached config, to check that start-up fails in the first case and falls back to the cache in
 * the second.
 */
package com.ixnenex.sms_over_xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.api.mdrscommons.MDRSApplication;
import com.ixnenex.sms_over_xmpp.host.Host;
import com.ixnenex.sms_over_xmpp.host.HostAppDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** J1: process start-up. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    @Test
    public void startUpFetchesTheAppConfigCachesItAndPostsSuccess() {
        // The application singleton is the Robolectric application, and its API endpoint is the
        // local server's URL.
        assertSame(RuntimeEnvironment.getApplication(), AppDelegateBase.getInstance());
        assertEquals(Host.server().getUrl(), AppDelegateBase.getInstance().getMDRSCommonsApiEndpoint());

        assertTrue(Host.awaitAppInitialized().isSuccess());

        MDRSApplication config = AppDelegateBase.getInstance().getMdrsApplication();
        assertEquals("desksms", config.getName());
        assertNotNull(config.getApplicationColors().getPrimaryColor());
        // Reading from the cache returns the same config, so the fetch was stored.
        assertEquals("desksms", MDRSApplication.instantiateFromCache(false).getName());
    }

    @Test
    @Config(application = HostAppDelegate.ServerDown.class)
    public void withTheServerDownAndNothingCachedStartUpPostsFailure() {
        assertFalse(Host.awaitAppInitialized().isSuccess());
    }

    @Test
    @Config(application = HostAppDelegate.ServerDownConfigCached.class)
    public void withTheServerDownACachedConfigIsUsed() {
        assertTrue(Host.awaitAppInitialized().isSuccess());
        // The display name comes from the cached config, since the server cannot be reached.
        assertEquals("Cached DeskSMS", AppDelegateBase.getInstance().getMdrsApplication().getDisplayName());
    }
}
