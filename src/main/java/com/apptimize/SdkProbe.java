/*
 * Checks through reflection whether a probe class can be loaded and whether its static no-argument
 * method returns true, and in that case records a PROBE_ENABLED event. The class name, the method
 * name and the log messages all come from the messages table, which decode fills when the class
 * loads. isAvailable rethrows any reflection failure without wrapping it. probe calls isAvailable
 * through isAvailableOrThrow, so the four checked reflection exceptions can be caught and logged
 * locally at debug level instead of propagating.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;

public class SdkProbe {
    @SuppressWarnings("MismatchedReadAndWriteOfArray")
    private final static String[] messages = {decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};
    private final static String tag = SdkProbe.class.getSimpleName();

    public static Class<?> loadProbeClass() throws ClassNotFoundException {
        // Loads the class named by the fifth table entry and throws ClassNotFoundException when it
        // cannot be found.
        return Class.forName(messages[4]);
    }

    // Reflection failures are rethrown unchecked.
    public static boolean isAvailable() {
        try {
            // Invokes the sixth entry as a static method with a null receiver, then casts the
            // result to Boolean and unboxes it, so a null or non-Boolean result throws inside the
            // try and is passed to rethrow as well.
            return (Boolean)loadProbeClass().getMethod(messages[5]).invoke(null);
        } catch (Throwable throwable) {
            // rethrow never returns normally, and the throw keyword only lets this line compile as
            // the end of the method.
            throw rethrow(throwable);
        }
    }

    public static void probe(SdkContext ctx) {
        // Only the four checked reflection exceptions are caught here, so unchecked failures, such
        // as a ClassCastException from a non-Boolean result, propagate out of probe.
        try {
            // The event is recorded only for a true result, and false does nothing.
            if (SdkProbe.isAvailableOrThrow()) {
                ctx.getEventRecorder().record(EventType.PROBE_ENABLED);
            }
        } catch (ClassNotFoundException cnfx) {
            Logger.debugWithThrowableLocalOnly(tag, messages[3], cnfx);
        } catch (NoSuchMethodException nsmx) {
            Logger.debugWithThrowableLocalOnly(tag, messages[1], nsmx);
        } catch (IllegalAccessException iax) {
            Logger.debugWithThrowableLocalOnly(tag, messages[0], iax);
        } catch (InvocationTargetException itx) {
            Logger.debugWithThrowableLocalOnly(tag, messages[2], itx);
        }
    }

    // Declares the reflection exceptions that isAvailable() rethrows unchecked, so they can be caught.
    private static boolean isAvailableOrThrow() throws ClassNotFoundException, NoSuchMethodException,
            IllegalAccessException, InvocationTargetException {
        return isAvailable();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable, checked or not, is thrown as it is.
        throw (T) thrown;
    }

    // Reverses the XOR obfuscation of the string constants.
    private static String decode(String encoded) {
        // Each character is XORed with the key entry at its index modulo five, and the result is
        // interned.
        char[] key = {64, 99, 32, 76, 33};
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            chars[i] ^= key[i % 5];
            i++;
        }
        return new String(chars).intern();
    }
}
