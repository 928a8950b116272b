/*
 * Wraps reflection on public methods. write invokes the setter looked up by name and value type,
 * and read finds a matching getter from the setter's name on each call. Nothing is cached, so
 * every call repeats the lookup. find does not check that the methods exist, so failures surface
 * only at read or write.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A property of a view class read and written through its public getter and setter, found by the setter's name.
 * The getter is the no-argument method of the value's class whose name ends as the setter's does after its prefix.
 */
class GetterSetterProperty implements ViewPropertyAccessor<Object, Object> {
    private static final int SETTER_PREFIX_LENGTH = 3;

    private final Class<?> owner;
    private final Class<?> valueType;
    private final String name;

    private GetterSetterProperty(Class<?> owner, Class<?> valueType, String name) {
        this.owner = owner;
        this.valueType = valueType;
        this.name = name;
    }

    @SuppressWarnings("rawtypes")
    static ViewPropertyAccessor find(Class<?> owner, Class<?> valueType, String name) {
        return new GetterSetterProperty(owner, valueType, name);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Class<Object> getTargetClass() {
        return (Class<Object>) owner;
    }

    @Override
    public Method getMethod() throws NoSuchMethodException {
        // Class.getMethod finds only public methods, including inherited ones.
        return owner.getMethod(name, valueType);
    }

    private Method getter() throws NoSuchMethodException {
        // Drops the three-character prefix: setter setAlpha gives the suffix Alpha, which getAlpha
        // matches.
        String suffix = getMethod().getName().substring(SETTER_PREFIX_LENGTH);
        for (Method candidate : owner.getMethods()) {
            // The return type must be exactly valueType, so a float setter never matches a Float
            // getter. The first match in getMethods() order wins.
            if (candidate.getParameterTypes().length == 0
                    && candidate.getReturnType() == valueType
                    && candidate.getName().endsWith(suffix)) {
                return candidate;
            }
        }
        throw new NoSuchMethodException(suffix);
    }

    @Override
    public void write(Object target, Object value) {
        try {
            getMethod().invoke(target, value);
        } catch (NoSuchMethodException e) {
            // A missing method becomes SkipHookException carrying the property name. Access and
            // invocation failures are wrapped in PropertyLookupException.
            throw new SkipHookException(name);
        } catch (IllegalAccessException e) {
            throw new PropertyLookupException(e);
        } catch (InvocationTargetException e) {
            throw new PropertyLookupException(e);
        }
    }

    @Override
    public Object read(Object target) {
        try {
            return getter().invoke(target);
        } catch (NoSuchMethodException e) {
            throw new SkipHookException(name);
        } catch (IllegalAccessException e) {
            throw new PropertyLookupException(e);
        } catch (InvocationTargetException e) {
            throw new PropertyLookupException(e);
        }
    }
}
