package com.apptimize;

import android.content.Context;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The hook dispatcher backed by the class loaded from the embedded dex: every call goes to one of
 * that class's static methods. Each hooked method gets a binding id, which the trampoline (bbb)
 * turns back into the method.
 */
class DexHookDispatcher implements Dispatcher {

    static final String TAG = DexHookDispatcher.class.getSimpleName();
    static int stopCount = 0;

    private static final Map<Long, Method> methodsById = new ConcurrentHashMap<Long, Method>();
    private static final Map<Method, Long> idsByMethod = new ConcurrentHashMap<Method, Long>();
    private static final AtomicLong nextId = new AtomicLong(1);

    // hidden names of the dex class's static methods
    private static final String[] names =
	{"", "", "", "", "", "", "", "", "", ""};

    final Class<?> target;
    private final SdkContext sdkContext;
    private volatile boolean stopped = false;

    DexHookDispatcher(Class<?> target, SdkContext sdkContext) {
        this.target = target;
        this.sdkContext = sdkContext;
    }

    static Method lookupMethod(Long binding) {
        return methodsById.get(binding);
    }

    boolean useAlternateLibraries() {
        Object result = call(names[0], new Class<?>[] {int.class}, android.os.Build.VERSION.SDK_INT);
        return Boolean.TRUE.equals(result);
    }

    @Override
    public String getDescription() {
        return (String) call(names[1], new Class<?>[0]);
    }

    @Override
    public boolean isAvailable() {
        return !stopped;
    }

    @Override
    public boolean initialize(Context context, boolean force) {
        Object result = call(names[2], new Class<?>[] {Context.class, boolean.class}, context, force);
        if (!Boolean.TRUE.equals(result)) {
            return false;
        }
        DebugConfig.hookAllNamed(Thread.class, names[3], new ReflectiveInvokeHandler(this));
        return true;
    }

    @Override
    public boolean verify() {
        return Boolean.TRUE.equals(call(names[4], new Class<?>[0]));
    }

    @Override
    public void release() {
        call(names[5], new Class<?>[0]);
    }

    @Override
    public void hook(Method method, int priority, boolean isHighImpact) {
        Long binding = idsByMethod.get(method);
        if (binding == null) {
            binding = nextId.getAndIncrement();
            idsByMethod.put(method, binding);
            methodsById.put(binding, method);
        }
        call(names[6], new Class<?>[] {Method.class, long.class, int.class, boolean.class},
                method, binding, priority, isHighImpact);
    }

    @Override
    public void unhook(Method method) {
        call(names[7], new Class<?>[] {Method.class}, method);
        Long binding = idsByMethod.remove(method);
        if (binding != null) {
            methodsById.remove(binding);
        }
    }

    /** The id the native side knows the calling thread by. */
    long currentId() {
        return Thread.currentThread().getId();
    }

    /** Gives up on the native side after a failed call: no more callbacks, hooks released. */
    void stop() {
        stopCount++;
        stopped = true;
        release();
    }

    private Object call(String name, Class<?>[] parameterTypes, Object... args) {
        try {
            return target.getMethod(name, parameterTypes).invoke(null, args);
        } catch (Exception ex) {
            sdkContext.getReporter().reportError(names[8], names[9] + name, DeviceIds.stackTrace(ex));
            return null;
        }
    }
}
