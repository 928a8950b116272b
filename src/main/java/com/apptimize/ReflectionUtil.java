package com.apptimize;

import java.lang.reflect.Method;
import java.util.Arrays;

class ReflectionUtil {

    static Method declaredMethod(Class<?> owner, Class<?>... parameterTypes) throws NoSuchMethodException {
        Method found = null;
        for (Method method : owner.getDeclaredMethods()) {
            if (!method.isSynthetic() && Arrays.equals(method.getParameterTypes(), parameterTypes)) {
                if (found != null) {
                    throw new NoSuchMethodException(owner.getName());
                }
                found = method;
            }
        }
        if (found == null) {
            throw new NoSuchMethodException(owner.getName());
        }
        return found;
    }
}
