/*
 * Tests the service that links the app's processes, along with two neighbours. A second process
 * registers with the service, and the config lock passes between processes. Disabling pauses the
 * other processes, attribute changes are relayed, and checksum mismatches are reported. A bridge
 * whose service never binds gives up, and queued activity work runs on the UI thread. The other
 * process is a HandlerThread with its own Messenger in the same JVM, listed next to this process
 * through Robolectric's ActivityManager shadow. Each test starts against a fresh ConfigServer.
 */
package com.apptimize;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;

import com.apptimize.stubs.ConfigServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProcessJobsTest {
    private ConfigServer server;

    @Before
    public void start() throws Exception {
        server = new ConfigServer();
    }

    @After
    public void stop() {
        server.stop();
    }

    private static ActivityManager.RunningAppProcessInfo process(int pid) {
        // Only the pid is filled in, which is all the process list here needs.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.pid = pid;
        return info;
    }

    /** A second process of the app registers with the service; what the service sends it lands in the inbox. */
    private static Messenger otherProcess(int otherPid, HandlerThread thread, final LinkedBlockingQueue<Message> inbox) throws Exception {
        ActivityManager am = RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class);
        // Both pids are listed as running so that the service accepts the second process as alive.
        shadowOf(am).setProcesses(Arrays.asList(process(Process.myPid()), process(otherPid)));
        thread.start();
        Messenger other = new Messenger(new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A copy is queued because the looper recycles the original once handleMessage
                // returns.
                inbox.add(Message.obtain(msg));
            }
        });
        Message register = Message.obtain();
        register.what = 2;
        register.replyTo = other;
        Bundle pid = new Bundle();
        pid.putInt("", otherPid);
        register.setData(pid);
        service().send(register);
        // Registration must be answered with a message of kind 3 within 5 seconds.
        assertEquals(3, inbox.poll(5, TimeUnit.SECONDS).what);
        return other;
    }

    private static Messenger service() {
        // The service side is reached through the broadcaster of the ConfigSnapshot singleton.
        return ConfigSnapshot.getInstance().getBroadcaster(RuntimeEnvironment.getApplication()).getMessenger();
    }

    /** The next message of this kind that the service sent the other process. */
    private static Message next(LinkedBlockingQueue<Message> inbox, int what) throws Exception {
        Message message;
        do {
            // Messages of other kinds are skipped. The test fails if any single poll waits 5
            // seconds without a message.
            message = inbox.poll(5, TimeUnit.SECONDS);
            assertNotNull(message);
        } while (message.what != what);
        return message;
    }

    @Test
    public void theStartTakesTheLockAndDisablingGivesItUpAndPausesTheOtherProcesses() throws Exception {
        ShadowProcess.setPid(100);  // the lock takes 0 for "free"
        ApptimizeManager manager = SdkFixture.start(server);
        HandlerThread thread = new HandlerThread("other");
        LinkedBlockingQueue<Message> inbox = new LinkedBlockingQueue<Message>();
        // Any pid other than this process's own stands for the second process.
        int otherPid = Process.myPid() + 1;
        Messenger other = otherProcess(otherPid, thread, inbox);
        Message lock = Message.obtain();
        lock.what = 4;
        lock.arg1 = otherPid;
        lock.replyTo = other;
        // A copy of the template is sent each time so that the same lock request can be sent again
        // later.
        service().send(Message.obtain(lock));
        assertEquals(0, next(inbox, 4).arg1);  // this process took it to download the config

        Apptimize.disable();
        // Disabling sends the other process a message of kind 5 and marks the data store as shut
        // down.
        next(inbox, 5);
        assertTrue(manager.getDataStore().shutdown);
        service().send(Message.obtain(lock));
        // After the disable, the same request is answered with 1 instead of 0.
        assertEquals(1, next(inbox, 4).arg1);

        // the other process dies holding it: the next relayed call frees it
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class))
                .setProcesses(Arrays.asList(process(Process.myPid())));
        Message relay = Message.obtain();
        relay.what = 1;
        service().send(relay);
        lock.arg1 = Process.myPid();
        // The original template is sent this time, with this process's pid in place of the
        // other's.
        service().send(lock);
        assertEquals(1, next(inbox, 4).arg1);
        thread.quit();
    }

    @Test
    public void replicatedCallReachesOtherProcessAndMismatchIsReported() throws Exception {
        ApptimizeManager manager = SdkFixture.start(server);
        // The private sdkContext is read by reflection so that the event tracker's sink can be
        // swapped for one that records event names.
        SdkContext sdkContext = ReflectionHelpers.getField(manager, "sdkContext");
        final List<String> reported = new CopyOnWriteArrayList<String>();
        sdkContext.getEventTracker().setSink(new EventSink() {
            public void recordEvent(String name, EventData data, Map<String, Object> properties) {
                reported.add(name);
            }
            public void onSessionTime(long ms) {
            }
            public void onEnrolled(long id) {
            }
        });

        // a second process of the app registers with the service
        HandlerThread thread = new HandlerThread("other");
        final LinkedBlockingQueue<Message> inbox = new LinkedBlockingQueue<Message>();
        otherProcess(Process.myPid() + 1, thread, inbox);

        // an attribute set here is relayed to it
        manager.setScopedAttribute(EventType.USER_ATTRIBUTES, "color", "blue");
        Message relayed;
        do {
            relayed = inbox.poll(5, TimeUnit.SECONDS);
            assertNotNull(relayed);
        } while (relayed.what != 2 || !String.valueOf(Arrays.deepToString((Object[]) relayed.getData().getSerializable(""))).contains("blue"));
        thread.quit();

        // a change broadcast whose checksum differs from this process's copy is reported after 2 s
        Message change = Message.obtain();
        change.what = 1;
        Bundle data = new Bundle();
        data.putString("", VariantManager.class.getName());
        change.setData(data);
        // The change names VariantManager and is scheduled through the bridge. The loop below
        // waits up to 6 seconds, checking every 50 ms, for the mismatch event.
        sdkContext.getBridge().scheduleRefresh(change);
        long end = System.currentTimeMillis() + 6000;
        while (!reported.contains(SdkEventType.CHECKSUM_MISMATCH.name())) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    @Test
    public void aServiceThatNeverBindsHoldsTheSenderOnlyForAWhile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The service is declared unbindable, so binding never completes.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, ApptimizeService.class));
        MessengerServiceBridge bridge = new MessengerServiceBridge(ConfigSnapshot.getInstance(), app, null);
        Thread sender = new Thread(() -> bridge.sendMessage(Message.obtain()));
        sender.start();
        // The join is bounded so that a sender stuck waiting cannot hang the test. The sender must
        // have finished within 20 seconds.
        sender.join(20000);
        assertFalse(sender.isAlive());
    }

    @Test
    public void dispatcherRunsQueuedWorkOnUiThreadAgainstResumedActivity() throws Exception {
        SdkFixture.start(server);
        final ActionDispatcher dispatcher = Apptimize.activityTracker.dispatcher;
        final List<Object> ran = new CopyOnWriteArrayList<Object>();
        ActivityListener record = new ActivityListener() {
            public void onActivity(Activity activity) {
                ran.add(activity);
                ran.add(Looper.myLooper() == Looper.getMainLooper());
            }
        };
        // no activity yet: queued
        dispatcher.processQueued(record);
        assertTrue(ran.isEmpty());

        // the resumed activity drains the queue on the UI thread
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // idle runs the work that the resumed activity posted to the main looper.
        SdkFixture.idle();
        // The listener records the activity first and then whether it ran on the main looper.
        assertEquals(Arrays.<Object>asList(activity, true), ran);

        // work dispatched from another thread runs on the UI thread too
        Thread worker = new Thread(() -> dispatcher.processQueued(record));
        worker.start();
        worker.join();
        SdkFixture.idle();
        // The worker's call adds a second pair of entries, and its thread flag at index 3 is true.
        assertEquals(4, ran.size());
        assertEquals(true, ran.get(3));
    }
}
