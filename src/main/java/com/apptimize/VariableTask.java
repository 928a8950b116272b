/*
 * Runs as a task and leaves in ref the variable to use. That is the first registered variable with
 * the same name and type string, or otherwise the reader's own variable once it has been
 * registered.
 */
package com.apptimize;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Registers the reader's variable, or finds the one registered before under the same name and type.
 */
class VariableTask extends BaseTask {
    final VariableReader outer;
    final AtomicReference<ApptimizeVar> ref;

    VariableTask(VariableReader reader, AtomicReference<ApptimizeVar> ref) {
        this.outer = reader;
        this.ref = ref;
    }

    @Override
    public void run() {
        ApptimizeVar<?> variable = outer.apptimizeVar;
        List<ApptimizeVar<?>> declared = VariableRegistry.getVariables().get(VarAccessor.label(variable));
        if (declared != null) {
            for (ApptimizeVar<?> existing : declared) {
                // A name already declared with another type, such as "greeting" as String and as
                // Integer, falls through to a second entry under that name.
                if (VarAccessor.type(existing).equals(VarAccessor.type(variable))) {
                    ref.set(existing);
                    return;
                }
            }
        }
        VariableRegistry.register(VarAccessor.label(variable), variable);
        ref.set(variable);
    }
}
