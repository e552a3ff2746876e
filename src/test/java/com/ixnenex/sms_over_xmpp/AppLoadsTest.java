package com.ixnenex.sms_over_xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppLoadsTest {

    @Test
    public void robolectricLoadsTheAppWithItsManifestAndResources() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AppDelegate);
        assertEquals("DeskSMS", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
