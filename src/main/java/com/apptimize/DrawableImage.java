package com.apptimize;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * An image of a drawable, as ImageStore keeps it.
 */
final class DrawableImage {
    private final Bitmap bitmap;

    DrawableImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** @return the drawable's bitmap, or the drawable drawn at its own size (one pixel when it has none) */
    static DrawableImage toImage(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return new DrawableImage(((BitmapDrawable) drawable).getBitmap());
        }
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return new DrawableImage(bitmap);
    }

    Bitmap getBitmap() {
        return bitmap;
    }

    Drawable toDrawable(Resources resources) {
        return new BitmapDrawable(resources, bitmap);
    }
}
