package com.apptimize;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * The native layer that hooks methods and routes their calls to {@link DebugConfig#onMethodCalled}.
 */
interface Dispatcher {
    void hook(Method method, int priority, boolean isHighImpact);

    void unhook(Method method);

    boolean isAvailable();

    void release();

    boolean initialize(Context context, boolean force);

    boolean verify();

    String getDescription();
}
