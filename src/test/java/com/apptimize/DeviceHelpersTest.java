/*
 * Covers the debug log file and the logger level as set by the SDK's start options. It also covers
 * Guard's device helpers: the stored id, the install id, first-run and version-change detection,
 * activity lookup, the process name, clipboard reads and posting to the main thread. Each test
 * starts the SDK against a fresh ConfigServer. EventLogger and Config.loggingEnabled are static,
 * so stop resets them before stopping the server, which keeps log state from leaking into the next
 * test. logText reads the log file and logged reads Robolectric's ShadowLog.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContextWrapper;

import com.apptimize.stubs.ConfigServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.*;

/** The debug log and Guard's device helpers, with the SDK started as an app starts it. */
@RunWith(RobolectricTestRunner.class)
public class DeviceHelpersTest {
    private ConfigServer server;
    private ApptimizeManager manager;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        server = new ConfigServer();
    }

    @After
    public void stop() {
        EventLogger.shutdown();
        Config.loggingEnabled = false;
        server.stop();
    }

    /** The debug log's text: each line carries one character of an entry after its sequence prefix. */
    static String logText(File file) throws Exception {
        // Keeps only the last character of each non-empty line, so lines ending in "h" and "i"
        // give "hi". A file that doesn't exist gives an empty string.
        StringBuilder text = new StringBuilder();
        if (file.exists()) {
            for (String line : Files.readAllLines(file.toPath())) {
                if (!line.isEmpty()) {
                    text.append(line.charAt(line.length() - 1));
                }
            }
        }
        return text.toString();
    }

    static boolean logged(String message) {
        // Matches a substring of any captured message, whatever its tag or level.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(message)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void verboseOptionsStartTheDebugLogFileAndTheLoggerLevel() throws Exception {
        // Cleared first so that entries from earlier tests can't satisfy logged.
        ShadowLog.clear();
        manager = SdkFixture.start(server.url(), new ApptimizeOptions().setLogLevel(ApptimizeOptions.LogLevel.VERBOSE));
        // Applying the shared CONFIG puts its variables, "greeting" among them, into the log. The
        // await below waits for that text.
        manager.getDataStore().trackEventAsync(Command.fromJson(new JSONObject(ManagerJobsTest.CONFIG), null), "", "", false);
        EventLogger.logMessage("hello");
        EventLogger.logValues("values", Collections.singletonList(new Entry(42, "metric")));
        File log = new File(app.getFilesDir(), EventLogger.tag);
        // Entries reach the file only once the logger writes them, so the file is polled rather
        // than read once.
        SdkFixture.await(() -> logText(log).contains("greeting"));
        String text = logText(log);
        assertTrue(text, text.contains("verboseOptionsStartTheDebugLogFileAndTheLoggerLevel") && text.contains("metric")
                && text.contains("\"\": []"));  // the sync state's values (no entries yet) under the log's hidden key
        Logger.verboseDefaultTag("tag", "verbose line");
        assertTrue(logged("verbose line"));
    }

    @Test
    public void defaultOptionsKeepTheDebugLogOffAndVerboseLinesOut() throws Exception {
        ShadowLog.clear();
        manager = SdkFixture.start(server);
        EventLogger.logMessage("hello");
        Logger.verboseDefaultTag("tag", "verbose line");
        Logger.warningDefaultTag("tag", "warning line");
        // With default options no log file is created at all, and verbose lines are filtered while
        // warnings still pass.
        assertFalse(new File(app.getFilesDir(), EventLogger.tag).exists());
        assertFalse(logged("verbose line"));
        assertTrue(logged("warning line"));
    }

    @Test
    public void installIdAndStoredIdAreKeptInThePreferences() throws Exception {
        manager = SdkFixture.start(server);
        Guard.storeValue(app, "customer-1");
        assertEquals("customer-1", Guard.getStoredId(app));
        // Storing null clears the id, so the following read gives null.
        Guard.storeValue(app, null);
        assertNull(Guard.getStoredId(app));

        String installId = Guard.getInstallId(app, null);
        // The id is checked only for its length of 36 and for being the same on a second call.
        assertEquals(36, installId.length());
        assertEquals(installId, Guard.getInstallId(app, null));

        // the preferences' lock can't be taken (its path is a directory): the reads give their defaults
        File lock = new File(app.getFilesDir(), "PreferenceStore");
        // Both steps must succeed: the lock file must already exist after start, and a directory
        // must then take its place.
        assertTrue(lock.delete() && lock.mkdir());
        assertEquals(5L, PreferenceStore.getInstance().getLong(app, "count", 5L));
        assertTrue(PreferenceStore.getInstance().getBoolean(app, "on", true));
        assertEquals("none", PreferenceStore.getInstance().getString(app, "name", "none"));
        // The directory is removed so that later preference use in this process is not blocked.
        lock.delete();
    }

    /** Forgets what Guard worked out about the app version, as a new process would. */
    static void newProcess() throws Exception {
        for (String name : new String[] {"firstRun", "versionChanged"}) {
            java.lang.reflect.Field field = Guard.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @Test
    public void firstRunAndVersionChangeFollowTheStoredVersion() throws Exception {
        manager = SdkFixture.start(server);
        newProcess();
        // On the first round both checks are true. The second round sees what the first recorded,
        // so both turn false.
        assertTrue(Guard.isFirstRun(app, null));
        assertTrue(Guard.hasVersionChanged(app, null));
        newProcess();
        assertFalse(Guard.isFirstRun(app, null));
        assertFalse(Guard.hasVersionChanged(app, null));

        // With a different value stored as the version, the app is not on its first run but its
        // version counts as changed.
        PreferenceStore.getInstance().putString(app, "", "0.9 1");
        newProcess();
        assertFalse(Guard.isFirstRun(app, null));
        assertTrue(Guard.hasVersionChanged(app, null));
    }

    @Test
    public void currentActivityProcessNameClipboardAndMainThread() throws Exception {
        manager = SdkFixture.start(server);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertSame(activity, Guard.findActivity(activity));
        // findActivity also unwraps a ContextWrapper to reach the activity beneath it.
        assertSame(activity, Guard.findActivity(new ContextWrapper(activity)));

        assertEquals(app.getApplicationInfo().processName, Guard.getCurrentProcessName(app));
        assertTrue(Guard.isMainProcess(app));

        assertNull(Guard.getClipboardText(app));
        app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", "copied"));
        assertEquals("copied", Guard.getClipboardText(app));
        AtomicReference<String> fromWorker = new AtomicReference<>();
        // The clipboard read also works from a thread other than the main one.
        Thread worker = new Thread(() -> fromWorker.set(Guard.getClipboardText(app)));
        worker.start();
        worker.join();
        assertEquals("copied", fromWorker.get());

        AtomicReference<Boolean> ranOnMain = new AtomicReference<>();
        // The task is posted from a background thread. It has not run when the poster finishes,
        // runs only once SdkFixture.idle drains the main looper, and sees isMainThread as true.
        Thread poster = new Thread(() -> Guard.runOnMainThread(new BaseTask() {
            @Override
            public void run() {
                ranOnMain.set(Guard.isMainThread());
            }
        }));
        poster.start();
        poster.join();
        assertNull(ranOnMain.get());
        SdkFixture.idle();
        assertEquals(Boolean.TRUE, ranOnMain.get());
    }
}
