/*
 * Acts as the hub that links this app's processes through Android Messengers. Clients register
 * their reply Messenger and are told they are connected, whether broadcasting is paused, and what
 * state has been cached so far. Data updates from other processes are applied to the local
 * ValueTracker, and a rebroadcast task is submitted when change numbers disagree. The class also
 * grants a single-holder lock keyed by a caller id, and sends change notices to every live client.
 * Registered pids, their Messengers, the cached bundles, the per-target sender sets and the lock
 * holder are plain HashMaps, HashSets and fields with no locking.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ProcessBroadcaster extends MessengerBase {

    final static String TAG = ProcessBroadcaster.class.getSimpleName();

    // Encoded message texts and bundle keys, decoded once at class load
    private static final String[] STRINGS = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    private final ConfigSnapshot settings;
    private final Context context;
    private final ServiceTaskExecutor dispatcher;

    private Set<Integer> livePids = new HashSet<>();
    private Map<Integer, Messenger> clientMessengers = new HashMap<>();
    /**
     * Last data bundle for each value-plus-target key, which is replayed to every process that
     * registers later.
     */
    private Map<String, Bundle> pendingState = new HashMap<>();
    private Messenger messenger = null;
    private SharedHandlerThread handlerThread;

    private boolean paused = false;

    /**
     * Pids that sent an update for a target since that target's last broadcastChange, which clears
     * the set.
     */
    private Map<String, Set<Integer>> pidsByKey = new HashMap<>();
    private final int pid;

    public ProcessBroadcaster(ConfigSnapshot settings, Context context, ServiceTaskExecutor dispatcher) {
        super();
        this.settings = settings;
        this.context = context;
        this.dispatcher = dispatcher;
        // This process's own pid, used to skip updates that came from here and to leave ourselves
        // out of broadcasts.
        this.pid = android.os.Process.myPid();
    }

    /**
     * Each character is XORed with one of five keys chosen by its index modulo 5, so applying it
     * twice gives back the input; results are interned.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 81;
                    break;
                case 1:
                    key = 1;
                    break;
                case 2:
                    key = 48;
                    break;
                case 3:
                    key = 36;
                    break;
                default:
                    key = 94;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public Messenger getMessenger() {
        // Created on first call on the shared handler thread's looper, and reused after that, so
        // every client talks to the same handler.
        if (messenger == null) {
            handlerThread = SharedHandlerThread.getInstance();
            messenger = new Messenger(new IncomingMessageHandler(this, handlerThread.getLooper()));
        }
        return messenger;
    }

    /**
     * Creates an empty set on first use so callers can add to it directly; even isSoleOwner's
     * read-only check leaves an entry behind.
     */
    private Set<Integer> getPidsFor(final String target) {
        if (!pidsByKey.containsKey(target)) {
            pidsByKey.put(target, new HashSet<Integer>());
        }

        return pidsByKey.get(target);
    }

    /**
     * Makes up to three attempts, but only TransactionTooLargeException is retried, after a 30 ms
     * pause; any other RemoteException is logged once and ends the loop. After a third too-large
     * failure the message is dropped.
     */
    private void sendSafely(Messenger messenger, Message message) {
        final int flag = ConfigSnapshot.controlFlag;
        boolean retry = true;
        for (int i = 0; retry && i < 3; ++i) {
            retry = false;
            try {
                messenger.send(Message.obtain(message)); // a copy: one message object can be queued only once
            } catch (RemoteException e) {
                // A too large transaction is retried after a short pause
                if (TransactionTooLargeException.class.isAssignableFrom(e.getClass())) {
                    retry = true;
                    try {
                        Thread.sleep(30L);
                    } catch (InterruptedException ie) {
                        if (flag != 0) {
                            Logger.errorWithThrowableDefaultTag(TAG, STRINGS[5], e);
                        }
                    }
                } else {
                    Logger.errorWithThrowableDefaultTag(TAG, STRINGS[5], e);
                }
            }
            if (flag != 0) {
                break;
            }
        }
    }

    // -------------------------------------------------------------------------
    // Handler Implementation
    // -------------------------------------------------------------------------

    public void handleRegister(Message message) {
        final int flag = ConfigSnapshot.controlFlag;
        // Message codes used here: 1 change notice, 2 cached state, 3 connected, 4 lock response,
        // 5 paused.
        int pid = message.getData().getInt(STRINGS[0]);

        // Record early state for new comer
        livePids.add(pid);
        clientMessengers.put(pid, message.replyTo);

        // Tell new comer, they are connected
        Message connected = Message.obtain();
        connected.what = 3;
        sendSafely(message.replyTo, connected);

        // Send paused state if needed
        if (paused) {
            Message pauseMsg = Message.obtain();
            pauseMsg.what = 5;
            sendSafely(message.replyTo, pauseMsg);
            // While paused, the newcomer gets message 5 and no replay of cached state.
            if (flag == 0) {
                return;
            }
        }

        // Send the cached state to the new comer
        for (Map.Entry<String, Bundle> entry : pendingState.entrySet()) {
            Message msg = Message.obtain();
            msg.what = 2;
            msg.setData(entry.getValue());
            sendSafely(message.replyTo, msg);
            if (flag != 0) {
                break;
            }
        }
    }

    @Override
    public void handleDataUpdate(Message message) {
        final Bundle inbound = message.getData();
        final String target = inbound.getString(STRINGS[8]);

        final String name = inbound.getString(STRINGS[9]);
        final long changeNumber = inbound.getLong(STRINGS[12]);
        final Object[] args = (Object[]) inbound.getSerializable(STRINGS[13]);

        final ValueTracker tracker = settings.getTracker(target);
        if (tracker == null) return; // no replica of it in this process
        final int senderPid = inbound.getInt(STRINGS[11]);
        // The sender is recorded even when it is this process, so the target counts as touched
        // until the next broadcastChange.
        getPidsFor(target).add(senderPid);

        if (senderPid != pid) {
            // Replays the call on the local replica and returns the change number this process now
            // expects.
            long expected = tracker.applyRemoteCall(name, args);

            // A mismatch is only acted on when the sender is the sole pid recorded. Example: the
            // set is {1234}, the sender reports 7 and we expect 8, so our pid is added, which
            // brings the size to 2 and stops repeat rebroadcasts, and a PendingBroadcast is
            // queued.
            if (getPidsFor(target).size() == 1) {
                if (changeNumber != expected) {
                    // Change number mismatch: schedule a rebroadcast
                    getPidsFor(target).add(pid);
                    Logger.warning(TAG, String.format(STRINGS[10], name, target, Arrays.toString(args), changeNumber, expected));
                    dispatcher.submit(EventType.BROADCAST, new PendingBroadcast(this, target, name, args, changeNumber, expected));
                }
            }
        }

        // The tracker's owner is resumed whether or not the update was applied.
        tracker.getOwner().resume();
    }

    @Override
    public void cacheAndBroadcast(Message message) {
        final int flag = ConfigSnapshot.controlFlag;

        // A what-2 copy is sent so the caller's message keeps its own code; dead clients are
        // pruned first so no send goes to a pid that has exited.
        Message copy = Message.obtain(message);
        copy.what = 2;
        pruneDeadProcesses();
        for (Map.Entry<Integer, Messenger> entry : clientMessengers.entrySet()) {
            sendSafely(entry.getValue(), copy);
            if (flag != 0) {
                break;
            }
        }

        Bundle inbound = message.getData();
        String target = inbound.getString(STRINGS[6]);
        String value = inbound.getString(STRINGS[7]);
        // A later bundle with the same value and target replaces the earlier one, so newcomers
        // only get the latest.
        String stateKey = value + "" + target;
        pendingState.put(stateKey, inbound);
    }

    /**
     * Id of the lock holder taken from arg1; 0 means free.
     */
    private int lockOwner = 0;

    final void handleLockRequest(Message message) {
        // Build the response message
        Message response = Message.obtain();
        response.what = 4;
        response.arg1 = 0;

        // Caller acquired lock
        if (lockOwner == message.arg1 || lockOwner == 0) {
            lockOwner = message.arg1;
            response.arg1 = 1;
        }
        // Send the response back to the caller
        sendSafely(message.replyTo, response);
    }

    final void handleLockRelease(Message message) {
        // A release from anyone other than the holder is ignored.
        if (lockOwner == message.arg1) {
            lockOwner = 0;
        }
    }

    final void broadcastPause() {
        final int flag = ConfigSnapshot.controlFlag;
        // Only the first call sends; paused is never cleared here, so every later registrant also
        // gets message 5.
        if (!paused) {
            paused = true;
            Message pauseMsg = Message.obtain();
            pauseMsg.what = 5;

            for (Map.Entry<Integer, Messenger> entry : clientMessengers.entrySet()) {
                sendSafely(entry.getValue(), pauseMsg);
                if (flag != 0) {
                    break;
                }
            }
        }

    }

    private void pruneDeadProcesses() {
        final int flag = ConfigSnapshot.controlFlag;
        ActivityManager am = context.getSystemService(ActivityManager.class);

        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // With no process list nothing is pruned, and the broadcast goes on to every client
        // registered so far.
        if (processes == null) {
            Logger.warning(TAG, STRINGS[3]);
            return;
        }

        Set<Integer> pids = new HashSet<>();
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            pids.add(info.pid);
            if (flag != 0) {
                break;
            }
        }

        Iterator<Integer> iterator = livePids.iterator();
        while (iterator.hasNext()) {
            Integer runningPid = iterator.next();
            if (!pids.contains(runningPid)) {
                iterator.remove();
                clientMessengers.remove(runningPid);
                // A lock whose holder id matches a dead pid is freed so it cannot stay held
                // forever.
                if (lockOwner == runningPid) {
                    lockOwner = 0;
                }
            }
            if (flag != 0) {
                break;
            }
        }
    }

    /**
     * True only when the given pid is the single recorded sender for the key.
     */
    private boolean isSoleOwner(int pid, String key) {
        return getPidsFor(key).size() == 1 && getPidsFor(key).contains(pid);
    }

    @Override
    public void broadcastChange(String target, long changeNumber) {
        final int flag = ConfigSnapshot.controlFlag;
        pruneDeadProcesses();

        Bundle data = new Bundle();
        data.putString(STRINGS[1], target);
        data.putLong(STRINGS[2], changeNumber);

        Message sentMsg = Message.obtain();
        sentMsg.what = 1;
        sentMsg.setData(data);

        for (Map.Entry<Integer, Messenger> entry : clientMessengers.entrySet()) {
            //if it's us, or there's only one owner and it's them, then we should skip them.
            //Otherwise broadcast the change.
            if ((entry.getKey().equals(pid) && flag == 0) || (isSoleOwner(entry.getKey(), target) && flag == 0)) {
                continue;
            }
            sendSafely(entry.getValue(), sentMsg);
            if (flag != 0) {
                break;
            }
        }

        // Clearing the senders starts fresh tracking for the next round of updates to this target.
        getPidsFor(target).clear();
    }

}
