/*
 * Exercises the library's logging, analytics and helper utilities in a single test. It logs
 * through the delegate's console logger and a crash-reporting logger, records and flushes an
 * analytics action, and looks for each text in Robolectric's captured log. It then calls an
 * authenticated API with a bad token and reads the error, checks the smooth progress drawable
 * installed on a bar, and compares a raw resource's copy byte for byte.
 */
package com.ixnenex.sms_over_xmpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.ProgressBar;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.StreamUtil;
import com.ixnenex.droidutils.logging.ConsoleLogger;
import com.ixnenex.droidutils.logging.CrashlyticsAndLogglyLogger;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.droidutils.logging.LogglyLogger;
import com.ixnenex.droidutils.retrofit.RetrofitUtils;
import com.ixnenex.droidutils.ui.ProgressBarUtils;
import com.ixnenex.sms_over_xmpp.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

import fr.castorflex.android.smoothprogressbar.SmoothProgressDrawable;
import retrofit2.Response;
import timber.log.Timber;

/** J47: the loggers and analytics that AppDelegateBase hands out, RetrofitUtils, ProgressBarUtils, StreamUtil. */
@RunWith(RobolectricTestRunner.class)
public class LoggingAndAnalyticsTest {

    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Matches on either the message or the throwable's string form, so an exception logged
            // without a message of its own is still found.
            if (String.valueOf(item.msg).contains(text) || (item.throwable != null && String.valueOf(item.throwable).contains(text))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void loggersAnalyticsAndHelpersDoTheirWork() throws Exception {
        Host.awaitAppInitialized();
        AppDelegateBase app = AppDelegateBase.getInstance();

        Logger logger = app.getLogger("J47");
        // The logger handed out by the delegate is a console logger in this setup.
        assertTrue(logger instanceof ConsoleLogger);
        logger.d("console message");
        new CrashlyticsAndLogglyLogger("J47").e(new IllegalStateException("reported failure"));
        // with Loggly's sending on, a message is sent as it is, not as a format pattern
        Timber.plant(new Timber.DebugTree());
        LogglyLogger.setEnabled(true);
        new CrashlyticsAndLogglyLogger("J47").d("synced 100% done");
        // The planted tree and the sending switch are reset at once, so neither stays on for the
        // rest of the run.
        Timber.uprootAll();
        LogglyLogger.setEnabled(false);
        app.getAnalyticsProvider().recordAction("tested_action");
        app.getAnalyticsProvider().flush();
        assertTrue(logged("console message"));
        assertTrue(logged("reported failure"));
        assertTrue(logged("tested_action"));
        // The logger's entry must end with the message exactly as given, percent sign included,
        // after whatever prefix comes before it.
        assertTrue(ShadowLog.getLogsForTag("LogglyLogger").get(0).msg.endsWith(" synced 100% done"));

        Response<?> refused = app.getMdrsCommonsApi().getSelfUser("not-a-token").execute();
        // A made-up token is refused with HTTP 401.
        assertEquals(401, refused.code());
        // getRetrofitError returns text holding the server's auth_error, and for a null response
        // it returns the fixed "EMPTY RESPONSE" string.
        assertTrue(RetrofitUtils.getRetrofitError(refused).contains("auth_error"));
        assertEquals("EMPTY RESPONSE", RetrofitUtils.getRetrofitError(null));

        ProgressBar bar = new ProgressBar(app);
        bar.setIndeterminate(true);
        ProgressBarUtils.makeSmoothProgressBar(app, bar);
        // The drawable's first colour must be fully opaque.
        assertEquals(0xFF, Color.alpha(((SmoothProgressDrawable) bar.getIndeterminateDrawable()).getColors()[0]));

        // StreamUtil's private copy of a raw resource
        File copy = StreamUtil.GetFileFromRawFolder(app, R.raw.test_mms_body_singleimage);
        // The copy is compared with bytes read fresh from the same resource.
        assertArrayEquals(app.getResources().openRawResource(R.raw.test_mms_body_singleimage).readAllBytes(), Files.readAllBytes(copy.toPath()));
    }
}
