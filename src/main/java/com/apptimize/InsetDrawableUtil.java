/*
 * Returns the drawable wrapped inside an InsetDrawable, with the lint check for APIs newer than
 * the minimum level suppressed.
 */
package com.apptimize;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;

/**
 * InsetDrawable helper class.
 */
class InsetDrawableUtil {
    @SuppressLint("NewApi")
    public static Drawable getInnerDrawable(InsetDrawable drawable) {
        return drawable.getDrawable();
    }
}
