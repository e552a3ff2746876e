/*
 * Shows one intro page with a title, a subtitle and an optional image, all taken from the fragment
 * arguments under the EXTRA_ keys. Views are looked up in onViewCreated and filled in updateUI, so
 * updateUI needs the view to exist.
 */
package com.ixnenex.sms_over_xmpp.ui.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

import com.ixnenex.droidutils.ui.FragmentBase;
import com.ixnenex.droidutils.ui.MDRSTextView;
import com.ixnenex.sms_over_xmpp.R;

public class IntroFragment extends FragmentBase {
    public static final String EXTRA_IMAGE_DRAWABLE_ID = "introfragment_drawableid";
    public static final String EXTRA_TITLE = "introfragment_title";
    public static final String EXTRA_SUB_TITLE = "introfragment_sub_title";
    /**
     * Padding in pixels, applied equally to all four sides of the image.
     */
    public static final String EXTRA_IMAGE_PADDING = "introfragment_padding";

    MDRSTextView mSubTitle;
    MDRSTextView mTitle;
    ImageView mImageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.intro_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTitle = findViewById(R.id.title);
        mImageView = findViewById(R.id.image);
        mSubTitle = findViewById(R.id.sub_title);
    }

    @Override
    protected void updateUI() {
        super.updateUI();

        String introTitle = getArgument(EXTRA_TITLE);
        String introSubTitle = getArgument(EXTRA_SUB_TITLE);
        // Missing numeric arguments default to 0; for the drawable id, 0 means no image.
        int introImageDrawableId = getArgument(EXTRA_IMAGE_DRAWABLE_ID, 0);
        int introImagePadding = getArgument(EXTRA_IMAGE_PADDING, 0);

        mTitle.setText(introTitle);
        mSubTitle.setText(introSubTitle);

        if (introImageDrawableId != 0) {
            Drawable drawable = ResourcesCompat.getDrawable(getResources(), introImageDrawableId, null);
            mImageView.setImageDrawable(drawable);
            mImageView.setPadding(introImagePadding, introImagePadding, introImagePadding, introImagePadding);
            mImageView.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so an absent image takes no space.
            mImageView.setVisibility(View.GONE);
        }
    }
}
