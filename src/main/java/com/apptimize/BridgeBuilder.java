package com.apptimize;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * The {@link ValueTrackerBuilder} of {@link VariantManager}: binds the names of its replicated
 * calls to the methods that receive them.
 */
class BridgeBuilder extends ValueTrackerBuilder {

    BridgeBuilder(Stopwatch owner) {
        super(owner);
    }

    BridgeBuilder withMethod(String name, Method receiver) {
        register(name, receiver);
        return this;
    }

    /**
     * The method declared by {@code owner} with exactly these parameter types and this return type,
     * for owners that declare several methods with the same parameter types.
     */
    static Method declaredMethod(Class<?> owner, Class<?> returnType, Class<?>... parameterTypes) throws NoSuchMethodException {
        for (Method method : owner.getDeclaredMethods()) {
            if (!method.isSynthetic() && method.getReturnType() == returnType
                    && Arrays.equals(method.getParameterTypes(), parameterTypes)) {
                return method;
            }
        }
        throw new NoSuchMethodException(owner.getName());
    }
}
