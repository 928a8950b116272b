package com.apptimize;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * Hooks the calls of third-party analytics libraries found in the app (each init step one library
 * or one group of calls) and forwards them as SDK events and DEFAULT-scope attributes.
 */
class AnalyticsHooks {

    static final String TAG = AnalyticsHooks.class.getSimpleName();

    // hidden class names, method names and keys of the hooked libraries
    private static final String[] names =
	{"", "", "", "", "", "", "", "", "", "",
	"", "", "", "", "", "", "", "", "", "",
	""};

    final EventForwarder dispatcher;
    private final ObjectTracker tracker;
    private final Map<Object, Map<String, String>> instanceProperties = new WeakHashMap<Object, Map<String, String>>();
    private int hookCount = 0;

    AnalyticsHooks(ApptimizeManager manager) {
        this.dispatcher = new EventForwarder(manager);
        this.tracker = new ObjectTracker(this);
    }

    /** Global ("super") properties: set, set once, remove. */
    void hookSuperProperties() {
        Class<?> cls = findClass(names[0]);
        if (cls == null) {
            return;
        }
        hook(new EventMapHandler(this), cls, names[1], JSONObject.class);
        hook(new AttributeMergeHandler(this), cls, names[2], JSONObject.class);
        hook(new EventRemovalHandler(this), cls, names[3], String.class);
    }

    /** Properties kept per instance of the library. */
    void hookInstanceProperties() {
        Class<?> cls = findClass(names[4]);
        if (cls == null) {
            return;
        }
        hook(new NestedPropertyHandler(this, instanceProperties), cls, names[5], String.class, String.class);
    }

    /** Events with JSON properties. */
    void hookJsonEvents() {
        Class<?> cls = findClass(names[0]);
        if (cls == null) {
            return;
        }
        hook(new EventTrackHandler(this, EventData.EVENT), cls, names[6], String.class, JSONObject.class);
    }

    /** Libraries whose event methods are hooked once an instance is seen. */
    void hookInstanceClasses() {
        Class<?> cls = findClass(names[7]);
        if (cls == null) {
            return;
        }
        DebugConfig.hookAllNamed(cls, names[8], new InstanceHandler(tracker));
    }

    /** Events with string properties. */
    void hookMapEvents() {
        Class<?> cls = findClass(names[9]);
        if (cls == null) {
            return;
        }
        hook(new EventWithPropertiesHandler(this, EventData.EVENT), cls, names[10], String.class, Map.class);
    }

    /** Screen views. */
    void hookScreenViews() {
        Class<?> cls = findClass(names[9]);
        if (cls == null) {
            return;
        }
        hook(new ScreenEventHandler(this), cls, names[11], String.class);
    }

    /** Events with properties and one extra value. */
    void hookEventsWithExtra() {
        Class<?> cls = findClass(names[9]);
        if (cls == null) {
            return;
        }
        hook(new EventWithExtraHandler(this, names[12], EventData.EVENT), cls, names[10], String.class, Map.class, long.class);
    }

    /** Events with a Bundle of parameters. */
    void hookBundleEvents() {
        Class<?> cls = findClass(names[13]);
        if (cls == null) {
            return;
        }
        hook(new BundleEventHandler(this, EventData.EVENT), cls, names[14], String.class, Bundle.class);
    }

    /** Fixed events whose arguments are attributes. */
    void hookAttributedEvents() {
        Class<?> cls = findClass(names[15]);
        if (cls == null) {
            return;
        }
        hook(new AttributedEventHandler(this, new String[] {names[16], names[17]}, names[18], EventData.EVENT),
                cls, names[19], String.class, String.class, Map.class);
    }

    void logHookCount() {
        Logger.debug(TAG, names[20] + hookCount);
    }

    /** Called by the tracker for the first instance of each class. */
    void hookInstanceClass(Class<?> cls) {
        DebugConfig.hookAllNamed(cls, names[6], new EventTrackHandler(this, EventData.EVENT));
    }

    private void hook(MethodHandlerBase handler, Class<?> cls, String methodName, Class<?>... argClasses) {
        if (DebugConfig.hookMethod(handler, cls, methodName, argClasses)) {
            hookCount++;
        }
    }

    private static Class<?> findClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Passes the hooked calls to the SDK.
     */
    static class EventForwarder {
        private final ApptimizeManager manager;

        EventForwarder(ApptimizeManager manager) {
            this.manager = manager;
        }

        void sendExperimentEvent(String name, EventData source, Map<String, ?> attributes) {
            manager.trackEvent(name, source, new HashMap<String, Object>(attributes));
        }

        Map<String, String> getAttributes(EventType type) {
            return DeviceIds.toTypedMap(manager.getScopeAttributes(type), String.class);
        }

        void sendEvent(EventType type, String key, String value) {
            manager.setScopedAttribute(type, key, value);
        }

        void sendEvent(EventType type, Map<String, String> values) {
            manager.setScopedAttributes(type, new HashMap<String, Object>(values));
        }
    }
}
