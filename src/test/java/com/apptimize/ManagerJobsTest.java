/*
 * Exercises the manager's jobs: variables, feature flags, code-block tests, uploads of events and
 * metrics, scoped attributes, queries and ids, listener threading, and startup properties. Each
 * test starts the SDK against a fresh ConfigServer, and most of them apply CONFIG first.
 * startConfigured, which ManagerRulesTest also uses, returns only after a config has been
 * processed and its state is available.
 */
package com.apptimize;

import android.app.Activity;
import android.os.Looper;

import com.apptimize.stubs.ConfigServer;
import com.apptimize.stubs.DashboardServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import static com.apptimize.SdkFixture.await;
import static org.junit.Assert.*;

/** The app-facing jobs of ApptimizeManager, each through the object graph Apptimize.setup builds. */
@RunWith(RobolectricTestRunner.class)
public class ManagerJobsTest {
    private ConfigServer server;
    private ApptimizeManager manager;

    /** One experiment (id 7, variant 71) serving a string, an integer and a code block; one instant update (90). */
    static final String CONFIG = "{\"0\":1,\"1\":-1,\"3\":[{\"0\":7,\"1\":\"exp\",\"2\":\"test\",\"3\":70,\"4\":71,"
            + "\"5\":\"variant\",\"6\":1,\"7\":1,\"9\":{"
            + "\"greeting\":{\"0\":\"String\",\"1\":\"hi\",\"2\":false,\"5\":\"exp\"},"
            + "\"count\":{\"0\":\"Integer\",\"1\":5,\"2\":false},"
            + "\"block\":{\"0\":\"\",\"2\":false,\"3\":\"variantA\"}}}],"
            + "\"7\":[{\"0\":\"banner\",\"1\":90,\"3\":91,\"4\":\"big\",\"5\":[{\"0\":\"String\",\"1\":\"big\",\"2\":false}]}]}";

    /** The app's code-block test: records which of its methods ran. */
    public static class Block extends ApptimizeTest {
        /**
         * Records, in call order, the names of the methods the manager invoked.
         */
        final List<String> ran = new ArrayList<>();

        @Override
        public void baseline() {
            ran.add("baseline");
        }

        public void variantA() {
            ran.add("variantA");
        }

        public void variantB() {
            // Throws so the test can check that runTestByName hands the exception back instead of
            // letting it propagate.
            throw new IllegalStateException("B");
        }
    }

    @Before
    public void start() throws Exception {
        server = new ConfigServer();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Starts the SDK with the server serving the config and waits until the SDK has fetched and applied it. */
    static ApptimizeManager startConfigured(ConfigServer server, String config) throws Exception {
        server.setConfig(config);
        ApptimizeManager manager = SdkFixture.start(server);
        java.util.concurrent.atomic.AtomicBoolean processed = new java.util.concurrent.atomic.AtomicBoolean();
        manager.addProcessedListener(() -> processed.set(true));
        // the fetch at start may be done before the listener is in: apply the same config once more
        manager.getDataStore().trackEventAsync(Command.fromJson(new JSONObject(config), null), "", "", false);
        // Both are needed: the processed callback and a non-null config state.
        await(() -> processed.get() && manager.getDataStore().getConfigState() != null);
        return manager;
    }


    @Test
    public void variablesServeDefaultThenConfigValueAndRecordEnrollment() throws Exception {
        manager = SdkFixture.start(server);
        // Before any config is applied, the default passed in is served.
        assertEquals("hello", manager.getVariableValue(new ApptimizeVar<>("greeting", "String", "hello", "exp")));

        manager.getDataStore().trackEventAsync(Command.fromJson(new JSONObject(CONFIG), null), "", "", false);
        await(() -> manager.getDataStore().getConfigState() != null);
        assertEquals("hi", manager.getVariableValue(new ApptimizeVar<>("greeting", "String", "hello", "exp")));
        // A variable with no experiment given still takes the config value, 5.
        assertEquals(Integer.valueOf(5), manager.getVariableValue(new ApptimizeVar<>("count", "Integer", 1, null)));
        assertTrue(manager.getTests().get("test").userHasParticipated());

        int before = manager.getDataStore().eventLog.getPendingEvents().size();
        // Asking for "greeting" as an Integer, while the config types it String, serves the
        // default 3 and adds exactly one pending event.
        assertEquals(Integer.valueOf(3), manager.getVariableValue(new ApptimizeVar<>("greeting", "Integer", 3, null)));
        assertEquals(before + 1, manager.getDataStore().eventLog.getPendingEvents().size());
    }

    @Test
    public void featureFlagsReadThroughTheFacade() throws Exception {
        // "off" holds a condition it cannot meet (no operator)
        startConfigured(server, CONFIG.substring(0, CONFIG.length() - 1) + ",\"6\":{\"on\":[],\"off\":[{}]}}");
        // A flag with an empty condition list is on, and a name the config doesn't hold is off.
        // CONFIG loses its last brace, gains an extra member and has the brace put back.
        assertTrue(Apptimize.isFeatureFlagOn("on"));
        assertFalse(Apptimize.isFeatureFlagOn("off"));
        assertFalse(Apptimize.isFeatureFlagOn("missing"));
    }

    @Test
    public void codeBlockTestsRunTheVariantOrBaseline() throws Exception {
        manager = startConfigured(server, CONFIG);
        Block block = new Block();
        // run by method name, the test enrolls under its label
        RuntimeException thrown = manager.runTestByName(block, "variantB", "block");
        // variantB throws before it records anything, and its exception comes back as the return
        // value.
        assertEquals("B", thrown.getMessage());
        assertTrue(manager.getTests().get("test").userHasParticipated());
        // By label, the config picks variantA. runTest returns null, and "variantA" is the only
        // entry in ran.
        assertNull(manager.runTest("block", block));
        assertEquals(Collections.singletonList("variantA"), block.ran);
    }

    @Test
    public void eventsAndMetricsReachTheLogSyncStateAndServer() throws Exception {
        manager = startConfigured(server, CONFIG);
        // The variable read happens before the events, so it is part of the same upload.
        manager.getVariableValue(new ApptimizeVar<>("count", "Integer", 1, null));
        Map<String, Object> metadata = new HashMap<>();
        metadata.put("item", "book");
        manager.trackEvent("purchase", EventData.SESSION, metadata);
        manager.setMetric("score", 2.5);
        manager.addMetric("total", 1.5);
        manager.setUserId("user-1");

        // flushNow forces an upload instead of waiting for the sync interval. The batches are
        // joined into one string and polled until the metric appears.
        manager.getDataStore().flusher.flushNow();
        await(() -> String.join("", server.batches()).contains("score"));
        String sent = String.join("", server.batches());
        assertTrue(sent, sent.contains("\"score\":2.5") && sent.contains("\"total\":1.5") && sent.contains("\"user-1\":1")
                && sent.contains(EventData.SESSION.getV3Prefix() + "purchase"));
    }

    @Test
    public void attributesStoreMergeClearAndReadBackPerScopeAndSendTheKeys() throws Exception {
        // A dashboard is needed only to see the attribute keys sent. It is shut down in finally so
        // that a failed assertion doesn't leave it running, and the rest of the test runs without
        // it.
        DashboardServer dashboard = new DashboardServer();
        try {
            manager = SdkFixture.start(dashboard.url());
            manager.getRefresher().setDisabled(false);
            Robolectric.buildActivity(Activity.class).setup();
            await(() -> dashboard.connected());
            Map<String, Object> user = new HashMap<>();
            user.put("age", 30);
            manager.setAttributes(user);
            await(() -> dashboard.received().size() == 1);
            assertTrue(new JSONObject(dashboard.received().get(0)).getJSONArray("").toString().contains("\"age\""));
        } finally {
            dashboard.shutdown();
        }
        manager.setScopedAttribute(EventType.USER_ATTRIBUTES, "city", "Oslo");
        Map<String, Object> more = new HashMap<>();
        more.put("plan", "pro");
        manager.setScopedAttributes(EventType.DEFAULT, more);

        assertEquals(30, manager.getAttribute(EventType.USER_ATTRIBUTES, "age"));
        // The user scope holds "age", set through setAttributes, and "city", so its size is 2.
        // "plan" sits in the default scope.
        assertEquals(2, manager.getScopeAttributes(EventType.USER_ATTRIBUTES).size());
        assertEquals("pro", manager.getDefaultAttribute("plan"));

        // Clearing the user scope leaves the default scope's "plan" in place.
        manager.clearScope(EventType.USER_ATTRIBUTES);
        assertTrue(manager.getScopeAttributes(EventType.USER_ATTRIBUTES).isEmpty());
        assertEquals("pro", manager.getDefaultAttribute("plan"));
    }

    @Test
    public void queriesAndIds() throws Exception {
        manager = startConfigured(server, CONFIG);
        assertEquals("variant", manager.getTests().get("test").getEnrolledVariantName());
        assertEquals(Long.valueOf(90), manager.getInstantUpdateInfo().get("banner").getInstantUpdateId());
        assertEquals("big", manager.getVariableValue(new ApptimizeVar<>("banner", "String", "small", null)));
        // The events-by-time map is keyed by experiment id 7.
        assertEquals("test", manager.getEventsByTime().get(7L).get(""));
        assertNotNull(manager.getInstallId());

        Map<String, Object> user = new HashMap<>();
        user.put("age", 30);
        manager.setAttributes(user);
        // Setting a customer id empties the user attributes set just before it.
        manager.setCustomerId("customer-1");
        assertEquals("customer-1", manager.getUserId());
        assertTrue(manager.getScopeAttributes(EventType.USER_ATTRIBUTES).isEmpty());
    }

    @Test
    public void listenersAreCalledOnTheMainThread() throws Exception {
        manager = SdkFixture.start(server);
        List<String> calls = Collections.synchronizedList(new ArrayList<>());
        // Each listener tags its call with onMain, so a call made off the main thread never equals
        // the expected strings and the awaits time out.
        manager.addExperimentRunListener((experiment, variant, first) -> calls.add(onMain("run " + experiment + " " + variant)));
        manager.addTestRunListener((info, first) -> calls.add(onMain("test " + info.getTestName())));
        manager.addEnrollmentListener(new Apptimize.OnTestEnrollmentChangedListener() {
            @Override
            public void onEnrolledInTest(ApptimizeTestInfo info) {
                calls.add(onMain("enrolled " + info.getTestName()));
            }

            @Override
            public void onUnenrolledInTest(ApptimizeTestInfo info, Apptimize.UnenrollmentReason reason) {
                calls.add(onMain("unenrolled " + info.getTestName() + " " + reason));
            }
        });
        manager.addProcessedListener(() -> calls.add(onMain("processed")));

        manager.getDataStore().trackEventAsync(Command.fromJson(new JSONObject(CONFIG), null), "", "", false);
        await(() -> calls.contains("processed") && calls.contains("enrolled test"));
        manager.getVariableValue(new ApptimizeVar<>("count", "Integer", 1, null));
        await(() -> calls.contains("run exp variant") && calls.contains("test test"));
        // Changing the customer id unenrolls the test with reason CUSTOMER_USER_ID_CHANGED.
        manager.setCustomerId("customer-2");
        await(() -> calls.contains("unenrolled test CUSTOMER_USER_ID_CHANGED"));
    }

    private static String onMain(String call) {
        // Returns the call unchanged on the main looper and prefixes it otherwise.
        return Looper.myLooper() == Looper.getMainLooper() ? call : "off main: " + call;
    }

    @Test
    public void startupPropertiesAreValidatedTrimmedAndRead() {
        Properties properties = new Properties();
        properties.setProperty("", " 5000 ");
        // Every getter below reads the single entry set here. The string getters give the trimmed
        // text, the interval getters parse it to 5000, and the flag getters give false.
        ApptimizeManager.validateProperties(properties);
        assertEquals("5000", ApptimizeManager.getUrlOverride(properties));
        assertEquals("5000", ApptimizeManager.getRegion(properties));
        assertEquals("5000", ApptimizeManager.getEnvironmentName(properties));
        assertEquals("5000", ApptimizeManager.getClientVariant(properties));
        assertEquals(Long.valueOf(5000), ApptimizeManager.getRefreshInterval(properties));
        assertEquals(Long.valueOf(5000), ApptimizeManager.getSyncInterval(properties));
        assertEquals(Boolean.FALSE, ApptimizeManager.getOptionalFlag(properties));
        assertFalse(ApptimizeManager.isTestingEnabled(properties));
        assertFalse(ApptimizeManager.isLoggingEnabled(properties));
    }
}
