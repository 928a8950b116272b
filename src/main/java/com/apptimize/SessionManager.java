package com.apptimize;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * The SDK client's sessions and shared services: the executor that runs the client's storage work
 * (on the calling thread), the tracker of its errors, the user's segments, the link to the
 * cross-process service, and the numbered sessions of app use. A new session starts when the app
 * is used again after the foreground timeout; the session hook then runs. {@link SdkContext} is
 * the concrete client.
 */
public abstract class SessionManager {
    private final Executor executor = new Executor() {
        @Override
        public void execute(Runnable command) {
            command.run();
        }
    };
    private final Map<String, Set<String>> segments = new HashMap<String, Set<String>>();
    private final SessionInfo sessionData = new SessionInfo(segments);
    private SessionHook sessionHook = null;
    private MessengerServiceBridge bridge = null;
    private CurrentSession currentSession = new CurrentSession(1);
    private long foregroundTimeout = SdkConfig.DEFAULT.getForegroundTimeout();
    private long lastActive = System.currentTimeMillis();

    /** The tracker of the client's errors. */
    abstract SdkContext.Reporter getEventTracker();

    Executor getExecutor() {
        return executor;
    }

    synchronized void setSessionHook(SessionHook hook) {
        this.sessionHook = hook;
    }

    synchronized CurrentSession getCurrentSession() {
        return currentSession;
    }

    synchronized void setForegroundTimeout(Long timeout) {
        if (timeout != null) {
            this.foregroundTimeout = timeout;
        }
    }

    /** Marks the app as used now; starts a new session if it was idle longer than the timeout. */
    void onActivity() {
        long now = System.currentTimeMillis();
        boolean expired;
        synchronized (this) {
            expired = now - lastActive > foregroundTimeout;
            lastActive = now;
        }
        if (expired) {
            startSession();
        }
    }

    /** Starts the next session and runs the session hook. */
    void startSession() {
        SessionHook hook;
        synchronized (this) {
            currentSession = new CurrentSession(currentSession.getId() + 1);
            hook = sessionHook;
        }
        if (hook != null) {
            hook.run();
        }
    }

    /** Counts the application of a config as use of the app. */
    ExperimentListener getParameterProvider() {
        return new ExperimentListener() {
            @Override
            public void onEnter(Session session, Counter task) {
                onActivity();
            }

            @Override
            public void onExit(Session session, Counter task) {
                synchronized (SessionManager.this) {
                    lastActive = System.currentTimeMillis();
                }
            }
        };
    }

    SessionInfo getSessionData() {
        return sessionData;
    }

    Map<String, Set<String>> getSegments() {
        synchronized (segments) {
            return new HashMap<String, Set<String>>(segments);
        }
    }

    synchronized void setBridge(MessengerServiceBridge bridge) {
        this.bridge = bridge;
    }

    synchronized MessengerServiceBridge getBridge() {
        return bridge;
    }

    /** A session of app use, numbered from 1. */
    static final class CurrentSession {
        private final int id;

        CurrentSession(int id) {
            this.id = id;
        }

        int getId() {
            return id;
        }
    }
}
