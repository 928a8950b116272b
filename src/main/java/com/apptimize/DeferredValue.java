package com.apptimize;

/**
 * Base for values obtained on demand through {@link #compute()}.
 *
 * @param <E> The class of value wrapped.
 */
public abstract class DeferredValue<E> implements Supplier<E> {

    public String getName() {
        return name;
    }

    private String name = DebugHooks.nameOf(this);

    public static int counter = 0;


}
