/*
 * Replaces a progress bar's indeterminate drawable with a fixed red smooth-progress style. The
 * drawable is built fresh on each call.
 */
package com.ixnenex.droidutils.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;

import fr.castorflex.android.smoothprogressbar.SmoothProgressDrawable;

public final class ProgressBarUtils {
    public static void makeSmoothProgressBar(Context context, ProgressBar progressBar) {

        // Four sections with 8-unit separators and strokes; stopping runs faster than starting
        // (3.4 against 2). The bar shows this only while it is indeterminate.
        SmoothProgressDrawable.Builder smoothProgressDrawableBuilder = new SmoothProgressDrawable.Builder(context)
                .color(Color.RED)
                .interpolator(new DecelerateInterpolator())
                .sectionsCount(4)
                .separatorLength(8)
                .strokeWidth(8)
                .speed(2)
                .progressiveStartSpeed(2)
                .progressiveStopSpeed(3.4f)
                .reversed(false)
                .mirrorMode(false)
                .progressiveStart(true);

        // Set the indeterminate progressbar here
        progressBar.setIndeterminateDrawable(smoothProgressDrawableBuilder.build());
    }
}
