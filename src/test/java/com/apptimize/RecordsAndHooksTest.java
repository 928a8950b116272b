/*
 * Starts the SDK through SdkFixture against a fresh ConfigServer and checks what reaches the event
 * log's file on disk. One test writes seven kinds of record through the log's queue. It then gives
 * the server a config, waits for a config state and uploads, expecting the records to leave the
 * file. Other tests register DebugConfig hooks on plain classes whose methods do nothing. They
 * make the calls through hooked and expect stored events or default attributes on the manager. The
 * last test feeds rules to ParameterCoordinator and reads the resulting parameters back from the
 * data store's SyncSession.
 */
package com.apptimize;

import com.apptimize.stubs.ConfigServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.apptimize.SdkFixture.await;
import static org.junit.Assert.*;

/** Event records, hooked analytics calls and SDK parameters, each through the graph Apptimize.setup builds. */
@RunWith(RobolectricTestRunner.class)
public class RecordsAndHooksTest {
    /**
     * Built anew before each test and stopped after it, so each test counts its own config
     * requests and upload batches.
     */
    private ConfigServer server;
    private ApptimizeManager manager;

    @Before
    public void start() throws Exception {
        server = new ConfigServer();
    }

    @After
    public void stop() {
        server.stop();
    }


    /**
     * Returns a mutable HashMap, so a caller can keep adding keys, as the expected attribute map
     * in the hook test does.
     */
    static Map<String, Object> map(String key, Object value) {
        Map<String, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    /** The records on disk, read by a fresh storage over the event log's file. */
    static List<JSONObject> stored() {
        // A new JsonFileStore is built on each call, so the result is what has actually reached
        // the file. await calls this repeatedly as its condition while the queue drains.
        return new JsonFileStore(new File(RuntimeEnvironment.getApplication().getFilesDir(), SdkFixture.APP_KEY + ".3")).readRecords();
    }

    @Test
    public void eventLogWritesEachRecordKindThroughTheQueueAndUploadDropsThem() throws Exception {
        // start returns only after the first config download, so the event log already exists when
        // it is read below.
        manager = SdkFixture.start(server);
        StateProvider dataStore = manager.getDataStore();
        EventLog log = dataStore.eventLog;
        // The same single id goes to both the reset and the record call.
        Set<Long> ids = Collections.singleton(7L);
        log.recordEvent("purchase", EventData.CUSTOM_EVENT, map("Item", "book"));
        log.recordCustomEvent("signup", map("Plan", "pro"));
        // Two ranges are passed here, yet record 2's "" array is expected to hold one entry, while
        // the recordEnrollments record after it keeps both ranges under "4".
        log.resetEnrollments(30, ids, Arrays.asList(new TimeRange(1, 2, 1), new TimeRange(3, -1, -1)));
        log.recordEnrollments(ids, Arrays.asList(new TimeRange(5, 6, 1), new TimeRange(7, -1, -1)));
        log.recordEnrollment(new TimeRange(8, 9, 4));
        log.addComponents(Collections.singletonList(new UiComponent(map("screen", "Main"))));
        log.setCustomerUserId("cust-1");
        // Seven calls above make seven records, and the indices read below assume the file keeps
        // them in call order.
        await(() -> stored().size() == 7);

        List<JSONObject> records = stored();
        assertEquals("book", records.get(0).getJSONObject("").getString("Item"));
        assertEquals("pro", records.get(1).getJSONObject("").getString("Plan"));
        assertEquals(1, records.get(2).getJSONArray("").length());
        assertEquals(2, records.get(3).getJSONArray("4").length());
        // The 4 read here is the third argument of TimeRange(8, 9, 4).
        assertEquals(4, records.get(4).getJSONObject("4").getLong(""));
        assertEquals("Main", records.get(5).getJSONArray("3").getJSONObject(0).getString("screen"));
        assertEquals("cust-1", records.get(6).getString("3"));
        // The customer id record carries the fixed name under "0" and the id itself under "3".
        assertEquals("customer_user_id", records.get(6).getString("0"));

        // An upload is only tried once a config state exists. The server is given the config,
        // trackEventAsync is fed the parsed command, and the test waits for getConfigState to be
        // non-null before calling uploadEvents.
        server.setConfig(ManagerJobsTest.CONFIG);
        dataStore.trackEventAsync(Command.fromJson(new JSONObject(ManagerJobsTest.CONFIG), null), "", "", false);
        await(() -> dataStore.getConfigState() != null);
        dataStore.uploadEvents();
        // Only the server's batches are awaited; the file is checked straight after, so the
        // uploaded record must already have been dropped from disk by then.
        await(() -> String.join("", server.batches()).contains("book"));
        assertFalse(stored().toString().contains("book"));
    }

    /** Stand-in for a third-party analytics library whose calls are hooked. */
    public static class Analytics {
        /**
         * The bodies do nothing; any effect of these calls comes from the handlers hooked onto
         * them.
         */
        public void track(String name, JSONObject properties) {
        }

        public void register(JSONObject properties) {
        }

        public void registerOnce(JSONObject properties) {
        }

        public void unregister(String key) {
        }
    }

    /** Makes the trampoline's call: the receiver, the hooked method and its eight argument slots. */
    static void hooked(Object receiver, Method method, Object... args) {
        // Arrays.copyOf pads with nulls up to eight slots. For example, track's two arguments
        // become name, properties and six nulls.
        DebugConfig.invokeHooked(receiver, method, Arrays.copyOf(args, 8));
    }

    @Test
    public void hookedAnalyticsCallsBecomeEventsAndDefaultAttributes() throws Exception {
        manager = SdkFixture.start(server);
        // Hooks are reported as disabled after start, yet the test registers hooks and calls them
        // directly through invokeHooked.
        assertFalse(DebugConfig.areHooksEnabled());
        assertNotNull(DebugConfig.getSessionKey());
        // One AnalyticsHooks over the manager is shared by all four handlers, so their attribute
        // changes land in the same default scope.
        AnalyticsHooks components = new AnalyticsHooks(manager);
        Method track = Analytics.class.getMethod("track", String.class, JSONObject.class);
        Method register = Analytics.class.getMethod("register", JSONObject.class);
        Method registerOnce = Analytics.class.getMethod("registerOnce", JSONObject.class);
        Method unregister = Analytics.class.getMethod("unregister", String.class);
        DebugConfig.addHook(track, new EventTrackHandler(components, EventData.EVENT), 0, false);
        DebugConfig.addHook(register, new EventMapHandler(components), 0, false);
        DebugConfig.addHook(registerOnce, new AttributeMergeHandler(components), 0, false);
        DebugConfig.addHook(unregister, new EventRemovalHandler(components), 0, false);
        Analytics lib = new Analytics();

        // The purchase is hooked before the allowed types are set, and the wait below then expects
        // it in the file.
        hooked(lib, track, "purchase", new JSONObject().put("Item", "book"));
        manager.getDataStore().eventLog.setAllowedEventTypes(EnumSet.of(EventData.EVENT));
        await(() -> stored().toString().contains("book"));

        // Trace: register sets Plan=pro and Tier=gold. registerOnce adds Region=eu but leaves Plan
        // at pro because it is already set. unregister drops Tier, leaving {Plan=pro, Region=eu}.
        hooked(lib, register, new JSONObject().put("Plan", "pro").put("Tier", "gold"));
        hooked(lib, registerOnce, new JSONObject().put("Plan", "basic").put("Region", "eu"));
        hooked(lib, unregister, "Tier");
        Map<String, Object> expected = map("Plan", "pro");
        expected.put("Region", "eu");
        assertEquals(expected, manager.getScopeAttributes(EventType.DEFAULT));
    }

    @Test
    public void heldRecordWaitsForTheAllowedTypesAndShutdownFlushesTheQueue() throws Exception {
        manager = SdkFixture.start(server);
        EventLog log = manager.getDataStore().eventLog;
        // After this call the view record below is held, and the test expects it never to be
        // written once the allowed types, holding only SESSION, are set.
        log.onEventFilterMissing();
        log.recordEvent("held", EventData.VIEW_EVENT, map("Item", "view"));
        log.recordEvent("next", EventData.CUSTOM_EVENT, map("Item", "next"));
        log.setAllowedEventTypes(EnumSet.of(EventData.SESSION));
        // The file is read right after shutdown with no await. So shutdown must already have
        // written the queued record, and a record made afterwards must not appear.
        log.shutdown();
        log.recordEvent("late", EventData.CUSTOM_EVENT, map("Item", "late"));
        String text = stored().toString();
        assertTrue(text, text.contains("next") && !text.contains("view") && !text.contains("late"));
    }

    /** Stand-in for a library whose events carry a Bundle, a map with an extra value, or positional attributes. */
    public static class Tracker {
        /**
         * As in Analytics, these bodies are empty; only the hooked handlers act on the calls.
         */
        public void logEvent(String name, android.os.Bundle params) {
        }

        public void track(String name, Map<String, Object> values, long extra) {
        }

        public void timed(String a, String b, Map<String, Object> values) {
        }

        public void screen(String name) {
        }
    }

    @Test
    public void eachHookedEventShapeBecomesOneEventAndAFailingHandlerNeverReachesTheApp() throws Exception {
        manager = SdkFixture.start(server);
        AnalyticsHooks components = new AnalyticsHooks(manager);
        Method bundle = Tracker.class.getMethod("logEvent", String.class, android.os.Bundle.class);
        Method extra = Tracker.class.getMethod("track", String.class, Map.class, long.class);
        Method timed = Tracker.class.getMethod("timed", String.class, String.class, Map.class);
        Method screen = Tracker.class.getMethod("screen", String.class);
        DebugConfig.addHook(bundle, new BundleEventHandler(components, EventData.EVENT), 0, false);
        // The long argument is stored under the name Extra, so 55 is expected in the stored text.
        DebugConfig.addHook(extra, new EventWithExtraHandler(components, "Extra", EventData.EVENT), 0, false);
        // The positional names go to the first two String arguments, giving First=one and
        // Second=two in the stored event.
        DebugConfig.addHook(timed, new AttributedEventHandler(components, new String[] {"First", "Second"}, "timed", EventData.EVENT), 0, false);
        DebugConfig.addHook(screen, new ScreenEventHandler(components), 0, false);
        Tracker lib = new Tracker();
        android.os.Bundle params = new android.os.Bundle();
        params.putString("Item", "bundled");

        // Five well-formed calls follow, one with an empty name, while the wait below expects four
        // records.
        hooked(lib, bundle, "", params);
        hooked(lib, bundle, "shop", params);
        hooked(lib, extra, "pay", map("Item", "paid"), 55L);
        hooked(lib, timed, "one", "two", map("Item", "timed"));
        hooked(lib, screen, "Home");
        // This call goes to invokeHooked unpadded, with a String where the handler expects a
        // Bundle. It must return null rather than throw into the caller.
        assertNull(DebugConfig.invokeHooked(lib, bundle, "bad", "not a bundle"));
        // Every handler above was built with EVENT except the screen handler, which takes no type,
        // so DEFAULT is allowed as well.
        manager.getDataStore().eventLog.setAllowedEventTypes(EnumSet.of(EventData.EVENT, EventData.DEFAULT));
        await(() -> stored().size() == 4);
        String text = stored().toString();
        assertTrue(text, text.contains("bundled") && text.contains("55") && text.contains("\"First\":\"one\"")
                && text.contains("\"Second\":\"two\"") && text.contains("Home"));
    }

    /** A config whose tree carries the given rules. */
    static final class RuledConfig extends Session implements Node {
        /**
         * Returned as the node's children, so the coordinator visiting this config sees each rule.
         */
        private final List<Node> rules;

        RuledConfig(Node... rules) {
            super(1, -1, Collections.<Long>emptyList());
            this.rules = Arrays.asList(rules);
        }

        @Override
        public boolean accept(Visitor visitor) {
            // Passes itself to the visitor, and the visitor's result is what accept reports.
            return visitor.visit(this);
        }

        @Override
        public List<Node> getChildren() {
            return rules;
        }
    }

    @Test
    public void rulesSdkParametersEndInTheSyncSessionsConfig() throws Exception {
        manager = SdkFixture.start(server);
        // The SyncSession is read from the data store's private field by reflection.
        SyncSession sync = (SyncSession) field(manager.getDataStore(), "configSnapshot");
        // One rule holding 60000 under its hidden keys, and one empty rule that sets nothing.
        Rule timeouts = Rule.fromJson(new JSONObject("{\"1\":{\"\":60000}}"), null);
        Rule none = Rule.fromJson(new JSONObject(), null);
        new ParameterCoordinator(sync).onEnter(new RuledConfig(timeouts, none), null);
        // The single value of 60000 is expected both as the foreground timeout and as the upload
        // interval.
        assertEquals(Long.valueOf(60000), sync.getState().getForegroundTimeout());
        assertEquals(Long.valueOf(60000), sync.getState().getUploadInterval());
        // Included names that no rule sets stay at the default.
        assertEquals(SdkConfig.DEFAULT.getIncludedNames(), sync.getState().getIncludedNames());

        // With only the empty rule, the foreground timeout is expected back at its default, so a
        // new onEnter does not keep the 60000 from the earlier one.
        new ParameterCoordinator(sync).onEnter(new RuledConfig(none), null);
        assertEquals(SdkConfig.DEFAULT.getForegroundTimeout(), sync.getState().getForegroundTimeout());
    }

    /**
     * getDeclaredField looks only at the object's own runtime class, not its superclasses, so the
     * field must be declared exactly there.
     */
    static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
