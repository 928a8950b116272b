/*
 * While DexHookDispatcher.stopCount is zero, each intercepted call makes this handler reflectively
 * call a static method that takes one long on the controller's target class, passing the
 * controller's current id. Any exception from lookup or invocation is logged and stops the
 * controller.
 */
package com.apptimize;

import java.lang.reflect.Method;

class ReflectiveInvokeHandler extends MethodHandlerBase{
    final DexHookDispatcher controller;
    private static final String[] names = 
	{"",
	"",
	""};

    ReflectiveInvokeHandler(DexHookDispatcher controller) {
        this.controller = controller;
    }

    @Override
    public void invoke(Method method, Object self, Object[] args) {
        if (DexHookDispatcher.stopCount == 0) {
            try {
                Logger.debugLocalOnly(DexHookDispatcher.TAG, names[2] +
                controller.currentId());
                // static method on the target class, called with the current id
                controller.target.getMethod(names[0], long.class)
                        .invoke(null, controller.currentId());
            } catch (Exception ex) {
                Logger.debugLocalOnly(DexHookDispatcher.TAG, names[1] + ex);
                controller.stop();
            }
        }
    }
}
