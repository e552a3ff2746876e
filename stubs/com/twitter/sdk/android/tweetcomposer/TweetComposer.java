// Stand-in for the Twitter Kit tweet composer (not served in a usable form): the members this project calls, written from its callers.
package com.twitter.sdk.android.tweetcomposer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a tweet draft: the Twitter app's share screen when it is installed, else the web tweet
 * page (which takes the text only).
 */
public class TweetComposer {
    private static final String TWITTER_PACKAGE = "com.twitter.android";
    private static final String WEB_INTENT_URL = "https://twitter.com/intent/tweet?text=";

    public static class Builder {
        private final Context context;
        private String text = "";
        private Uri image;

        public Builder(Context context) {
            if (context == null)
                throw new IllegalArgumentException("Context must not be null.");
            this.context = context;
        }

        public Builder text(String text) {
            this.text = text != null ? text : "";
            return this;
        }

        public Builder image(Uri image) {
            this.image = image;
            return this;
        }

        public void show() {
            Intent intent = new Intent(Intent.ACTION_SEND)
                    .setPackage(TWITTER_PACKAGE)
                    .putExtra(Intent.EXTRA_TEXT, text);
            if (image != null) {
                intent.setType("image/*").putExtra(Intent.EXTRA_STREAM, image);
            } else {
                intent.setType("text/plain");
            }
            if (intent.resolveActivity(context.getPackageManager()) == null) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(WEB_INTENT_URL + Uri.encode(text)));
            }
            if (!(context instanceof Activity))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
