/*
 * Text view whose text color comes from the server-provided application settings. Every
 * constructor fetches the current MDRSApplication from the AppDelegateBase singleton before
 * calling setup. When no color set is present, the default text color stays.
 */
package com.ixnenex.droidutils.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.api.mdrscommons.MDRSApplication;

public class MDRSTextView extends TextView {

    private MDRSApplication mMDRSApplication;

    public MDRSTextView(Context context) {
        super(context);

        mMDRSApplication = AppDelegateBase.getInstance().getMdrsApplication();
        setup();
    }

    public MDRSTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mMDRSApplication = AppDelegateBase.getInstance().getMdrsApplication();
        setup();
    }

    public MDRSTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mMDRSApplication = AppDelegateBase.getInstance().getMdrsApplication();
        setup();
    }

    private void setup() {
        // The color string is passed to Color.parseColor, which accepts forms such as "#RRGGBB" or
        // "#AARRGGBB".
        if(mMDRSApplication.getApplicationColors() != null) {
            this.setTextColor(Color.parseColor(mMDRSApplication.getApplicationColors().getTextColor()));
        }
    }
}
