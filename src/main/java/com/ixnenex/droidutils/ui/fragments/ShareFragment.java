/*
 * Shows a fixed list of sharing destinations and, when one is tapped, sends the application's
 * configured share titles, texts, links and images to that destination. The base class fills its
 * list from getSimpleListItems and reports taps back through onItemClick, keyed by each item's tag
 * string. Facebook sharing uses a ShareDialog built in onCreate, and its result returns through
 * onActivityResult into the callback manager, so onCreate must run before any Facebook tap.
 * Twitter sharing first downloads an image, writes it to the external cache and then opens the
 * tweet composer; the other destinations open a URL, an email or a chooser.
 */
package com.ixnenex.droidutils.ui.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.ApplicationUtils;
import com.ixnenex.droidutils.BitmapUtils;
import com.ixnenex.droidutils.FileUtils;
import com.ixnenex.droidutils.R;
import com.ixnenex.droidutils.analytics.AnalyticsProvider;
import com.ixnenex.droidutils.api.mdrscommons.MDRSApplication;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.droidutils.ui.DialogUtils;
import com.ixnenex.droidutils.ui.model.SimpleListItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareFragment extends SimpleListFragmentBase {

    /**
     * Source of every share URL, title, text, image URL and color read below; it is assigned in
     * the constructor, so later methods use it without a null check.
     */
    private MDRSApplication mMdrsApplication;
    
    /**
     * Created in onCreate; it receives activity results forwarded by onActivityResult and passes
     * them to the callback registered on the share dialog.
     */
    private CallbackManager mFacebookCallbackManager;
    private ShareDialog mFacebookShareDialog;


    // ************************************************************************
    // ************************************************************************
    // Static Constants
    // ************************************************************************
    // ************************************************************************

    private static final String TAG = "ShareFragment";
    /**
     * Static, so it is resolved once when the class loads, which requires the AppDelegateBase
     * instance to exist by then.
     */
    private static final AnalyticsProvider mAnalyticsProvider = AppDelegateBase.getInstance().getAnalyticsProvider();
    private static final Logger logger = AppDelegateBase.getInstance().getLogger(TAG);
    
    
    // ************************************************************************
    // ************************************************************************
    // Public Methods
    // ************************************************************************
    // ************************************************************************

    public ShareFragment() {
        // Set in the constructor rather than in onCreate, so the configuration is already present
        // when the list is built and when items are clicked.
        mMdrsApplication = AppDelegateBase.getInstance().getMdrsApplication();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Initialize fb helper
        mFacebookCallbackManager = CallbackManager.Factory.create();
        // The dialog is bound to this fragment, so its result is delivered to this fragment's
        // onActivityResult.
        mFacebookShareDialog = new ShareDialog(this);
        mFacebookShareDialog.registerCallback(mFacebookCallbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                // Facebook is the only destination whose analytics action is recorded after a
                // reported success; the others record it as soon as their share screen is
                // launched.
                mAnalyticsProvider.recordAction("facebook_share");
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                // Errors are only logged; nothing here informs the user.
                logger.e(error);
            }

        });
    }
    
    @Override
    protected List<SimpleListItem> getSimpleListItems() {
        List<SimpleListItem> items = new ArrayList<>();
        // Color.parseColor throws IllegalArgumentException for an unparseable string, so a
        // malformed primary color breaks building the whole list; for example "#FF5722" parses to
        // an opaque color.
        int appColor = Color.parseColor(mMdrsApplication.getApplicationColors().getPrimaryColor());
        // The first argument is the tag that onItemClick switches on, so each string here must
        // match a case label exactly or the tap does nothing.
        items.add(new SimpleListItem("share_facebook", R.drawable.social_media_facebook, "Facebook", "Share on Facebook"));
        items.add(new SimpleListItem("share_twitter", R.drawable.social_media_twitter, "Twitter", "Share on Twitter"));
        items.add(new SimpleListItem("share_reddit", R.drawable.social_media_reddit, "Reddit", "Share on Reddit"));
        items.add(new SimpleListItem("share_pinterest", R.drawable.social_media_pinterest, "Pinterest", "Share on Pinterest"));
        items.add(new SimpleListItem("share_google_plus", R.drawable.social_media_gplus, "Google+", "Share on Google+"));
        items.add(new SimpleListItem("share_linkedin", R.drawable.social_media_linked_in, "LinkedIn", "Share on LinkedIn"));
        items.add(new SimpleListItem("share_email", R.drawable.social_media_gmail, "Email", "Share via Email"));
        // Only the "More" entry receives the parsed application color.
        items.add(new SimpleListItem("share_other", R.drawable.connection, appColor, "More", "Click here to see more sharing options"));
        return items;
    }

    @Override
    protected String getTitle() {
        return "Share " + getString(R.string.app_name);
    }
    
    @Override
    protected void onItemClick(String tag, SimpleListItem item) {
        // A tag with no matching case falls through the switch silently.
        switch (tag) {
            case "share_facebook":
                shareFacebook();
                break;
                
            case "share_twitter":
                shareTwitter();
                // Recorded right after shareTwitter starts its asynchronous image load, so it
                // counts taps, not finished tweets.
                mAnalyticsProvider.recordAction("share_twitter");
                break;

            case "share_reddit":
                ApplicationUtils.openLink(getActivity(), mMdrsApplication.getReddit_share_url());
                mAnalyticsProvider.recordAction("share_reddit");
                break;
                
            case "share_google_plus":
                ApplicationUtils.openLink(getActivity(), mMdrsApplication.getGoogle_plus_share_url());
                mAnalyticsProvider.recordAction("share_google_plus");
                break;

            case "share_pinterest":
                ApplicationUtils.openLink(getActivity(), mMdrsApplication.getPinterest_share_url());
                mAnalyticsProvider.recordAction("share_pinterest");
                break;

            case "share_linkedin":
                ApplicationUtils.openLink(getActivity(), mMdrsApplication.getLinkedin_share_url());
                mAnalyticsProvider.recordAction("share_linkedin");
                break;
      
            case "share_email":
                // An empty recipient is passed, with the default share title and description
                // filling the rest of the message.
                ApplicationUtils.sendEmail(getActivity(), "", mMdrsApplication.getDefault_share_title(), mMdrsApplication.getDefault_share_description());
                mAnalyticsProvider.recordAction("share_email");
                break;
                
            case "share_other":
                // ACTION_SEND with a text/plain type lets any app that accepts plain text handle
                // the share, and createChooser shows the picker on every tap.
                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mMdrsApplication.getDefault_share_title());
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, mMdrsApplication.getDefault_share_description());
                startActivity(Intent.createChooser(sendIntent, "How do you want to share?"));
                mAnalyticsProvider.recordAction("share_other");
                break;
        }
    }

    
    // ************************************************************************
    // ************************************************************************
    // Private Methods
    // ************************************************************************
    // ************************************************************************

    private void shareTwitter() {
        // The load runs asynchronously; the listener shows a progress dialog when it starts and
        // dismisses it on failure, cancellation or completion, and only completion opens the
        // composer.
        ImageLoader.getInstance().loadImage(mMdrsApplication.getTwitter_share_image_url(), new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                DialogUtils.showProgressDialogOnUIThread(getActivity());
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                DialogUtils.dismissProgressDialogOnUIThread(getActivity());
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // The progress dialog is dismissed before the file is written and the composer is
                // opened.
                DialogUtils.dismissProgressDialogOnUIThread(getActivity());

                // Generate the path of the bitmap file
                String imagePath = getContext().getExternalCacheDir().getAbsolutePath() + "/twitter_share_image.png";

                // Write bitmap to disk
                FileUtils.Write(getContext(), imagePath, BitmapUtils.getBitmapBytes(loadedImage));

                // Launch twitter composer
                Uri uri = Uri.fromFile(new File(imagePath));
                // The composer is given the cached file written just above; its name is fixed, so
                // every Twitter share reuses the same path.
                TweetComposer.Builder builder = new TweetComposer.Builder(getActivity())
                    .text(mMdrsApplication.getTwitter_share_text())
                    .image(uri);
                builder.show();
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                DialogUtils.dismissProgressDialogOnUIThread(getActivity());
            }
        });
    }

    private void shareFacebook() {
        // Builds link content from four configured values; Uri.parse does not validate them, so a
        // bad link only shows up inside the Facebook dialog.
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentTitle(mMdrsApplication.getFacebook_share_title())
                .setContentDescription(mMdrsApplication.getFacebook_share_text())
                .setContentUrl(Uri.parse(mMdrsApplication.getFacebook_share_link()))
                .setImageUrl(Uri.parse(mMdrsApplication.getFacebook_share_image_url()))
                .build();
        // The outcome arrives later through onActivityResult and the callback registered in
        // onCreate.
        mFacebookShareDialog.show(this, content);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding the result is what triggers the onSuccess and onError callbacks registered in
        // onCreate; without it they never fire.
        mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);
    }
    
}
