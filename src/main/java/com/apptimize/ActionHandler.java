package com.apptimize;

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
class ActionHandler {
    static final String logTag = ActionHandler.class.getSimpleName();

    /** The event log's worker: the records it holds are dropped when the SDK parameters change or no download goes through. */
    final ActionQueue queue;
    final SdkContext env;
    private final StateProvider core;
    private final SyncSession session;
    private final ApiClient apiClient;
    private final List<String> urls;
    private final ScheduledExecutorService scheduler;
    private ScheduledFuture<?> next = null;
    private volatile boolean fetched = false;

    ActionHandler(SdkContext env, StateProvider core, SyncSession session, ApiClient apiClient, List<String> urls, ScheduledExecutorService scheduler) {
        this.env = env;
        this.core = core;
        this.session = session;
        this.apiClient = apiClient;
        this.urls = urls;
        this.scheduler = scheduler;
        this.queue = core.eventLog.worker;
        session.setListener(this);
    }

    /** Starts the downloads: the first one now, the next after the refresh interval. */
    void start() {
        fetchNow();
    }

    /** Downloads the config now, off the caller's thread. */
    void fetchNow() {
        scheduler.execute(new EnvRetryTask(this, env));
    }

    synchronized void scheduleNext() {
        if (next != null) {
            next.cancel(false);
        }
        Long interval = session.getState().getRefreshInterval();
        if (interval == null) {
            interval = SdkConfig.DEFAULT.getRefreshInterval();
        }
        next = scheduler.schedule(new EnvRetryTask(this, env), interval, TimeUnit.MILLISECONDS);
    }

    /** Downloads the config from each URL; true if one was received. */
    boolean tryFlushAll() {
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
            Command command = Command.fromJson(new JSONObject(body), env);
            fetched = true;
            core.trackEventAsync(command, urlsHash, String.valueOf(CodecUtils.adler32Of(body)), false);
        } catch (RuntimeException e) {
            Logger.warningWithThrowableDefaultTag(logTag, urlsHash, e);
            env.getErrorReporter().report(EventType2.PARSE_ERROR, e);
        }
    }
}
