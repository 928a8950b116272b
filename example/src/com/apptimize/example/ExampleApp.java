/*
 * Runs a sample app session under Robolectric against a local config server that holds one
 * experiment, and prints what the SDK returns instead of asserting on it. The SDK's service is
 * bound in-process, and setup gets the server's URL. The test then waits until the config has been
 * processed. After that it reads two variables, runs a code block, tracks an event and a metric,
 * and sets attributes.
 */
package com.apptimize.example;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.apptimize.Apptimize;
import com.apptimize.ApptimizeManager;
import com.apptimize.ApptimizeService;
import com.apptimize.ApptimizeTest;
import com.apptimize.ApptimizeVar;
import com.apptimize.EventData;
import com.apptimize.EventType;
import com.apptimize.stubs.ConfigServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays an app that uses the SDK, under Robolectric, against the config-server stand-in.
 * Run on its own (see README): mvn -B -ntp -q test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    /** One experiment whose variant serves a string, an integer and a code block. */
    static final String CONFIG = "{\"0\":1,\"1\":-1,\"3\":[{\"0\":7,\"1\":\"welcome\",\"2\":\"welcome test\",\"3\":70,\"4\":71,"
            + "\"5\":\"variant A\",\"6\":1,\"7\":1,\"9\":{"
            + "\"greeting\":{\"0\":\"String\",\"1\":\"Hi there\",\"2\":false},"
            + "\"pageSize\":{\"0\":\"Integer\",\"1\":25,\"2\":false},"
            + "\"checkout\":{\"0\":\"\",\"2\":false,\"3\":\"variantA\"}}}]}";

    /** The app's code-block test. */
    public static class Checkout extends ApptimizeTest {
        @Override
        public void baseline() {
            System.out.println("code block: baseline ran");
        }

        /**
         * Public method whose name is the same as the text the config lists under checkout.
         */
        public void variantA() {
            System.out.println("code block: variantA ran");
        }
    }

    @Test
    public void main() throws Exception {
        ConfigServer server = new ConfigServer();
        server.setConfig(CONFIG);
        Application app = RuntimeEnvironment.getApplication();
        ApptimizeService service = Robolectric.setupService(ApptimizeService.class);
        // Robolectric then connects any bindService call for this component to the service's
        // binder in the same process, so the SDK can bind without a real system service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ApptimizeService.class),
                service.onBind(new Intent(app, ApptimizeService.class)));
        Properties properties = new Properties();
        // Carries the server's URL into setup.
        properties.setProperty("", server.url());

        ApptimizeManager apptimize = Apptimize.setup(app, "example-app-key", null, properties);
        AtomicBoolean processed = new AtomicBoolean();
        // Sets the flag that the wait loop below polls.
        apptimize.addProcessedListener(() -> processed.set(true));
        apptimize.addExperimentRunListener((experiment, variant, firstRun) ->
                System.out.println("listener: experiment " + experiment + " ran variant " + variant + " (first run " + firstRun + ")"));
        // Robolectric runs posted main-thread work only when the looper is idled. The loop idles
        // it, then sleeps 50 ms, for up to 100 rounds (about 5 seconds of sleep) and stops early
        // once processing is reported.
        for (int i = 0; i < 100 && !processed.get(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Prints false if the loop ran out before the processed listener fired.
        System.out.println("config applied: " + processed.get());

        System.out.println("string variable greeting = " + apptimize.getVariableValue(ApptimizeVar.createString("greeting", "Hello")));
        System.out.println("integer variable pageSize = " + apptimize.getVariableValue(ApptimizeVar.createInteger("pageSize", 10)));
        // runTest hands back an exception instead of throwing it, so it is printed, and a null
        // prints as the text null.
        RuntimeException error = apptimize.runTest("checkout", new Checkout());
        System.out.println("code block error: " + error);

        Map<String, Object> purchase = new HashMap<>();
        purchase.put("item", "book");
        apptimize.trackEvent("purchase", EventData.SESSION, purchase);
        apptimize.addMetric("revenue", 12.5);
        System.out.println("tracked event purchase and metric revenue 12.5");

        // The explicit type argument makes the map a Map<String, Object> rather than a Map<String,
        // String>.
        apptimize.setAttributes(Collections.<String, Object>singletonMap("plan", "pro"));
        apptimize.setScopedAttribute(EventType.DEFAULT, "country", "NO");
        System.out.println("user attributes: " + apptimize.getScopeAttributes(EventType.USER_ATTRIBUTES));
        System.out.println("default attribute country = " + apptimize.getDefaultAttribute("country"));

        // Idles once more so main-thread work queued by the calls above runs before the tests are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("tests: " + apptimize.getTests().keySet());
        server.stop();
    }
}
