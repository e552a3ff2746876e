/*
 * Text field that recolours its text and background with the application's configured text colour,
 * and keeps its defaults when no colour configuration exists.
 */
package com.ixnenex.droidutils.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.EditText;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.api.mdrscommons.MDRSApplication;

public class MDRSEditText extends EditText {
    private MDRSApplication mMDRSApplication = AppDelegateBase.getInstance().getMdrsApplication();

    public MDRSEditText(Context context) {
        super(context);
        setup();
    }

    public MDRSEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public MDRSEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    private void setup() {
        if (mMDRSApplication.getApplicationColors() != null)
        {
            int globalTextColour = Color.parseColor(mMDRSApplication.getApplicationColors().getTextColor());

            // SRC_ATOP paints the colour only over the background's opaque pixels, so visible
            // parts such as an underline take the text colour while transparent areas stay clear.
            getBackground().setColorFilter(globalTextColour, PorterDuff.Mode.SRC_ATOP);
            setTextColor(globalTextColour);
        }
    }
}
