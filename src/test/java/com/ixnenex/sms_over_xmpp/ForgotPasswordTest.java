/*
 * Checks the login screen's forgot-password flow. With an account created on the server and two
 * device accounts registered, pressing the link shows a picker of addresses. Choosing the first
 * address and confirming must send exactly one reset request to the server and show a dialog
 * naming that address.
 */
package com.ixnenex.sms_over_xmpp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.ixnenex.droidutils.ui.FragmentContainerActivity;
import com.ixnenex.sms_over_xmpp.host.Host;
import com.ixnenex.sms_over_xmpp.host.PhoneHost;
import com.ixnenex.sms_over_xmpp.host.ScreenHost;
import com.ixnenex.sms_over_xmpp.ui.fragments.LoginFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

/** J8: forgot password asks the server to mail reset instructions to the chosen device account. */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {

    @Test
    public void theChosenDeviceAccountGetsAResetRequest() throws Exception {
        Host.awaitAppInitialized();
        Host.createAccount("dave", "dave@example.com", "secret1");
        PhoneHost.addDeviceAccount("dave@work.example", "com.example.mail");
        // Only the picker's first item is checked below, so whether the other account is listed at
        // all isn't tested.
        PhoneHost.addDeviceAccount("dave@example.com", "com.google");

        AlertDialog picker = pressForgotPassword(ScreenHost.open(LoginFragment.class, null));
        assertEquals("dave@example.com", picker.getListView().getAdapter().getItem(0).toString());
        // The item is selected before the positive button is pressed; the reset request is sent
        // for the selected address.
        shadowOf(picker.getListView()).performItemClick(0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals("We have sent reset password instructions to dave@example.com \n\nPlease check your email.",
                ScreenHost.awaitDialogMessage());
        assertEquals(Collections.singletonList("dave@example.com"), Host.server().getResetPasswordRequests());
    }

    /** Presses the login screen's forgot-password link; returns the email picker it shows. */
    static AlertDialog pressForgotPassword(FragmentContainerActivity login) {
        login.findViewById(R.id.forgotPassword).performClick();
        // The cast assumes the latest dialog is an androidx AlertDialog, and that the click showed
        // it before returning.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
