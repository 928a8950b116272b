package com.apptimize;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

class ReflectionUtil {
    // keys of a component: its kind, its class, its activity's class, its index
    private static final String kindKey = "0";
    private static final String classKey = "1";
    private static final String activityKey = "2";
    private static final String indexKey = "3";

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

    /**
     * The method declared by {@code owner} with exactly these parameter types and this return type,
     * for owners that declare several methods with the same parameter types.
     */
    static Method declaredMethodReturning(Class<?> owner, Class<?> returnType, Class<?>... parameterTypes) throws NoSuchMethodException {
        for (Method method : owner.getDeclaredMethods()) {
            if (!method.isSynthetic() && method.getReturnType() == returnType
                    && Arrays.equals(method.getParameterTypes(), parameterTypes)) {
                return method;
            }
        }
        throw new NoSuchMethodException(owner.getName());
    }

    /** @return the method of the class or of its nearest superclass that declares it, public or not */
    static Method findMethod(Class<?> owner, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        for (Class<?> type = owner; type != null; type = type.getSuperclass()) {
            try {
                return type.getDeclaredMethod(name, parameterTypes);
            } catch (NoSuchMethodException e) {
                continue;
            }
        }
        throw new NoSuchMethodException(name);
    }

    static UiComponent createComponent(String kind, Class<?> type, Class<?> activityType) {
        return createComponent(kind, type, activityType, null);
    }

    /** @return the attributes that identify a component: its kind, its class, its activity's class and its index */
    static UiComponent createComponent(String kind, Class<?> type, Class<?> activityType, Integer index) {
        Map<String, Object> values = new HashMap<String, Object>();
        values.put(kindKey, kind);
        values.put(classKey, type.getName());
        if (activityType != null) {
            values.put(activityKey, activityType.getName());
        }
        if (index != null) {
            values.put(indexKey, index);
        }
        return new UiComponent(values);
    }
}
