package com.apptimize;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Downloads the config over HTTP and schedules the next download: every refresh interval of the
 * session's SDK parameters, again when those parameters change, and on demand. A downloaded config
 * is handed to the {@link StateProvider}, which applies it.
 */
class ConfigFetcher implements ServiceListener {
    static final String logTag = ConfigFetcher.class.getSimpleName();

    /** The event log's worker: the records it holds wait for the allowed event types. */
    final EventLogWorker queue;
    final SdkContext env;
    private final StateProvider core;
    private final SyncSession session;
    private final ApiClient apiClient;
    private final List<String> urls;
    private final ScheduledExecutorService scheduler;
    private ScheduledFuture<?> next = null;
    private volatile boolean fetched = false;

    ConfigFetcher(SdkContext env, StateProvider core, SyncSession session, ApiClient apiClient, List<String> urls, ScheduledExecutorService scheduler) {
        this.env = env;
        this.core = core;
        this.session = session;
        this.apiClient = apiClient;
        this.urls = urls;
        this.scheduler = scheduler;
        this.queue = core.eventLog.worker;
        session.setListener(this);
    }

    /**
     * Asks for the cross-process lock: the process that holds it downloads the config (the first
     * download at once, the next after the refresh interval); the others get it as replicated calls.
     */
    void start() {
        MessengerServiceBridge bridge = env.getBridge();
        bridge.setListener(this);
        bridge.requestConfig();
    }

    @Override
    public void onActive() {
        fetchNow();
    }

    /** Another process downloads the config: no download is scheduled here. */
    @Override
    public synchronized void onInactive() {
        if (next != null) {
            next.cancel(false);
            next = null;
        }
    }

    /** Downloads the config now, off the caller's thread. */
    void fetchNow() {
        scheduler.execute(new FetchRetryTask(this, env));
    }

    synchronized void scheduleNext() {
        if (next != null) {
            next.cancel(false);
        }
        Long interval = session.getState().getRefreshInterval();
        if (interval == null) {
            interval = SdkConfig.DEFAULT.getRefreshInterval();
        }
        next = scheduler.schedule(new FetchRetryTask(this, env), interval, TimeUnit.MILLISECONDS);
    }

    /** Downloads the config from each URL; true if one was received. */
    boolean fetchFromAll() {
        fetched = false;
        new UrlRequestTask(this, urls, apiClient, String.valueOf(CodecUtils.adler32Of(urls))).run();
        return fetched;
    }

    void clearQueue() {
        queue.reset();
    }

    /** Called before each request. */
    void prepare() {
        queue.ensureInitialized();
    }

    /** The session's SDK parameters changed: the next download is scheduled again. */
    void onChanged() {
        scheduler.execute(new StartupTask(this));
    }

    void onConfigReceived(String urlsHash, String body) {
        try {
            JSONObject json = new JSONObject(body);
            Command command = Command.fromJson(json, env);
            fetched = true;
            new SafeCallback(StateCache.getInstance(), new ServerResponse(json, command, urlsHash, body)).run();
        } catch (Exception e) {
            Logger.warningWithThrowableDefaultTag(logTag, urlsHash, e);
            env.getErrorReporter().report(SdkEventType.PARSE_ERROR, e);
        }
    }

    /** The server's answer: its device lists go to the state cache and its config to the data store. */
    final class ServerResponse implements ActivityCallback {
        private final JSONObject json;
        private final Command command;
        private final String urlsHash;
        private final String body;

        ServerResponse(JSONObject json, Command command, String urlsHash, String body) {
            this.json = json;
            this.command = command;
            this.urlsHash = urlsHash;
            this.body = body;
        }

        @Override
        public void run() {
            StateCache.getInstance().applyRemoteSettings(json);
            core.trackEventAsync(command, urlsHash, String.valueOf(CodecUtils.adler32Of(body)), false);
        }

        @Override
        public void run(Activity activity) {
            run();
        }
    }
}
