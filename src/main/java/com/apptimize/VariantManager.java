/*
 * Keeps the attribute store, grouped by EventType, and acts as a Stopwatch whose elapsed() is the
 * Adler-32 checksum of every stored attribute. The constructor wires an ExperimentManager with two
 * listeners and builds a ValueTracker bridge that exposes recordEvent and storeEvent by name. Each
 * change to the store is then tracked through the bridge with the new checksum, so another process
 * can replay it and compare. start, resume and stop drive the ExperimentManager and the service
 * registration. Reads and writes of the store are synchronized on this instance.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

public class VariantManager implements Stopwatch {

    static final String tag;
    private static final String[] strings;

    // the string table is stored XOR-encoded and decoded once when the class loads
    static {
        // Index 0 and 4 name the tracked record and clear calls, 1 and 3 label the two registered
        // methods, and 2 is the log text used when lookup fails.
        String[] encoded = {"", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 17;
                        break;
                    case 1:
                        key = 89;
                        break;
                    case 2:
                        key = 83;
                        break;
                    case 3:
                        key = 8;
                        break;
                    default:
                        key = 126;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            decoded[n] = new String(chars).intern();
        }
        strings = decoded;
        tag = VariantManager.class.getSimpleName();
    }

    private ValueTracker bridge;
    private ExperimentManager eventHub;

    /**
     * Every attribute lives here, and its full snapshot is what elapsed() checksums.
     */
    AttributeScopes store = new AttributeScopes();
    private SessionManager settings;

    public VariantManager(JsonFileStore storage, SessionManager settings) {
        this.eventHub = new ExperimentManager(this, storage, settings);
        this.settings = settings;
        eventHub.addListener(ExperimentManager.EVENT_TYPE, new ExperimentSyncListener(this));
        eventHub.addListener(ExperimentManager.EVENT_TYPE, new ExperimentRefreshListener(this));
        try {
            // The two registered methods have the parameter lists of recordEvent, (EventType,
            // Map), and storeEvent, (EventType) returning void. If either lookup throws, the error
            // is logged and bridge stays null.
            this.bridge = new BridgeBuilder(this)
                    .withMethod(strings[1], ReflectionUtil.declaredMethod
                            (VariantManager.class, EventType.class, Map.class))
                    .withMethod(strings[3], ReflectionUtil.declaredMethodReturning
                            (VariantManager.class, void.class, EventType.class)
                    ).build(settings.getBridge());
        } catch (NoSuchMethodException e) {
            Logger.errorWithThrowable(tag, strings[2], e);
        }
        // Activation runs only after both listeners and the bridge have been set up.
        start();
    }


    @Override
    public synchronized void start() {
        this.eventHub.activate();
    }

    @Override
    public void resume() {
        // Registers this process with the service before deactivating the ExperimentManager.
        settings.getBridge().registerClient();
        this.eventHub.deactivate();
    }

    @Override
    public synchronized void stop() {
        settings.getBridge().registerClient();
        // Pushes the current checksum after registering, so the other side can compare it with its
        // own copy.
        this.bridge.push(elapsed());
    }

    @Override
    public long elapsed() {
        // The same attributes always give the same value, so a replica that replayed the same
        // calls reports an equal number.
        return CodecUtils.adler32Of(store.snapshot());
    }

    protected synchronized boolean recordEvent(EventType type, Map<String, Object> attributes) {
        // The caller's map is copied, so the stored and tracked data do not change if the caller
        // later edits its map.
        Map<String, Object> map = new HashMap<String, Object>(attributes);
        boolean changed = store.record(type, map);

        // Only a real change is tracked, and the argument order [type, map] matches the registered
        // method's parameters.
        if (changed) {
            this.bridge.track(strings[0], elapsed(), new Object[]{type, map});
        }

        return changed;
    }

    protected synchronized void storeEvent(EventType type) {
        store.clear(type);
        // Clearing is tracked even when the type held nothing, so replicas clear too.
        this.bridge.track(strings[4], elapsed(), new Object[]{type});
    }

    // methods on Attribute

    protected synchronized Map<String, Object> getUserAttributes() {
        // Every getter is synchronized, so reads never interleave with a record or clear in
        // progress.
        return store.getByType(EventType.USER_ATTRIBUTES);
    }

    protected synchronized Map<String, Object> getDeviceAttributes() {
        return store.getByType(EventType.DEVICE_ATTRIBUTES);
    }

    protected synchronized Map<String, Object> getAllAttributes() {
        return store.snapshot();
    }

    protected synchronized Map<String, Object> getAttributesFor(EntryPredicate predicate) {
        return store.getMatching(predicate);
    }

    protected synchronized Map<String, Object> getAttributesOf(EventType type) {
        return store.getByType(type);
    }

    protected synchronized Object getAttribute(EventType type, String key) {
        return store.getValue(type, key);
    }
}
