package com.apptimize;

import java.lang.reflect.Method;

/**
 * Optional debugging hooks: a report sink, a scheduler that is paused while SDK work runs
 * on an activity, and a tracer of hooked method calls. All are null unless installed.
 */
final class DebugHooks {
    interface Sink {
        void report(String message);
    }

    interface Scheduler {
        void pause(Runnable runnable);

        void resume();
    }

    interface Tracer {
        void enter(Method method, int argumentCount);

        void exit();
    }

    static volatile Sink sink;
    static volatile Scheduler scheduler;
    static volatile Tracer tracer;

    private DebugHooks() {
    }

    static String nameOf(Object object) {
        return object.getClass().getName();
    }

    static String identify(Object object) {
        return nameOf(object) + "" + Integer.toHexString(System.identityHashCode(object));
    }

    static void log(String message) {
        Logger.verbose(DebugHooks.class.getSimpleName(), message);
        report(message);
    }

    static void report(String message) {
        Sink current = sink;
        if (current != null) {
            current.report(message);
        }
    }
}
