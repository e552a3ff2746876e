/*
 * Button that styles itself from the application's configured colours when it is created: the
 * primary colour as a flat background, the secondary colour for text, and a fixed text size.
 * Without a colour configuration it keeps its default look.
 */
package com.ixnenex.droidutils.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Button;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.api.mdrscommons.MDRSApplication;

public class MDRSButton extends Button {
    private MDRSApplication mMDRSApplication = AppDelegateBase.getInstance().getMdrsApplication();

    public MDRSButton(Context context) {
        super(context);
        // setup runs after super returns, so the field above is already initialised when setup
        // reads it.
        setup();
    }

    public MDRSButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public MDRSButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    private void setup() {
        if (mMDRSApplication.getApplicationColors() != null)
        {
            int primaryColor = Color.parseColor(mMDRSApplication.getApplicationColors().getPrimaryColor());
            int secondaryColor = Color.parseColor(mMDRSApplication.getApplicationColors().getSecondaryColor());

            // setBackground exists only from Jelly Bean (API 16), so older devices use the
            // deprecated setter.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                setBackgroundDrawable(new ColorDrawable(primaryColor));
            } else {
                setBackground(new ColorDrawable(primaryColor));
            }

            setTextColor(secondaryColor);
            // The value is in scaled pixels, the unit setTextSize(float) uses.
            setTextSize(12);
        }
    }
}
