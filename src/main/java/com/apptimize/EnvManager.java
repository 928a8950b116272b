/*
 * Drives uploads of a registered StateProvider. flushNow starts one at once on the cached
 * background pool by calling the provider's uploadEvents. scheduleFlush arranges a single delayed
 * flush. upload builds the JSON body and performs the POST. Neither flush does anything before
 * register or after shutdown. pending and stopped are guarded by the instance lock, while the
 * callback is volatile because upload reads it without that lock.
 */
package com.apptimize;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uploads the pending events and the sync state to the events endpoint with an HTTP POST of
 * their JSON, now or after the upload interval.
 */
class EnvManager {
    private static final String TAG = EnvManager.class.getSimpleName();

    /** Told when an upload has gone through and the uploader is ready for more. */
    interface Callback {
        void onReady();
    }

    private final String uploadUrl;
    private final SyncSession session;
    private final SdkContext sdkContext;
    private StateProvider provider;
    /**
     * The scheduled delayed flush, or null. scheduleFlush never creates a second one while this is
     * set.
     */
    private ScheduledFuture<?> pending;
    private boolean stopped;
    volatile Callback callback;

    EnvManager(String uploadUrl, SyncSession session, SdkContext sdkContext) {
        this.uploadUrl = uploadUrl;
        this.session = session;
        this.sdkContext = sdkContext;
    }

    synchronized void register(StateProvider provider) {
        this.provider = provider;
    }

    void setCallback(Callback callback) {
        this.callback = callback;
    }

    /** Uploads now, on a background thread. */
    synchronized void flushNow() {
        if (stopped || provider == null) {
            return;
        }
        // An immediate upload supersedes the delayed one. cancel(false) lets a run that has
        // already started finish.
        if (pending != null) {
            pending.cancel(false);
            pending = null;
        }
        // Captured under the lock, so the background run uses the provider registered at this
        // moment even if register is called again.
        final StateProvider target = provider;
        ExecutorHolder.BACKGROUND_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                target.uploadEvents();
            }
        });
    }

    /** Uploads after the upload interval of the session's SDK parameters, unless an upload is already scheduled. */
    synchronized void scheduleFlush() {
        if (stopped || provider == null || pending != null) {
            return;
        }
        // Milliseconds, taken from the session's state, with the default config's interval as
        // fallback when the state has none.
        Long interval = session.getState().getUploadInterval();
        if (interval == null) {
            interval = SdkConfig.DEFAULT.getUploadInterval();
        }
        pending = ExecutorHolder.SCHEDULER_EXECUTOR.schedule(new Runnable() {
            @Override
            public void run() {
                // Cleared first so that even when flushNow returns early (stopped or no provider),
                // a later scheduleFlush can still schedule again.
                synchronized (EnvManager.this) {
                    pending = null;
                }
                flushNow();
            }
        }, interval, TimeUnit.MILLISECONDS);
    }

    /** Posts the batch; returns the answered connection, or null when the post failed. */
    HttpURLConnection upload(List active, Assignment userState, StateChange syncState,
                             Map<String, Object> customerAttributes, Map<String, Object> deviceAttributes,
                             long syncedVersion, List<JSONObject> events, FeatureSet configState) {
        // Keys are the decimal strings 0 to 8: active list, config identifier, config signature,
        // serialized sync state, customer attributes, device attributes, synced version, events
        // and enrolled experiments. Keys 1 and 2 are left out when null (putOpt), and key 8 is
        // written only when a config state is given.
        JSONObject body = new JSONObject();
        body.put(Integer.toString(0), new JSONArray(active));
        body.putOpt(Integer.toString(1), userState.getConfigIdentifier());
        body.putOpt(Integer.toString(2), userState.getConfigSignature());
        body.put(Integer.toString(3), syncState.serialize());
        body.put(Integer.toString(4), JsonMaps.toJson(customerAttributes));
        body.put(Integer.toString(5), JsonMaps.toJson(deviceAttributes));
        body.put(Integer.toString(6), syncedVersion);
        body.put(Integer.toString(7), new JSONArray(events));
        if (configState != null) {
            body.put(Integer.toString(8), new JSONArray(configState.getEnrolledExperiments()));
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uploadUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // The UTF-8 bytes are produced first so their length can be fixed, which streams the
            // body with a known length instead of buffering it.
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            }
            // Any status outside 200 to 299 counts as failure. For example, 204 succeeds and 304
            // fails.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                Logger.warning(TAG, Integer.toString(code));
                connection.disconnect();
                return null;
            }
            // The ready notice goes out only after a successful status and runs on the main
            // thread.
            if (callback != null) {
                Guard.runOnMainThread(new EnvCallbackTask(this, sdkContext));
            }
            // Left connected on success so the caller can read the answer.
            return connection;
        } catch (IOException e) {
            // Network failures are logged with the URL and turned into a null result, never
            // thrown.
            Logger.warningWithThrowable(TAG, uploadUrl, e);
            if (connection != null) {
                connection.disconnect();
            }
            return null;
        }
    }

    synchronized void shutdown() {
        // Nothing in this class clears the flag, so after shutdown both flush methods stay inert.
        stopped = true;
        if (pending != null) {
            pending.cancel(false);
            pending = null;
        }
    }
}
