/*
 * Covers the manager's fallback branches and error paths. A variable can be served its default for
 * another experiment or for a default marker, code blocks fall back to baseline, unknown or
 * non-string properties are rejected, and intervals are raised to a floor or refused when they
 * don't parse. The config tests reuse ManagerJobsTest.startConfigured with this class's own
 * CONFIG.
 */
package com.apptimize;

import com.apptimize.stubs.ConfigServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import static org.junit.Assert.*;

/** The branches and error paths the manager's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ManagerRulesTest {
    private ConfigServer server;

    /** Values that take the manager's other branches: a default marker, a plain value, a method with a checked exception. */
    private static final String CONFIG = "{\"0\":1,\"1\":-1,\"3\":[{\"0\":7,\"1\":\"exp\",\"2\":\"test\",\"3\":70,\"4\":71,"
            + "\"5\":\"variant\",\"6\":1,\"7\":1,\"9\":{"
            + "\"greeting\":{\"0\":\"String\",\"1\":\"hi\",\"2\":false,\"5\":\"exp\"},"
            + "\"plain\":{\"0\":\"String\",\"1\":\"p\",\"2\":false},"
            + "\"useDefault\":{\"0\":\"String\",\"1\":\"x\",\"2\":true},"
            + "\"missing\":{\"0\":\"\",\"2\":false,\"3\":\"noSuchVariant\"},"
            + "\"checked\":{\"0\":\"\",\"2\":false,\"3\":\"variantChecked\"}}}]}";

    public static class Block extends ApptimizeTest {
        final List<String> ran = new ArrayList<>();

        @Override
        public void baseline() {
            ran.add("baseline");
        }

        /**
         * Declares a checked exception, which is the case the "checked" entry of CONFIG points at.
         */
        public void variantChecked() throws Exception {
            ran.add("variantChecked");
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

    @Test
    public void variableOfAnotherExperimentOrMarkedDefaultServesTheDefault() throws Exception {
        ApptimizeManager manager = ManagerJobsTest.startConfigured(server, CONFIG);
        int before = manager.getDataStore().eventLog.getPendingEvents().size();
        // The experiment named "other" doesn't match, and "plain" has no experiment in the config,
        // so both serve "d". Each of the two reads still adds one pending event, giving before +
        // 2.
        assertEquals("d", manager.getVariableValue(new ApptimizeVar<>("greeting", "String", "d", "other")));
        assertEquals("d", manager.getVariableValue(new ApptimizeVar<>("plain", "String", "d", "exp")));
        assertEquals(before + 2, manager.getDataStore().eventLog.getPendingEvents().size());
        // An entry marked true in CONFIG serves the default even without an experiment name, while
        // "plain" without one serves its value "p".
        assertEquals("d", manager.getVariableValue(new ApptimizeVar<>("useDefault", "String", "d", null)));
        assertEquals("p", manager.getVariableValue(new ApptimizeVar<>("plain", "String", "d", null)));
    }

    @Test
    public void codeBlockFallsBackToBaseline() throws Exception {
        ApptimizeManager manager = ManagerJobsTest.startConfigured(server, CONFIG);
        Block block = new Block();
        // A variant name with no such method, a variant that declares a checked exception, and a
        // variable that isn't a code block all run baseline instead, and runTest returns null each
        // time.
        assertNull(manager.runTest("missing", block));
        assertNull(manager.runTest("checked", block));
        assertNull(manager.runTest("plain", block));
        assertEquals(Arrays.asList("baseline", "baseline", "baseline"), block.ran);
    }

    @Test
    public void propertiesWithUnknownKeyOrNoValueAreRejected() {
        Properties unknown = new Properties();
        unknown.setProperty("unknown", "1");
        // A key the manager doesn't know is rejected with ConfigException2.
        assertThrows(ConfigException2.class, () -> ApptimizeManager.validateProperties(unknown));
        Properties noValue = new Properties();
        // put stores an Integer rather than a string, and that is rejected as a missing value.
        noValue.put("", 1);
        assertThrows(ConfigException2.class, () -> ApptimizeManager.validateProperties(noValue));
    }

    @Test
    public void intervalsAreRaisedToTheFloorAndNeedARegion() {
        // With nothing set, the interval is null rather than a default.
        assertNull(ApptimizeManager.getRefreshInterval(new Properties()));
        Properties properties = new Properties();
        properties.setProperty("", "100");
        // 100 is below the floor, so it is raised to 3000.
        assertEquals(Long.valueOf(3000), ApptimizeManager.getSyncInterval(properties));
        properties.setProperty("", "soon");
        // Text that isn't a number throws instead of being ignored.
        assertThrows(ConfigException2.class, () -> ApptimizeManager.getRefreshInterval(properties));
    }
}
