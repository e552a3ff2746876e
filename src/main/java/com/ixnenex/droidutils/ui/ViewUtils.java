/*
 * Generic findViewById that casts the found view to whatever type the caller assigns it to.
 */
package com.ixnenex.droidutils.ui;

import android.view.View;

public final class ViewUtils {

    private ViewUtils() {}

    @SuppressWarnings("unchecked")
    public static <T> T findViewById(View view, int id) {
        return (T) view.findViewById(id);
    }
}
