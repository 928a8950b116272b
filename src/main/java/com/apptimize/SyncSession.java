/*
 * Holds the current SdkConfig for a named session and reports each change. The constructor builds
 * a default config stamped with the name and sets up a ValueTracker driver that uses the client's
 * executor and a method found by reflection. update, reset, getState and setListener are
 * synchronized on the instance. update re-stamps the name, notifies the ConfigFetcher listener if
 * one is set, then tracks the new config together with elapsed(), which here is a checksum of the
 * config's JSON rather than a time.
 */
package com.apptimize;

import org.json.JSONException;

public class SyncSession implements Stopwatch {

    private static final String tag = SyncSession.class.getSimpleName();
    private String name;
    private SdkConfig state;
    private SessionManager client;
    private ValueTracker driver;
    private ConfigFetcher listener;
    private static final String[] strings = { decode(""), decode(""), decode(""), decode("") };

    // Strings are stored XOR-encoded with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 46;
                    break;
                case 1:
                    key = 118;
                    break;
                case 2:
                    key = 44;
                    break;
                case 3:
                    key = 59;
                    break;
                default:
                    key = 35;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    public SyncSession(SessionManager client, String name) {
        this.client = client;
        this.name = name;
        // Starts from SdkConfig.DEFAULT and applies this session's name before the driver exists,
        // so state is never null.
        ParametersBuilder builder = new ParametersBuilder(SdkConfig.DEFAULT);
        builder.set(this.name);
        this.state = builder.build();

        try {
            this.driver = new DriverBuilder(this)
                    .withMethod(strings[2], ReflectionUtil.declaredMethod(SyncSession.class, SdkConfig.class))
                    .withExecutor(client.getExecutor());
        } catch(NoSuchMethodException e) {
            // If the lookup throws NoSuchMethodException, the error is logged and driver keeps its
            // null default.
            Logger.errorWithThrowableDefaultTag(tag, strings[3], e);
        }
    }

    @Override
    public long elapsed() {
        // Converts the state to JSON, then to a map, and returns what CodecUtils.adler32Of
        // computes over that map. A JSONException is recorded as an ERROR event and yields 0.
        try {
            return CodecUtils.adler32Of(JsonMaps.toMap(this.state.toJson()));
        } catch(JSONException e) {
            client.getEventTracker().record(EventType.ERROR, e);
            return 0;
        }
    }

    /**
     * The Stopwatch lifecycle calls resume, start and stop do nothing here.
     */
    @Override
    public void resume() { }

    @Override
    public void start() { }

    @Override
    public void stop() { }

    public synchronized void reset() {
        // Starts from the current state, applies SdkConfig.EMPTY and the name, then goes through
        // update so the listener and tracking fire as for any other change.
        ParametersBuilder builder = new ParametersBuilder(this.state);
        builder.set(SdkConfig.EMPTY);
        builder.set(name);
        this.update(builder.build());
    }

    public synchronized void update(final SdkConfig sdkConfig) {
        ParametersBuilder builder = new ParametersBuilder(sdkConfig);
        builder.set(name);
        // State is replaced before the listener runs, so onChanged sees the new config. Because
        // the call holds this lock, the listener may re-enter synchronized methods on the same
        // thread.
        this.state = builder.build();
        if(this.listener != null) {
            this.listener.onChanged();
        }
        // Tracking receives the caller's original sdkConfig, while elapsed() is computed from the
        // renamed state just stored.
        this.driver.track(strings[1], elapsed(), sdkConfig);
    }

    public synchronized SdkConfig getState() {
        return this.state;
    }

    public synchronized void setListener(ConfigFetcher listener) {
        // Replacing an existing listener logs an error but still installs the new one; only one
        // listener is held at a time.
        if(this.listener != null) {
            Logger.error(tag, strings[0]);
        }
        this.listener = listener;
    }
}
