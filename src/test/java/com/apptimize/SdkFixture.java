package com.apptimize;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.apptimize.stubs.ConfigServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Properties;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the SDK as an app would, against the config-server stand-in, with the service bound in-process. */
final class SdkFixture {
    static final String APP_KEY = "test-app-key";

    private SdkFixture() {
    }

    /** Starts the SDK against this server and waits for its first download, made once the service grants it the lock. */
    static ApptimizeManager start(ConfigServer server) throws Exception {
        int served = server.configRequests();
        ApptimizeManager manager = start(server.url());
        await(() -> server.configRequests() > served);
        ExecutorHolder.SCHEDULER_EXECUTOR.submit(() -> null).get();
        return manager;
    }

    /** Starts the SDK with its URL-override property set to this URL. */
    static ApptimizeManager start(String url) {
        return start(url, null);
    }

    /** Starts the SDK with these start-up options. */
    static ApptimizeManager start(String url, ApptimizeOptions options) {
        Application app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(ConfigSnapshot.class, "broadcaster", null);  // a new service: not paused
        ApptimizeService service = Robolectric.setupService(ApptimizeService.class);
        IBinder binder = service.onBind(new Intent(app, ApptimizeService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ApptimizeService.class), binder);
        Properties properties = new Properties();
        properties.setProperty("", url);
        ApptimizeManager manager = Apptimize.setup(app, APP_KEY, options, properties);
        idle();
        return manager;
    }

    /** Polls, running the main looper, until the condition holds or 10 s have passed. */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        idle();
        assertTrue(condition.call());
    }

    /** Runs what is posted to the main thread. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
