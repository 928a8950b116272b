package com.apptimize;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.util.List;

import org.json.JSONObject;

/**
 * A state list drawable value, with the state sets that the app flags itself. The state accessors of
 * StateListDrawable are hidden before API 29: their absence is thrown as WrappedRuntimeException.
 */
class StateDrawableBundle extends ViewComponent {
    private final StateListDrawable drawable;
    private final List<int[]> customStates;

    StateDrawableBundle(JSONObject properties, StateListDrawable drawable, List<int[]> customStates) {
        super(properties);
        this.drawable = drawable;
        this.customStates = customStates;
    }

    int getStateCount() {
        try {
            return drawable.getStateCount();
        } catch (NoSuchMethodError e) {
            throw new WrappedRuntimeException(e);
        }
    }

    int[] getStateSet(int index) {
        try {
            return drawable.getStateSet(index);
        } catch (NoSuchMethodError e) {
            throw new WrappedRuntimeException(e);
        }
    }

    Drawable getStateDrawable(int index) {
        try {
            return drawable.getStateDrawable(index);
        } catch (NoSuchMethodError e) {
            throw new WrappedRuntimeException(e);
        }
    }
}
