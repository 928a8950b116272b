package com.apptimize;

/**
 * A code-block test: the app subclasses it with {@link #baseline()} and one public no-argument
 * method per variant; the SDK invokes the method of the variant the user is in.
 */
public abstract class ApptimizeTest {

    /** The code that runs when the user is in no variant, or the variant's method fails to run. */
    public abstract void baseline();
}
