package com.apptimize;

/**
 * Runs a hooked call so that a failure inside the SDK never reaches the app: on any exception the
 * fallback value is returned.
 */
class SafeInvoker {
    private static final String TAG = SafeInvoker.class.getSimpleName();

    static Object invoke(String name, Object fallback, HookedCall call, boolean rethrow) {
        try {
            return call.call();
        } catch (Throwable t) {
            Logger.errorWithThrowableDefaultTag(TAG, name, t);
            if (rethrow) {
                throw new WrappedRuntimeException(t);
            }
            return fallback;
        }
    }
}
