/*
 * Taps every target on the library's share screen for a signed-in user and checks each resulting
 * intent against the share texts, links and image in the app config. Facebook goes through the
 * SDK's FacebookActivity with a feed request, and a reported post must show up as a facebook_share
 * entry in the log. Twitter is made resolvable, so the screen builds a direct send intent with an
 * image written to the external cache. The remaining web targets open config URLs, while the email
 * and generic options build send intents with the default title and description.
 */
package com.ixnenex.sms_over_xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.FacebookActivity;
import com.facebook.internal.NativeProtocol;
import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.api.mdrscommons.MDRSApplication;
import com.ixnenex.droidutils.ui.FragmentContainerActivity;
import com.ixnenex.droidutils.ui.fragments.ShareFragment;
import com.ixnenex.sms_over_xmpp.host.Host;
import com.ixnenex.sms_over_xmpp.host.ScreenHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/** J17: each share target does its work with the config's share texts, links and images. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @Test
    public void eachShareTargetSharesTheConfigTextsLinksAndImages() throws Exception {
        Host.awaitAppInitialized();
        Host.signIn("alice", "alice@example.com", "secret1");
        // A phone grants the manifest's normal permissions at install; the Facebook SDK's dialogs check INTERNET.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        MDRSApplication config = AppDelegateBase.getInstance().getMdrsApplication();
        FragmentContainerActivity share = ScreenHost.open(ShareFragment.class, null);

        // Facebook's share dialog: the feed dialog of the SDK with the link; a share it reports is recorded.
        Intent facebook = ScreenHost.tapForIntent(share, "share_facebook");
        assertEquals(FacebookActivity.class.getName(), facebook.getComponent().getClassName());
        // The SDK packs the dialog request into its protocol-arguments bundle: the action names
        // the feed dialog and the params carry the link.
        Bundle feed = facebook.getBundleExtra(NativeProtocol.EXTRA_PROTOCOL_METHOD_ARGS);
        assertEquals("feed", feed.getString("action"));
        assertEquals(config.getFacebook_share_link(), feed.getBundle("params").getString("link"));
        // A result bundle carrying a post id is what the SDK reports as a completed share; it is
        // delivered back to the screen as that activity's result.
        Bundle posted = new Bundle();
        posted.putString("post_id", "1_2");
        shadowOf(share).receiveResult(facebook, Activity.RESULT_OK, NativeProtocol.createProtocolResultIntent(facebook, posted, null));
        // Flushing the analytics provider first makes the share event appear in the log before it
        // is searched.
        AppDelegateBase.getInstance().getAnalyticsProvider().flush();
        assertTrue(ShadowLog.getLogs().stream().anyMatch(item -> String.valueOf(item.msg).contains("facebook_share")));

        // Twitter (the app is installed): the config's text and image, loaded from its URL and written to the cache.
        Intent twitterApp = new Intent(Intent.ACTION_SEND).setPackage("com.twitter.android").setType("image/*");
        // Registering a resolver for an image send to the Twitter package makes the app appear
        // installed, so the screen takes the direct-app path.
        ResolveInfo composer = new ResolveInfo();
        composer.activityInfo = new android.content.pm.ActivityInfo();
        composer.activityInfo.packageName = "com.twitter.android";
        composer.activityInfo.name = "com.twitter.composer.ComposerActivity";
        shadowOf(share.getPackageManager()).addResolveInfoForIntent(twitterApp, composer);
        ScreenHost.tap(share, "share_twitter");
        // The image is loaded and written before the intent starts, so the test waits for the
        // started activity instead of reading it right after the tap.
        Intent tweet = ScreenHost.awaitStartedActivity(share);
        assertEquals("com.twitter.android", tweet.getPackage());
        assertEquals(config.getTwitter_share_text(), tweet.getStringExtra(Intent.EXTRA_TEXT));
        // The stream extra's path must be the fixed file name in the external cache, and a
        // non-empty file shows the loaded image was written there.
        File image = new File(((Uri) tweet.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(new File(share.getExternalCacheDir(), "twitter_share_image.png"), image);
        assertTrue(image.length() > 0);

        // These four targets open share URLs taken straight from the config.
        ScreenHost.assertOpensLink(config.getReddit_share_url(), ScreenHost.tapForIntent(share, "share_reddit"));
        ScreenHost.assertOpensLink(config.getPinterest_share_url(), ScreenHost.tapForIntent(share, "share_pinterest"));
        ScreenHost.assertOpensLink(config.getGoogle_plus_share_url(), ScreenHost.tapForIntent(share, "share_google_plus"));
        ScreenHost.assertOpensLink(config.getLinkedin_share_url(), ScreenHost.tapForIntent(share, "share_linkedin"));

        Intent email = ScreenHost.tapForIntent(share, "share_email");
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        // The email option uses the default share title as its subject and the default description
        // as its body.
        assertEquals(config.getDefault_share_title(), email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(config.getDefault_share_description(), email.getStringExtra(Intent.EXTRA_TEXT));

        Intent other = ScreenHost.tapForIntent(share, "share_other");
        // The other option wraps an ACTION_SEND in a chooser, with the same subject and text as
        // the email.
        assertEquals(Intent.ACTION_CHOOSER, other.getAction());
        Intent send = other.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(config.getDefault_share_title(), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(config.getDefault_share_description(), send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
