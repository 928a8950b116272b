package com.apptimize;

import com.apptimize.stubs.ConfigServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    private ConfigServer server;

    @Before
    public void start() throws Exception {
        server = new ConfigServer();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void setupServesDefaultsWithoutConfig() {
        ApptimizeManager manager = SdkFixture.start(server);
        ApptimizeVar<String> var = ApptimizeVar.createString("greeting", "hello");
        assertEquals("hello", manager.getVariableValue(var));
    }
}
