/*
 * Tints drawables with a colour int, wrapping them with DrawableCompat so tinting works across API
 * levels. An OutOfMemoryError is logged, and the caller gets the untouched input or a transparent
 * placeholder instead. Resources are loaded through the application context captured when the
 * class is first used.
 */
package com.ixnenex.droidutils.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.logging.Logger;

public final class DrawableUtils {
    private DrawableUtils() { }

    private static final String TAG = DrawableUtils.class.getSimpleName();
    private static final Context mContext = AppDelegateBase.getInstance().getApplicationContext();
    private static final Logger logger = AppDelegateBase.getInstance().getLogger(TAG);

    public static Drawable setTint(Drawable drawable, int color) {
        try {
            final Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(wrappedDrawable, color);
            // Reached only when wrapping and tinting succeed; otherwise the caller gets the
            // original drawable back.
            drawable = wrappedDrawable;
        } catch (OutOfMemoryError e) {
            logger.e(e);
        }

        return drawable;
    }

    public static Drawable getTintedDrawable(int drawableId, int color) {
        Drawable drawable;
        try {
            drawable = ContextCompat.getDrawable(mContext, drawableId);

            drawable = DrawableCompat.wrap(drawable);
            // mutate gives this drawable its own state, so the tint does not spread to other
            // drawables loaded from the same resource.
            drawable = drawable.mutate();
            // color is a colour int, not a colour resource.
            DrawableCompat.setTint(drawable, color);
        } catch (OutOfMemoryError e) {
            logger.e(e);
            drawable = new ColorDrawable(Color.TRANSPARENT);
        }

        return drawable;
    }

    public static Drawable getTintedDrawable(int drawableId, String color) {
        // Color.parseColor accepts strings such as "#FF0000" and throws IllegalArgumentException
        // for strings it cannot parse.
        return getTintedDrawable(drawableId, Color.parseColor(color));
    }
}
