/*
 * On run, resolves a variable through the current manager. It builds an ApptimizeVar from the
 * reader's name and default value, tags it with String's simple name, and stores the result as a
 * string in the shared reference.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads the reader's string variable, or its default.
 */
class StringVariableTask extends BaseTask {
    final StringVariableReader outer;
    final AtomicReference<String> ref;

    StringVariableTask(StringVariableReader reader, AtomicReference<String> ref) {
        this.outer = reader;
        this.ref = ref;
    }

    @Override
    public void run() {
        ApptimizeManager manager = ApptimizeManager.getCurrent();
        if (manager == null) {
            return;
        }
        Object value = manager.getVariableValue(
                new ApptimizeVar<Object>(outer.varName, String.class.getSimpleName(), outer.defaultValue, null));
        // toString turns a result that is not a String into text. A null result stays null instead
        // of becoming the text "null".
        ref.set(value == null ? null : value.toString());
    }
}
