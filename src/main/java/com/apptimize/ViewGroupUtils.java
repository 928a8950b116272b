package com.apptimize;

import android.view.ViewGroup;
import android.widget.AdapterView;

/**
 * Which view groups place their children by adapter position.
 */
final class ViewGroupUtils {

    private ViewGroupUtils() {
    }

    static boolean isSupported(ViewGroup group) {
        return group instanceof AdapterView;
    }
}
