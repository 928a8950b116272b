package com.apptimize;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Where the views of an activity are.
 */
final class ActivityViews {

    private ActivityViews() {
    }

    static View rootViewOf(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** @return the offset in the window of the view's parent, so that left/top plus it is the view's place */
    static Point getOffset(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return new Point(location[0] - view.getLeft(), location[1] - view.getTop());
    }

    /** @return the visible rectangle of the view on screen (left, top, right, bottom), or null if none shows */
    static Object getBounds(View view) {
        Rect visible = new Rect();
        if (!view.getGlobalVisibleRect(visible)) {
            return JSONObject.NULL;
        }
        return new JSONArray().put(visible.left).put(visible.top).put(visible.right).put(visible.bottom);
    }
}
