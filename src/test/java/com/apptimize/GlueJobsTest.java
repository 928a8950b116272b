/*
 * Drives the event log's worker steps through the object graph that setup builds. Uploaded records
 * are dropped only after an accepted upload, customer user ids are stored only while the SDK is
 * enabled, and records held while no event filter is known are released by an allowed-type set.
 * Each test starts the SDK against a fresh ConfigServer. The map and stored helpers come from
 * RecordsAndHooksTest.
 */
package com.apptimize;

import com.apptimize.stubs.ConfigServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.EnumSet;
import java.util.List;

import static com.apptimize.SdkFixture.await;
import static com.apptimize.RecordsAndHooksTest.map;
import static com.apptimize.RecordsAndHooksTest.stored;
import static org.junit.Assert.*;

/** The event log's worker steps (PostResultTask, UserIdTask, FlagResetTask, WhitelistApplyTask) in setup's graph. */
@RunWith(RobolectricTestRunner.class)
public class GlueJobsTest {
    private ConfigServer server;
    private ApptimizeManager manager;

    @Before
    public void start() throws Exception {
        server = new ConfigServer();
        manager = SdkFixture.start(server);
    }

    @After
    public void stop() {
        server.stop();
    }

    /** An answered connection with this status. */
    private HttpURLConnection answered(final int status) throws Exception {
        // A connection that never touches the network: connect and disconnect do nothing, and
        // getResponseCode returns the given status, so onUploaded can be driven with any answer.
        return new HttpURLConnection(new URL(server.url())) {
            @Override
            public int getResponseCode() {
                return status;
            }

            @Override
            public void disconnect() {
            }

            @Override
            public boolean usingProxy() {
                return false;
            }

            @Override
            public void connect() {
            }
        };
    }

    @Test
    public void postResultDropsTheUploadedRecordsOnlyWhenTheServerTookThem() throws Exception {
        EventLog log = manager.getDataStore().eventLog;
        log.recordEvent("purchase", EventData.CUSTOM_EVENT, map("Item", "book"));
        List<JSONObject> events = log.getPendingEvents();
        assertTrue(events.toString().contains("book"));

        // A 503 answer leaves the records stored, while a 200 answer removes them.
        log.onUploaded(events, answered(503));
        assertTrue(stored().toString().contains("book"));
        log.onUploaded(events, answered(200));
        assertFalse(stored().toString().contains("book"));
    }

    @Test
    public void userIdIsRecordedWhileEnabledAndOnlyForwardedWhileDisabled() throws Exception {
        EventLog log = manager.getDataStore().eventLog;
        manager.getDataStore().setCustomerUserId("cust-on");
        // The id is stored asynchronously, so the test waits until it appears.
        await(() -> stored().toString().contains("cust-on"));

        // Once the status is disabled, an id set afterwards never shows up among the stored
        // records.
        log.env.getStatus().setEnabled(false);
        manager.getDataStore().setCustomerUserId("cust-off");
        log.getPendingEvents();
        assertFalse(stored().toString().contains("cust-off"));
    }

    @Test
    public void heldRecordIsReleasedWhenTheAppliedWhitelistAllowsIt() throws Exception {
        EventLog log = manager.getDataStore().eventLog;
        // With the filter marked missing, a new record is held back instead of stored. It appears
        // only after setAllowedEventTypes includes its type, CUSTOM_EVENT.
        log.onEventFilterMissing();
        log.recordEvent("held", EventData.CUSTOM_EVENT, map("Item", "kept"));
        log.getPendingEvents();
        assertFalse(stored().toString().contains("kept"));

        log.setAllowedEventTypes(EnumSet.of(EventData.CUSTOM_EVENT));
        log.getPendingEvents();
        assertTrue(stored().toString().contains("kept"));
    }
}
