package com.apptimize;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The id of this device (the install id stored by {@link Guard}) and small helpers over loosely
 * typed values.
 */
class DeviceIds {
    private static String deviceId = null;

    /** Sets the device id, once it has been read from (or stored in) the preferences. */
    static synchronized void init(String installId) {
        deviceId = installId;
    }

    /** @return the device id; a new random one if none was set up yet */
    static synchronized String getDeviceId() {
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
        }
        return deviceId;
    }

    static String getId() {
        return getDeviceId();
    }

    /** @return the install id that a stored config is tied to */
    static String current() {
        return getDeviceId();
    }

    static String stackTrace(Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    static int countNonNull(Object... values) {
        int count = 0;
        for (Object value : values) {
            if (value != null) {
                count++;
            }
        }
        return count;
    }

    /** @return the map, whose values must all be of the type (or null) */
    @SuppressWarnings("unchecked")
    static <K, V> Map<K, V> castValues(Map<K, ?> map, Class<V> type) {
        for (Object value : map.values()) {
            if (value != null && !type.isInstance(value)) {
                throw new ClassCastException(value.getClass().getName());
            }
        }
        return (Map<K, V>) map;
    }

    /** @return the entries of the map whose values are of the type */
    static <K, V> Map<K, V> toTypedMap(Map<K, ?> map, Class<V> type) {
        Map<K, V> typed = new HashMap<K, V>();
        for (Map.Entry<K, ?> entry : map.entrySet()) {
            if (type.isInstance(entry.getValue())) {
                typed.put(entry.getKey(), type.cast(entry.getValue()));
            }
        }
        return typed;
    }
}
