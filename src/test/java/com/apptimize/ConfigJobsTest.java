/*
 * Runs the SDK end to end against a local ConfigServer stub. Each test starts a manager through
 * SdkFixture, serves JSON configs built by config, and polls with await until the greeting
 * variable, the chosen variant ids or the uploaded batches show the effect. Private state is
 * reached by reflection through field, so the names passed to it must match the classes' fields. A
 * fresh server is made before each test and stopped after it.
 */
package com.apptimize;

import com.apptimize.stubs.ConfigServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static com.apptimize.SdkFixture.await;
import static org.junit.Assert.*;

/** The config jobs (fetch, upload, apply, cache, refresh, sync state), each from Apptimize.setup's object graph. */
@RunWith(RobolectricTestRunner.class)
public class ConfigJobsTest {
    private ConfigServer server;

    /** Experiment 7 (variant 71) serving "greeting". */
    static String config(int version, String greeting) {
        // The top-level "0" holds the version and "3" the experiment list; experiment 7 carries
        // variant 71 and, under "9", the greeting variable with the given value. The greeting is
        // concatenated raw, so it must not contain a quote.
        return "{\"0\":" + version + ",\"1\":-1,\"3\":[{\"0\":7,\"1\":\"exp\",\"2\":\"test\",\"3\":70,\"4\":71,"
                + "\"5\":\"variant\",\"6\":1,\"7\":1,\"9\":{"
                + "\"greeting\":{\"0\":\"String\",\"1\":\"" + greeting + "\",\"2\":false}}}]}";
    }

    @Before
    public void start() throws Exception {
        server = new ConfigServer();
    }

    @After
    public void stop() {
        server.stop();
    }


    static String greeting(ApptimizeManager manager) {
        // The default is "hello", so this reads "hello" until an applied config serves another
        // value.
        return manager.getVariableValue(new ApptimizeVar<>("greeting", "String", "hello", null));
    }

    @Test
    public void fetchesConfigOverHttpAppliesItAndUploadsEvents() throws Exception {
        server.setConfig(config(1, "hi"));
        ApptimizeManager manager = SdkFixture.start(server);
        // Downloading and applying run asynchronously, so the test polls instead of asserting at
        // once.
        await(() -> "hi".equals(greeting(manager)));
        manager.trackEvent("purchase", EventData.SESSION, new HashMap<>());
        // Forces the upload instead of waiting for the scheduled interval.
        manager.getDataStore().flusher.flushNow();
        await(() -> String.join("", server.batches()).contains("purchase"));
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the runtime class itself, so a field declared in a
        // superclass is not found.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    static List<Long> chosenIds(ApptimizeManager manager) {
        List<Long> ids = new ArrayList<>();
        for (VariantEntry entry : manager.getDataStore().getActiveExperiments()) {
            ids.add(entry.getId());
        }
        return ids;
    }

    @Test
    public void appliesFlagsRolloutAndVariantGroupsThenFallsBackFromCachedToDefault() throws Exception {
        ApptimizeManager manager = SdkFixture.start(server);
        // With plan "gold", the gold rule holds and the silver rule does not.
        manager.setAttributes(Collections.singletonMap("plan", "gold"));
        AtomicInteger processed = new AtomicInteger();
        manager.addProcessedListener(processed::incrementAndGet);
        Action gold = TargetingRulesTest.rule(new StringCondition("plan"), Operator.EQUALS, "gold");
        Action silver = TargetingRulesTest.rule(new StringCondition("plan"), Operator.EQUALS, "silver");
        Action beta = TargetingRulesTest.rule(new ExperimentCondition("beta", null), Operator.IS_TRUE, null);
        Command base = Command.fromJson(new JSONObject(config(1, "hi")), null);
        // Experiment "beta" is true for gold users. The first group then matches through its beta
        // condition, while the second needs silver, which fails, so only variant 81 joins 71.
        Command command = new Command(1, -1, base.getVariants(), Collections.singletonList(beta), Arrays.asList(
                new VariantGroup(Collections.singletonList(silver), Collections.singletonList(beta), new Variant(81, "in")),
                new VariantGroup(Collections.singletonList(silver), Collections.singletonList(silver), new Variant(82, "out"))),
                Collections.singletonMap("beta", Collections.singletonList(gold)), new ArrayList<InstantUpdateOrWinner>());
        manager.getDataStore().trackEventAsync(command, "", "", false);
        await(() -> "hi".equals(greeting(manager)) && processed.get() > 0);
        // Variant 71 from the experiment comes first, then group variant 81; variant 82 must be
        // absent.
        assertEquals(Arrays.asList(71L, 81L), chosenIds(manager));

        // Applying version 2 switches the greeting to "preview"; the two flushEvents calls below
        // bring it back to "hi".
        manager.getDataStore().trackEventFor(Command.fromJson(new JSONObject(config(2, "preview")), null));
        await(() -> "preview".equals(greeting(manager)));
        manager.getDataStore().flushEvents();
        manager.getDataStore().flushEvents();
        await(() -> "hi".equals(greeting(manager)));
    }

    @Test
    public void storedConfigIsReadBackOnNextSetupAndTheIntervalsScheduleTheNextFetchAndUpload() throws Exception {
        server.setConfig(config(1, "hi"));
        ApptimizeManager first = SdkFixture.start(server);
        await(() -> "hi".equals(greeting(first)));

        first.setCustomerId("customer-1");  // kept in the PreferenceStore
        // With no config served, the second manager can show "hi" only by reading back what the
        // first one stored.
        server.setConfig(null);
        ApptimizeManager second = SdkFixture.start(server);
        assertEquals("customer-1", second.getUserId());
        await(() -> "hi".equals(greeting(second)));

        server.setConfig(config(2, "again"));
        SyncSession session = field(second.getDataStore(), "configSnapshot");
        // A 300 ms interval makes the next fetch come soon, and that fetch picks up version 2's
        // "again".
        session.update(intervals(300L));
        assertEquals(Long.valueOf(300L), session.getState().getRefreshInterval());
        await(() -> "again".equals(greeting(second)));

        // each applied config sets the session's parameters again (from its rules: none here)
        session.update(intervals(300L));
        // The count is taken before flushing, so the await below waits for a new batch rather than
        // accepting an earlier one.
        int posted = server.batches().size();
        second.getDataStore().flusher.flushNow();
        await(() -> server.batches().size() > posted);
        second.trackEvent("later", EventData.SESSION, new HashMap<>());
        await(() -> String.join("", server.batches()).contains("later"));
    }

    @Test
    public void deviceListedByTheServerStopsTheSdkThenItsNextStartReportsItAndSkipsTheServersAnswer() throws Exception {
        // the state cache's device lists are read under the (hidden, so empty) key
        server.setConfig("{\"\":[\"" + DeviceIds.getId() + "\"]," + config(1, "hi").substring(1));
        ApptimizeManager first = SdkFixture.start(server);
        // The first manager must shut itself down because its own device is listed.
        await(() -> first.getDataStore().shutdown);

        server.setConfig(config(2, "again"));
        ApptimizeManager second = SdkFixture.start(server);
        // Despite the first shutdown, the second start must find the state cache enabled.
        assertTrue(StateCache.getInstance().isEnabled());
        // the device status record (its name is under a hidden key) is the only one of this start
        await(() -> second.getDataStore().eventLog.hasPendingEvents());
        for (int i = 0; i < 2; i++) {  // the fetch queued by the start is done, then what it queued
            ExecutorHolder.SCHEDULER_EXECUTOR.submit(() -> null).get();
        }
        // "hello" is the default, so version 2's "again" was not applied.
        assertEquals("hello", greeting(second));
    }

    /** SDK parameters with these refresh and upload intervals. */
    static SdkConfig intervals(Long millis) {
        // The refresh and upload intervals get the same value; every other parameter takes its
        // default or null.
        return new SdkConfig(null, millis, millis, null, SdkConfig.DEFAULT_INCLUDED, SdkConfig.DEFAULT_EXCLUDED,
                SdkConfig.DEFAULT_FEATURE_KEYS, SdkConfig.DEFAULT_VARIANT_KEYS, SdkConfig.DEFAULT_CUSTOM_VALUES, null);
    }

    @Test
    public void syncStateKeepsMetricsOfEnrolledExperimentsAndIsMarkedUploaded() throws Exception {
        server.setConfig(config(1, "hi"));
        ApptimizeManager manager = SdkFixture.start(server);
        await(() -> "hi".equals(greeting(manager)));
        SyncManager sync = field(manager.getDataStore(), "statsRecorder");
        // Waits until experiment 7 has an entry in the sync state before the metric is recorded.
        await(() -> sync.getState().getEntryMap().containsKey(7L));
        manager.setMetric("score", 2.5);
        // Recording the metric must lift the state's version above the last uploaded one; after
        // the flush, the uploaded version must catch up to it.
        long version = sync.getState().getVersion();
        assertTrue(version > sync.getVersion());

        manager.getDataStore().flusher.flushNow();
        await(() -> sync.getVersion() >= version);
        assertTrue(String.join("", server.batches()).contains("score"));
    }

    @Test
    public void malformedAnswerIsReportedAndTheNextDownloadIsScheduled() throws Exception {
        // The answer is cut off in the middle of an object, so parsing it fails.
        server.setConfig("{\"0\":7,\"3\":[{\"0\":43");
        ApptimizeManager manager = SdkFixture.start(server);
        ConfigFetcher fetcher = field(manager.getRefresher(), "configManager");
        // Even after the failed parse, a next fetch is still scheduled.
        assertNotNull(field(fetcher, "next"));
        // the PARSE_ERROR record (its name is under a hidden key) carries the exception
        assertTrue(String.valueOf(manager.getDataStore().eventLog.getPendingEvents()).contains("JSONException"));
    }

    @Test
    public void eventTrackedBeforeTheFirstConfigReachesTheServer() throws Exception {
        ApptimizeManager manager = SdkFixture.start(server);  // no config served: the download fails
        manager.trackEvent("early", EventData.SESSION, new HashMap<>(Collections.singletonMap("at", "early")));
        AtomicInteger processed = new AtomicInteger();
        manager.addProcessedListener(processed::incrementAndGet);
        // Serving a config and then calling fetchNow avoids waiting for the retry interval.
        server.setConfig(config(1, "hi"));
        ((ConfigFetcher) field(manager.getRefresher(), "configManager")).fetchNow();
        await(() -> processed.get() > 0);
        manager.getDataStore().flusher.flushNow();
        await(() -> String.join("", server.batches()).contains("early"));
    }

    @Test
    public void servedRuleWithSdkParametersSetsTheIntervalOfTheNextDownload() throws Exception {
        // experiment 7's targeting: one rule over every session whose parameters (under SdkConfig's hidden key) are 300 ms
        server.setConfig(config(1, "hi").replace("\"9\":", "\"10\":{\"\":[{\"0\":[[0,1073741824]],\"1\":{\"\":300}}]},\"9\":"));
        ApptimizeManager manager = SdkFixture.start(server);
        SyncSession session = field(manager.getDataStore(), "configSnapshot");
        // The served rule's 300 ms parameters must reach the session's refresh interval.
        await(() -> Long.valueOf(300L).equals(session.getState().getRefreshInterval()));
        int served = server.configRequests();
        // Waiting for at least two more requests shows that downloads keep coming at the short
        // interval, not just once.
        await(() -> server.configRequests() > served + 1);
    }
}
