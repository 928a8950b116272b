package com.apptimize;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Replicates the calls that change a synced component ({@link Stopwatch}) to the other processes
 * of the app: each call is sent by name with its arguments and the component's checksum after it.
 * A call received from another process is applied to the local component through the method
 * bound to its name, and the resulting checksum is compared by the caller.
 */
class ValueTracker {
    private static final String TAG = ValueTracker.class.getSimpleName();
    private static ServiceBridge bridge = null;

    private final Stopwatch owner;
    private final Map<String, Method> receivers;
    private final Object channel;
    private final String target;
    private final ThreadLocal<Boolean> replaying = new ThreadLocal<Boolean>();

    ValueTracker(Stopwatch owner, Map<String, Method> receivers, Object channel) {
        this.owner = owner;
        this.receivers = receivers;
        this.channel = channel;
        this.target = owner.getClass().getName();
        ConfigSnapshot.getInstance().register(target, this);
    }

    /** Connects every tracker of this process to the cross-process service. */
    static synchronized void setBridge(ServiceBridge serviceBridge) {
        bridge = serviceBridge;
    }

    private static synchronized ServiceBridge getBridge() {
        return bridge;
    }

    /** The synced component this tracker replicates. */
    Stopwatch getOwner() {
        return owner;
    }

    /** Sends a call made on this component, with its checksum after the call. */
    void send(final String name, final long checksum, final Object... args) {
        final ServiceBridge current = getBridge();
        if (current == null || Boolean.TRUE.equals(replaying.get())) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                current.sendEvent(target, name, checksum, args);
            }
        });
    }

    void call(String name, long checksum, Object[] args) {
        send(name, checksum, args);
    }

    void track(String name, long checksum, Object... args) {
        send(name, checksum, args);
    }

    /** Sends this component's checksum so that the other processes can check theirs. */
    void publish(final long checksum) {
        final ServiceBridge current = getBridge();
        if (current == null || Boolean.TRUE.equals(replaying.get())) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                current.sendMetric(target, null, checksum, new Object[0]);
            }
        });
    }

    void update(long checksum) {
        publish(checksum);
    }

    void push(long checksum) {
        publish(checksum);
    }

    /**
     * Applies a call received from another process to the local component (nothing for a
     * checksum-only message) and returns the component's checksum after it.
     */
    long applyRemoteCall(String name, Object[] args) {
        Method receiver = name == null ? null : receivers.get(name);
        if (receiver != null) {
            replaying.set(Boolean.TRUE);
            try {
                receiver.invoke(owner, args);
            } catch (Exception e) {
                Logger.errorWithThrowable(TAG, name, e);
            } finally {
                replaying.remove();
            }
        }
        return owner.elapsed();
    }

    private void post(Runnable task) {
        if (channel instanceof Executor) {
            ((Executor) channel).execute(task);
        } else if (channel instanceof SdkContext.SdkThread) {
            ((SdkContext.SdkThread) channel).post(task);
        } else {
            task.run();
        }
    }
}
