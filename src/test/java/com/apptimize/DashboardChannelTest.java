/*
 * Drives the message dispatcher's dashboard channel against a stub dashboard server. The channel
 * opens while an activity is in the foreground and carries outgoing packets. Some packets are held
 * until the dashboard is ready, incoming messages reach the dispatcher's listener, and the channel
 * closes when the app goes to the background. Each test gets a fresh DashboardServer in start,
 * which stop shuts down. waitFor polls a condition between runs of SdkFixture.idle.
 */
package com.apptimize;

import android.app.Activity;

import com.apptimize.stubs.DashboardServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DashboardChannelTest {
    private DashboardServer server;

    @Before
    public void start() throws Exception {
        server = new DashboardServer();
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    /**
     * Calls the condition until it returns true, running SdkFixture.idle and sleeping 20 ms
     * between checks so that posted work can move forward. The deadline is checked only after a
     * false result, so a condition that never turns true fails the test after about 10000 ms.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue(System.currentTimeMillis() < end);
            SdkFixture.idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void channelFollowsForegroundRoutesAndSends() throws Exception {
        ApptimizeManager manager = SdkFixture.start(server.url());
        final MessageDispatcher dispatcher = manager.getRefresher();
        // Enabled before any activity exists, so the closed state asserted next is the state
        // before the foreground change.
        dispatcher.setDisabled(false);
        assertFalse(dispatcher.isConnected());

        // an activity in the foreground opens the channel
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // Both sides must agree: the dispatcher's own flag and the server's record of a live
        // connection.
        waitFor(() -> dispatcher.isConnected() && server.connected());

        // outgoing: config keys and an event reach the dashboard
        dispatcher.sendConfigKeys();
        dispatcher.sendExperimentEvent("event", EventData.DEFAULT, new java.util.HashMap<String, Object>());
        // Both packets go out at once, so the server's count reaches 2 before the first packet is
        // parsed as JSON.
        waitFor(() -> server.received().size() == 2);
        assertTrue(new JSONObject(server.received().get(0)).has(""));

        // queued until the dashboard's "ready"
        dispatcher.sendStatus("status");
        // The 100 ms pause gives the status packet time to go out if it were not held, so a count
        // still at 2 shows it was queued.
        Thread.sleep(100);
        assertEquals(2, server.received().size());

        // incoming: a message without a type clears the data and reaches the listener's onComplete
        final CountDownLatch completed = new CountDownLatch(1);
        // The replacement reuses the current listener's componentTree, and its onComplete calls
        // super first, so the usual completion work still runs before the latch is released. The
        // cast relies on the current listener being a ServiceCallbacks.
        dispatcher.setListener(new ServiceCallbacks(((ServiceCallbacks) dispatcher.listener).componentTree) {
            @Override
            public void onComplete() {
                super.onComplete();
                completed.countDown();
            }
        });
        server.push("{}");
        waitFor(() -> completed.getCount() == 0);

        // the app going to the background closes the channel
        activity.pause().stop();
        // pause followed by stop takes the activity out of the foreground, which must close both
        // the dispatcher's side and the server's side.
        waitFor(() -> !dispatcher.isConnected() && !server.connected());
    }

    @Test
    public void aDashboardMessageSendsANumberedCaptureOfTheBoundTree() throws Exception {
        MessageDispatcher dispatcher = SdkFixture.start(server.url()).getRefresher();
        dispatcher.setDisabled(false);
        Robolectric.buildActivity(Activity.class).setup();
        waitFor(server::connected);
        server.push("{}");
        // the capture is handed to the channel, which queues it until the dashboard's "ready"
        BoundedQueue<JSONObject> queue = ReflectionHelpers.getField(dispatcher, "pendingQueue");
        List<JSONObject> sent = new ArrayList<>();
        waitFor(() -> {
            // drain empties the queue on every pass, so packets without key "3" are thrown away
            // and only captures are collected until one shows up.
            queue.drain().forEach(packet -> { if (packet.has("3")) sent.add(packet); });
            return !sent.isEmpty();
        });
        JSONArray tree = new JSONArray();
        // The expected tree serializes the first bound component inside
        // VisualChangesTest.inDispatch. The capture must carry number 1 and the same tree,
        // compared as JSON text.
        VisualChangesTest.inDispatch(() -> tree.put(Apptimize.activityTracker.bindings().iterator().next().toJson()));
        assertEquals(1, sent.get(0).getInt("1"));
        assertEquals(tree.toString(), sent.get(0).getJSONArray("3").toString());
    }
}
