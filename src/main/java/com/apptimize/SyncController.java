/*
 * Lifecycle callbacks for a Tracked component, plus hooks that attach other tracked objects and
 * register method bindings.
 */
package com.apptimize;

import java.lang.reflect.Method;

public interface SyncController extends Tracked {

    void onStart();

    void onFlush();

    void attach(Tracked tracked, Integer valid);

    void onSync();

    <S, T, V> void register(Binding<S, T, V> binding, Method method);

    void onPause();

    void onResume();

    void onClose();
}
