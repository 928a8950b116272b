/*
 * Routes log calls to Android logcat and to LogRecorder. Each public method fixes a level and two
 * flags, default tag and local-only, then hands off to logPlain or logWithThrowable. Both follow
 * one order: keep or drop the call by build type, record it unless local-only, filter by
 * minimumLevel outside debug builds, then write to logcat with a prefix chosen per level from
 * messageTexts. The minimum level is shared static state set by setLevel and starts at VERBOSE.
 */
package com.apptimize;

import android.util.Log;

// Central logging: writes to logcat and, unless local-only, to the log recorder.
public class Logger {

    /**
     * Only consulted outside debug builds; debug builds send every level to logcat.
     */
    public static void setLevel(ApptimizeOptions.LogLevel level) {
        minimumLevel = level;
    }

    // Copies the message and cause chain, keeping only the top stack frame of each.
    private static Throwable copyThrowable(Throwable t) {
        if (t == null) {
            return null;
        }

        // Recursion follows the cause chain, giving one copy per link: a chain of 3 throwables
        // yields 3 plain Throwable copies, each without its original exception type.
        Throwable result = new Throwable(t.getMessage(), copyThrowable(t.getCause()));
        // The stack must be replaced either way, because the new Throwable captured this method's
        // own frames when built; an empty original therefore gets an explicit empty array.
        if (t.getStackTrace().length == 0) {
            result.setStackTrace(new StackTraceElement[]{});
        } else {
            // A trace of 30 frames becomes only its frame 0, the top of its stack.
            result.setStackTrace(new StackTraceElement[]{t.getStackTrace()[0]});
        }
        return result;
    }

    public static String stackTraceString(Throwable tr) {
        return Log.getStackTraceString(tr);
    }

    /**
     * Outside debug builds, this and every other variant without the default-tag flag return
     * before recording or writing anything.
     */
    public static void debug(String tag, String message) {
        logPlain(ApptimizeOptions.LogLevel.DEBUG, false, false, tag, message);
    }

    public static void debugWithThrowable(String tag, String message, Throwable t) {
        logWithThrowable(ApptimizeOptions.LogLevel.DEBUG, false, false, tag, message, t);
    }

    public static void error(String tag, String message) {
        logPlain(ApptimizeOptions.LogLevel.ERROR, false, false, tag, message);
    }

    public static void errorWithThrowable(String tag, String message, Throwable t) {
        logWithThrowable(ApptimizeOptions.LogLevel.ERROR, false, false, tag, message, t);
    }

    public static void info(String tag, String message) {
        logPlain(ApptimizeOptions.LogLevel.INFO, false, false, tag, message);
    }

    public static void infoWithThrowable(String tag, String message, Throwable t) {
        logWithThrowable(ApptimizeOptions.LogLevel.INFO, false, false, tag, message, t);
    }

    public static void verbose(String tag, String message) {
        logPlain(ApptimizeOptions.LogLevel.VERBOSE, false, false, tag, message);
    }

    public static void warning(String tag, String message) {
        logPlain(ApptimizeOptions.LogLevel.WARNING, false, false, tag, message);
    }

    public static void warningWithThrowable(String tag, String message, Throwable t) {
        logWithThrowable(ApptimizeOptions.LogLevel.WARNING, false, false, tag, message, t);
    }

    // These use a default tag outside debug builds, and are the only ones logged there.
    public static void debugDefaultTag(String tag, String message) {
        logPlain(ApptimizeOptions.LogLevel.DEBUG, true, false, tag, message);
    }

    public static void errorDefaultTag(String tag, String message) {
        logPlain(ApptimizeOptions.LogLevel.ERROR, true, false, tag, message);
    }

    public static void errorWithThrowableDefaultTag(String tag, String message, Throwable t) {
        logWithThrowable(ApptimizeOptions.LogLevel.ERROR, true, false, tag, message, t);
    }

    public static void infoDefaultTag(String tag, String message) {
        logPlain(ApptimizeOptions.LogLevel.INFO, true, false, tag, message);
    }

    public static void infoWithThrowableDefaultTag(String tag, String message, Throwable t) {
        logWithThrowable(ApptimizeOptions.LogLevel.INFO, true, false, tag, message, t);
    }

    public static void verboseDefaultTag(String tag, String message) {
        logPlain(ApptimizeOptions.LogLevel.VERBOSE, true, false, tag, message);
    }

    public static void warningDefaultTag(String tag, String message) {
        logPlain(ApptimizeOptions.LogLevel.WARNING, true, false, tag, message);
    }

    public static void warningWithThrowableDefaultTag(String tag, String message, Throwable t) {
        logWithThrowable(ApptimizeOptions.LogLevel.WARNING, true, false, tag, message, t);
    }

    // These local-only logs are written to logcat only and never passed to the log recorder.
    public static void debugLocalOnly(String tag, String message) {
        logPlain(ApptimizeOptions.LogLevel.DEBUG, false, true, tag, message);
    }

    public static void debugWithThrowableLocalOnly(String tag, String message, Throwable t) {
        logWithThrowable(ApptimizeOptions.LogLevel.DEBUG, false, true, tag, message, t);
    }

    public static void errorLocalOnly(String tag, String message) {
        logPlain(ApptimizeOptions.LogLevel.ERROR, false, true, tag, message);
    }

    public static void errorWithThrowableLocalOnly(String tag, String message, Throwable t) {
        logWithThrowable(ApptimizeOptions.LogLevel.ERROR, false, true, tag, message, t);
    }

    public static void infoLocalOnly(String tag, String message) {
        logPlain(ApptimizeOptions.LogLevel.INFO, false, true, tag, message);
    }

    public static void infoWithThrowableLocalOnly(String tag, String message, Throwable t) {
        logWithThrowable(ApptimizeOptions.LogLevel.INFO, false, true, tag, message, t);
    }

    public static void warningLocalOnly(String tag, String message) {
        logPlain(ApptimizeOptions.LogLevel.WARNING, false, true, tag, message);
    }

    public static void warningWithThrowableLocalOnly(String tag, String message, Throwable t) {
        logWithThrowable(ApptimizeOptions.LogLevel.WARNING, false, true, tag, message, t);
    }

    // the strings are stored masked and unmasked when the class loads
    static {
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int i = 0;
            while (i < chars.length) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 116;
                        break;
                    case 1:
                        mask = 115;
                        break;
                    case 2:
                        mask = 19;
                        break;
                    case 3:
                        mask = 101;
                        break;
                    default:
                        mask = 125;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
                i++;
            }
            decoded[n] = new String(chars).intern();
        }
        messageTexts = decoded;
        // Assigned here, after the table, so the filter has a level before setLevel is first
        // called.
        minimumLevel = ApptimizeOptions.LogLevel.VERBOSE;
    }

    /**
     * These set both flags: they use the default tag outside debug builds and write to logcat
     * only.
     */
    public static void debugDefaultTagLocalOnly(String tag, String message) {
        logPlain(ApptimizeOptions.LogLevel.DEBUG, true, true, tag, message);
    }

    public static void errorDefaultTagLocalOnly(String tag, String message) {
        logPlain(ApptimizeOptions.LogLevel.ERROR, true, true, tag, message);
    }

    public static void errorWithThrowableDefaultTagLocalOnly(String tag, String message, Throwable t) {
        logWithThrowable(ApptimizeOptions.LogLevel.ERROR, true, true, tag, message, t);
    }

    public static void infoDefaultTagLocalOnly(String tag, String message) {
        logPlain(ApptimizeOptions.LogLevel.INFO, true, true, tag, message);
    }

    public static void verboseDefaultTagLocalOnly(String tag, String message) {
        logPlain(ApptimizeOptions.LogLevel.VERBOSE, true, true, tag, message);
    }

    public static void warningDefaultTagLocalOnly(String tag, String message) {
        logPlain(ApptimizeOptions.LogLevel.WARNING, true, true, tag, message);
    }

    public static void warningWithThrowableDefaultTagLocalOnly(String tag, String message, Throwable t) {
        logWithThrowable(ApptimizeOptions.LogLevel.WARNING, true, true, tag, message, t);
    }

    private static void logPlain(
            ApptimizeOptions.LogLevel level,
            boolean suppressCallingTag,
            boolean isLocalOnly,
            String tag,
            String message) {
        // The tag is settled first: outside debug builds, a default-tag call gets the fixed tag
        // messageTexts[2], and any other call ends here.
        if (!BuildConfig.debugBuild && suppressCallingTag) {
            tag = messageTexts[2];
        } else if (!BuildConfig.debugBuild) {
            return;
        }

        // Recording comes before the level filter, so a message below minimumLevel can still reach
        // LogRecorder while being kept out of logcat.
        if (!isLocalOnly) {
            LogRecorder.recordLog(level.getTag(), tag, message, null);
        }

        if (!BuildConfig.debugBuild) {
            // A message passes when its level's ordinal is at least the minimum's: with the
            // minimum at ordinal 3, a level at ordinal 1 is dropped and one at ordinal 4 is
            // written.
            if (minimumLevel.ordinal() > level.ordinal()) {
                return;
            }
        }

        // LogLevelMap turns the level's ordinal into a case from 1 to 5, written as verbose,
        // debug, info, warning and error; any other value writes nothing. Each case adds its own
        // prefix from messageTexts.
        switch (LogLevelMap.logLevelOrdinals[level.ordinal()]) {
            case 1: {
                Log.v(tag, messageTexts[1] + message);
            }
            break;
            case 2: {
                Log.d(tag, messageTexts[3] + message);
            }
            break;
            case 3: {
                Log.i(tag, messageTexts[5] + message);
            }
            break;
            case 4: {
                Log.w(tag, messageTexts[0] + message);
            }
            break;
            case 5: {
                Log.e(tag, messageTexts[4] + message);
            }
            break;
        }
    }

    /**
     * Follows logPlain's order, but passes the throwable to both the recorder and logcat and uses
     * its own default tag and prefixes from messageTexts.
     */
    private static void logWithThrowable(
            ApptimizeOptions.LogLevel level,
            boolean suppressCallingTag,
            boolean isLocalOnly,
            String tag,
            String message,
            Throwable thrown) {
        if (!BuildConfig.debugBuild && suppressCallingTag) {
            tag = messageTexts[9];
        } else if (!BuildConfig.debugBuild) {
            return;
        }

        // While HookManager reports dispatching outside debug builds, the throwable is replaced by
        // a trimmed copy, and that copy is what gets recorded and logged.
        if (HookManager.isDispatching() && !BuildConfig.debugBuild) {
            thrown = copyThrowable(thrown);
        }

        if (!isLocalOnly) {
            LogRecorder.recordLog(level.getTag(), tag, message, thrown);
        }

        if (!BuildConfig.debugBuild) {
            if (minimumLevel.ordinal() > level.ordinal()) {
                return;
            }
        }

        // The cases match logPlain's but use the throwable prefixes, at indices 8, 11, 10, 6 and 7
        // in level order.
        switch (LogLevelMap.logLevelOrdinals[level.ordinal()]) {
            case 1: {
                Log.v(
                        tag,
                        messageTexts[8] + message,
                        thrown);
            }
            break;
            case 2: {
                Log.d(
                        tag,
                        messageTexts[11] + message,
                        thrown);
            }
            break;
            case 3: {
                Log.i(
                        tag,
                        messageTexts[10] + message,
                        thrown);
            }
            break;
            case 4: {
                Log.w(
                        tag,
                        messageTexts[6] + message,
                        thrown);
            }
            break;
            case 5: {
                Log.e(
                        tag,
                        messageTexts[7] + message,
                        thrown);
            }
            break;
        }
    }

    private static ApptimizeOptions.LogLevel minimumLevel;

    /**
     * Twelve entries: indices 2 and 9 are the default tags, and the rest are the per-level
     * prefixes of the two log methods.
     */
    private static final String[] messageTexts;

    public static int logCount;
}
