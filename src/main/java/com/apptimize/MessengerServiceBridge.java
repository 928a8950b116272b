/*
 * Carries events, metrics, config requests, exit notices and a flush from this process to
 * ApptimizeService over Android Messenger IPC. Events and metrics are handed to hostConfig instead
 * when it reports in-process. Other outgoing messages are submitted as MessageForwardTask objects
 * to a scheduler backed by a single-thread executor. sendMessage binds on demand, waits on
 * boundLatch, and retries after a dead service or an oversized transaction. Replies arrive through
 * replyMessenger on a shared handler thread. scheduleRefresh and handleRemoteCheck compare
 * checksums from the service with local ValueTracker replicas and report disagreements.
 */
package com.apptimize;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

class MessengerServiceBridge extends ServiceBridge {

    static final String tag;
    private static final String[] strings;

    // the string table is stored XOR-encoded and decoded once when the class loads
    static {
        // Entries are read by index: event keys 0 to 4, metric keys 15 to 19, refresh keys 20 and
        // 21, remote-check keys 8 and 10 to 12, the registration key 13, a name compared at 9, and
        // log texts 5 to 7 and 14.
        String[] encoded = {
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", ""
        };
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                // The XOR key repeats every five characters, so position 6 uses the same constant
                // as position 1.
                switch (i % 5) {
                    case 0:
                        key = 80;
                        break;
                    case 1:
                        key = 22;
                        break;
                    case 2:
                        key = 67;
                        break;
                    case 3:
                        key = 80;
                        break;
                    default:
                        key = 27;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            decoded[n] = new String(chars).intern();
        }
        strings = decoded;
        tag = MessengerServiceBridge.class.getSimpleName();
    }

    /**
     * Guarded by this; it becomes true in bind() and goes back to false only in reset().
     */
    private boolean connecting = false;
    /**
     * Set by the first flush() so that later calls send nothing more.
     */
    boolean stopping = false;
    final Context context;
    ServiceListener listener = null;
    /**
     * Outgoing service messages, other than events and metrics handled locally, are submitted here
     * instead of being sent on the caller's thread.
     */
    private TaskScheduler sendExecutor = new TaskScheduler(Executors.newSingleThreadExecutor());
    /**
     * Holds at most one scheduled mismatch report per session id; only scheduleRefresh adds,
     * cancels or removes entries.
     */
    private Map<String, Future> pendingTimers = new HashMap<String, Future>();

    // id of this process, sent along with the messages to the service
    private final int pid;

    final Tracker dispatcher;
    private final ConfigSnapshot hostConfig;
    private ServiceConnection connection = new BindingConnection(this);
    /**
     * Stays null until the service connection is up, and reset() clears it again.
     */
    Messenger serviceMessenger = null;
    /**
     * Has a count of one and opens when a registration message has been sent; reset() swaps in a
     * closed latch so the next sender waits again.
     */
    private CountDownLatch boundLatch = new CountDownLatch(1);
    private SharedHandlerThread handlerThread;
    private Messenger replyMessenger;

    public MessengerServiceBridge(ConfigSnapshot config, Context context, Tracker dispatcher) {
        this.hostConfig = config;
        this.context = context;
        this.dispatcher = dispatcher;
        this.pid = android.os.Process.myPid();
        this.handlerThread = SharedHandlerThread.create();
        // Sent as replyTo with registration (code 2) and config requests (code 4), so the
        // service's answers reach MessageHandler on the shared thread's looper.
        replyMessenger = new Messenger(new MessageHandler(this, this.handlerThread.getLooper()));
    }

    @Override
    public int getPid() {
        return pid;
    }

    @Override
    public void bind() {
        // avoid binding over and over
        synchronized (this) {
            // The check and the set happen under one lock, so concurrent callers trigger a single
            // bindService until reset() clears the flag.
            if (connecting) return;
            connecting = true;
        }
        Intent intent = new Intent(context, ApptimizeService.class);
        // BIND_AUTO_CREATE starts the service if it is not already running.
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    // waits BIND_TIMEOUT_SECONDS at most for the service: once bound, a message is sent even if this
    // process's registration failed (a dead service is then bound again); never bound, the message
    // is given up as if the wait had been interrupted
    private void bindAndWait() throws InterruptedException {
        bind();
        if (!boundLatch.await(BIND_TIMEOUT_SECONDS, TimeUnit.SECONDS) && serviceMessenger == null) {
            throw new InterruptedException();
        }
    }

    final void registerClient() {
        if (serviceMessenger == null) {
            // not bound yet: the connection registers this process once it is up
            try {
                bindAndWait();
            } catch (InterruptedException e) {
                Logger.errorWithThrowable(tag, strings[14], e);
            }
            return;
        }
        Bundle arguments = new Bundle();
        arguments.putInt(strings[13], pid);
        Message m = Message.obtain();
        // Code 2 marks a registration; the service learns this process's pid from the bundle.
        m.what = 2;
        m.replyTo = replyMessenger;
        m.setData(arguments);

        boolean handled = false;
        int count = 0;
        // Only a TransactionTooLargeException leads to another attempt, 30 ms later and up to
        // MAX_RETRIES attempts in total; any other RemoteException is logged and ends the loop.
        while (!handled && count < MAX_RETRIES) {
            count++;
            handled = true;
            try {
                serviceMessenger.send(m);
                // Opening the latch releases every thread blocked in bindAndWait, so queued
                // messages go out only after registration.
                boundLatch.countDown();
            } catch (RemoteException re) {
                handled = true;
                //re will occasionally throw TransactionTooLargeException . .
                if (TransactionTooLargeException.class.isAssignableFrom(re.getClass())) {
                    handled = false;
                    try { Thread.sleep(30);}
                    catch (InterruptedException ie) { } // go on with the next attempt
                } else {
                    Logger.errorWithThrowable(tag, strings[14], re);
                }
            }
        }
    }

    // nothing to release
    final void release() {
    }

    public void reset() {
        // All three pieces of state are cleared, so the next bind() really rebinds and the next
        // bindAndWait waits for a fresh registration.
        serviceMessenger = null;
        boundLatch = new CountDownLatch(1);

        synchronized (this) {
            connecting = false;
        }
    }

    /**
     * Counts attempts, not extra tries: with 3, one message is sent at most three times.
     */
    private static final int MAX_RETRIES = 3;
    private static final long BIND_TIMEOUT_SECONDS = 10;

    final void sendMessage(Message m)
    {

        boolean handled = false;
        int count = 0;
        // A DeadObjectException, a RemoteException subclass caught first, resets the connection
        // and tries again. So three dead-service failures in a row drop the message after the
        // third reset, with no log. An oversized transaction sleeps 30 ms and tries again. Any
        // other RemoteException, or an interrupted or timed-out wait, is logged and the message is
        // given up.
        while (!handled && count < MAX_RETRIES)
        {
            count++;
            handled = true;
            try {
                // Called on every attempt: when the latch is already open it returns at once, and
                // after a reset it rebinds and waits.
                bindAndWait();
                serviceMessenger.send(m);
            }
            catch (DeadObjectException doe) {
                reset();
                handled = false;
            } catch (RemoteException re) {
                handled = true;
                //re will occasionally throw TransactionTooLargeException . .
                if (TransactionTooLargeException.class.isAssignableFrom(re.getClass())) {
                    handled = false;
                    try { Thread.sleep(30);}
                    catch (InterruptedException ie) { } // go on with the next attempt
                } else {
                    Logger.errorWithThrowable(tag, strings[5], re);
                }
            } catch (InterruptedException e) {
                Logger.errorWithThrowable(tag, strings[6], e);
            }
        }
    }

    @Override
    public void sendEvent(String type, String name, long checksum, Object[] args) {
        // The arguments travel as one Serializable array in the bundle, so they are checked before
        // being packed.
        CodecUtils.checkSerializable(args);
        Bundle arguments = new Bundle();
        arguments.putString(strings[3], type);
        arguments.putString(strings[0], name);
        arguments.putLong(strings[4], checksum);
        arguments.putInt(strings[2], pid);
        arguments.putSerializable(strings[1], args);
        Message m = Message.obtain();
        // Code 1 marks an event. The in-process path passes it to hostConfig on the caller's
        // thread and never touches the executor.
        m.what = 1;
        m.setData(arguments);
        if (hostConfig.isInProcess()) hostConfig.handleLocal(m);
        else sendExecutor.execute(new MessageForwardTask(this, m));
    }

    @Override
    public void sendMetric(String type, String name, long checksum, Object[] args) {
        CodecUtils.checkSerializable(args);
        Bundle arguments = new Bundle();
        arguments.putString(strings[17], type);
        arguments.putString(strings[19], name);
        arguments.putLong(strings[15], checksum);
        arguments.putInt(strings[16], pid);
        arguments.putSerializable(strings[18], args);
        Message message = Message.obtain();
        // Code 3 marks a metric, which in-process goes to handleLocalRefresh rather than
        // handleLocal.
        message.what = 3;
        message.setData(arguments);
        if (hostConfig.isInProcess()) {
            hostConfig.handleLocalRefresh(message);
        } else {
            sendExecutor.execute(new MessageForwardTask(this, message));
        }
    }

    @Override
    public void setListener(ServiceListener listener) {
        this.listener = listener;
    }

    @Override
    public void requestConfig() {
        Message m = Message.obtain();
        // Code 4 requests configuration; the pid goes in arg1 rather than a bundle.
        m.what = 4;
        m.arg1 = android.os.Process.myPid();
        m.replyTo = replyMessenger;

        sendExecutor.execute(new MessageForwardTask(this, m));
    }

    @Override
    public void notifyExit() {
        Message message = Message.obtain();
        // Code 5 announces that this process is exiting, again identified by arg1.
        message.what = 5;
        message.arg1 = android.os.Process.myPid();
        sendExecutor.execute(new MessageForwardTask(this, message));
    }

    @Override
    public void flush() {
        if (!stopping) {
            stopping = true;
            Message message = Message.obtain();
            // Code 6 asks the service to flush; no pid is attached.
            message.what = 6;
            sendExecutor.execute(new MessageForwardTask(this, message));
        }
    }

    /**
     * Starts the session's stopwatch and compares its elapsed() with the checksum from the
     * service. On a mismatch, a ChecksumMismatchReport is scheduled two seconds ahead, replacing
     * any earlier one. On a match, any pending report is cancelled. For example, a mismatch at 0 s
     * schedules a report for 2 s; another mismatch at 1 s moves it to 3 s; a match at 2.5 s
     * cancels it, so nothing is reported.
     */
    void scheduleRefresh(Message message) {
        Bundle data = message.getData();
        String sessionId = data.getString(strings[20]);
        long checksum = data.getLong(strings[21]);

        ValueTracker tracker = hostConfig.getTracker(sessionId);
        // Sessions without a local tracker are ignored.
        if (tracker == null) return; // no replica of it in this process
        Stopwatch stopwatch = tracker.getOwner();

        // The start, the read and the timer update happen under the stopwatch's monitor, so two
        // refreshes for the same owner cannot interleave.
        synchronized (stopwatch)
        {
            stopwatch.start();
            long remote = stopwatch.elapsed();
            if (checksum != remote)
            {
                Future timer = pendingTimers.get(sessionId);
                // cancel(false) does not interrupt a report that has already started running.
                if (timer != null) {timer.cancel(false);}
                timer = ExecutorHolder.scheduler.schedule(
                        new ChecksumMismatchReport(this, sessionId, checksum, remote),
                        2 * 1000, TimeUnit.MILLISECONDS);
                pendingTimers.put(sessionId, timer);
            }
            else
            {
                Future timer = pendingTimers.get(sessionId);
                if (timer != null) {timer.cancel(false); pendingTimers.remove(sessionId);}
            }

        }

    }

    /**
     * Replays a call made on the service side against the local tracker and compares the checksum
     * the tracker returns with the one sent from the service.
     */
    final void handleRemoteCheck(Message message) {

        Bundle data = message.getData();
        String sessionId = data.getString(strings[12]);
        String name = data.getString(strings[11]);
        long remote = data.getLong(strings[10]);
        Object[] args = (Object[]) data.getSerializable(strings[8]);

        ValueTracker tracker = hostConfig.getTracker(sessionId);
        if (tracker == null) return; // no replica of it in this process
        // The replay changes local state before the comparison, so the replica advances even when
        // a mismatch is then reported.
        long clientChecksum = tracker.applyRemoteCall(name, args);

        if (remote != clientChecksum) {
            // A call with the name at strings[9] is never reported, even when its checksums
            // differ.
            if (!name.equals(strings[9])) {
                String warning = String.format(strings[7], name, sessionId,
                        Arrays.toString(args), remote, clientChecksum);
                Logger.warning(tag, warning);
                // A mismatch is both logged as a warning and tracked as a CHECKSUM_MISMATCH event
                // with the session, call, arguments and both checksums.
                dispatcher.track(SdkEventType.CHECKSUM_MISMATCH, new CallMismatchProperties(this, sessionId, name, args, remote, clientChecksum));
            }
        }
    }

}
