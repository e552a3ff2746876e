/*
 * Runs the app's launch path under Robolectric as a single test: an optional sign-in, then the
 * splash activity, then whichever screen the splash started. Host helpers wait for app
 * initialisation and drain the main looper between steps, so the started intent and any dialog can
 * be read. The screenshot is written only in native graphics mode.
 */
package com.ixnenex.sms_over_xmpp.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.ixnenex.droidutils.ui.FragmentContainerActivity;
import com.ixnenex.sms_over_xmpp.ui.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (see README): launches SplashActivity against the server stand-in, lets it route,
 * prints the screen it reached and writes a screenshot to target/start-screen.png (pom.xml turns
 * on Robolectric's native graphics for it where they exist). With
 * -Dstart.signedIn=true a user is signed in first, so the route for a stored user shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        if (Boolean.getBoolean("start.signedIn")) {
            Host.signIn("alice", "alice@example.com", "secret1");
        }
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Waits for the app to finish initialising before the splash's started activity is read.
        Host.awaitAppInitialized();

        Intent next = shadowOf(splash).getNextStartedActivity();
        // If the splash started nothing, the splash is the screen reached; otherwise the started
        // intent is replayed into a FragmentContainerActivity.
        Activity shown = next == null ? splash
                : Robolectric.buildActivity(FragmentContainerActivity.class, next).setup().get();
        Host.idleMainLooper();
        // Only a dialog that is still showing after the looper idles counts as being on screen.
        Dialog dialog = ShadowDialog.getLatestDialog();
        boolean dialogShowing = dialog != null && dialog.isShowing();

        System.out.println("Screen reached: " + Host.screenName(shown) + (dialogShowing ? " with a dialog" : ""));
        if (!"NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            System.out.println("No screenshot: Robolectric's native graphics exist for x86_64 Linux only.");
            return;
        }
        File file = new File("target/start-screen.png");
        screenshot(shown.getWindow().getDecorView(), dialogShowing ? dialog.getWindow().getDecorView() : null, file);
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static void screenshot(View screen, View dialog, File file) throws Exception {
        // The bitmap takes the screen's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialog != null) {
            // Centres the dialog on the screen: a 1080-wide screen and an 800-wide dialog give an
            // x offset of (1080 - 800) / 2 = 140.
            canvas.translate((screen.getWidth() - dialog.getWidth()) / 2f, (screen.getHeight() - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
