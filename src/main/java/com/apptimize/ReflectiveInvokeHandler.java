package com.apptimize;

import java.lang.reflect.Method;

class ReflectiveInvokeHandler extends MethodHandlerBase{
    final LifecycleController controller;
    private static final String[] names = 
	{"",
	"",
	""};

    ReflectiveInvokeHandler(LifecycleController controller) {
        this.controller = controller;
    }

    @Override
    public void invoke(Method method, Object self, Object[] args) {
        if (LifecycleController.retryCount == 0) {
            try {
                Logger.debugLocalOnly(LifecycleController.TAG, names[2] +
                controller.currentId());
                // static method on the target class, called with the current id
                controller.target.getMethod(names[0], long.class)
                        .invoke(null, controller.currentId());
            } catch (Exception ex) {
                Logger.debugLocalOnly(LifecycleController.TAG, names[1] + ex);
                controller.stop();
            }
        }
    }
}
