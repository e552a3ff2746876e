/*
 * Base activity that styles the support action bar with the application's configured colours once
 * creation finishes. The primary colour becomes the bar background, and the title is wrapped in an
 * HTML font tag built from the secondary colour.
 */
package com.ixnenex.droidutils.ui;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.api.mdrscommons.MDRSApplication;

public class ActivityBase extends AppCompatActivity {
    private MDRSApplication mMdrsApplication = AppDelegateBase.getInstance().getMdrsApplication();

    /**
     * Returns false both when no intent is attached and when the extra is absent.
     */
    protected boolean getBoolExtra(String extra) {
        if (this.getIntent() != null) {
            return this.getIntent().getBooleanExtra(extra, false);
        } else {
            return false;
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Runs after onCreate, so subclasses have already set their content and title before the
        // bar is restyled.
        super.onPostCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();

        if(actionBar != null)
        {
            // Color.parseColor throws IllegalArgumentException for a colour string it cannot
            // parse.
            int primaryColor = Color.parseColor(mMdrsApplication.getApplicationColors().getPrimaryColor());
            int secondaryColor = Color.parseColor(mMdrsApplication.getApplicationColors().getSecondaryColor());

            String originalTitle = actionBar.getTitle().toString();
            Spanned newTitle = Html.fromHtml(String.format("<font color=\"%s\">%s</font>", secondaryColor, originalTitle));

            actionBar.setBackgroundDrawable(new ColorDrawable(primaryColor));
            actionBar.setTitle(newTitle);
        }
    }
}
