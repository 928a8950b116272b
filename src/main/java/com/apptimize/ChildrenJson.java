package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;

/**
 * The class names of all the children of a view group, bound or not.
 */
final class ChildrenJson {

    private ChildrenJson() {
    }

    static Object toJson(ViewGroup group) {
        JSONArray children = new JSONArray();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            children.put(child.getClass().getName());
        }
        return children;
    }
}
