package com.cyretra.essenzaapp.util;

import android.annotation.TargetApi;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;

/**
 * Kept apart from ColorUtility so RippleDrawable (API 21) is only touched when a ripple is made.
 */
public class RippleHelper {
    /**
     * Callers must check Build.VERSION.SDK_INT >= 21; TargetApi only silences lint, it adds no
     * check.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static Drawable create(ColorStateList colors, Drawable content) {
        // Null mask: the ripple is bounded by the content, or unbounded when content is null.
        return new RippleDrawable(colors, content, null);
    }
}
