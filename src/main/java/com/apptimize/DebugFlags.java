package com.apptimize;

/**
 * A value computed once, when first asked for; and the debug switches of the view properties.
 */
abstract class DebugFlags<T> implements Supplier<T> {
    static boolean enabled;

    // the converter of properties whose values are their own JSON form
    @SuppressWarnings("rawtypes")
    static final Converter HOOK_FLAG = new Converter<Object, Object>() {
        @Override
        public Object toJson(Object value) {
            return value;
        }

        @Override
        public Object fromJson(Object json) {
            return json;
        }

        @Override
        public Class<Object> getJsonClass() {
            return Object.class;
        }

        @Override
        public Class<Object> getValueClass() {
            return Object.class;
        }
    };

    private T value;
    private boolean computed;

    synchronized T get() {
        if (!computed) {
            value = compute();
            computed = true;
        }
        return value;
    }
}
