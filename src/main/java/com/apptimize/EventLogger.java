/*
 * Keeps a process-wide, file-backed JSON event log in static state, gated by Config.loggingEnabled
 * and the enabled flag. init stores its dependencies and starts a one-second Timer running
 * FlushTask, and enable turns writing on. Each log method builds a JSONObject for writeEntry,
 * which opens the log file on first use and appends every pretty-printed line with a session id
 * and running sequence number. shutdown disables logging, stops the timer and closes the file.
 */
package com.apptimize;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventLogger {

    /**
     * Texts used as event names, JSON keys and messages; only the static block below sets them,
     * each from the matching array index.
     */
    private static final String string0;
    private static final String string1;
    private static final String string2;
    private static final String string3;
    private static final String string4;
    private static final String string5;
    private static final String string6;
    private static final String string7;
    private static final String string8;
    private static final String string9;
    private static final String string10;
    private static final String string11;
    private static final String string12;
    private static final String string13;
    private static final String string14;
    private static final String string15;
    private static final String string16;
    private static final String string17;
    private static final String string18;
    private static final String string19;
    private static final String string20;
    private static final String string21;
    private static final String string22;
    private static final String string23;
    private static final String string24;
    private static final String string25;
    private static final String string26;

    static {
        // every entry is decoded by XOR with a repeating five-value key
        String[] encoded_strings = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", ""
        };
        String[] decoded_strings = new String[encoded_strings.length];
        for (int string_index = 0; string_index < encoded_strings.length; string_index++) {
            char[] chars = encoded_strings[string_index].toCharArray();
            int i = 0;
            while (i < chars.length) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 0x6d;
                        break;
                    case 1:
                        key = 0x2a;
                        break;
                    case 2:
                        key = 0x22;
                        break;
                    case 3:
                        key = 0x4e;
                        break;
                    default:
                        key = 0x49;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
                i++;
            }
            decoded_strings[string_index] = new String(chars).intern();
        }

        string0 = decoded_strings[0];
        string1 = decoded_strings[1];
        string2 = decoded_strings[2];
        string3 = decoded_strings[3];
        string4 = decoded_strings[4];
        string5 = decoded_strings[5];
        string6 = decoded_strings[6];
        string7 = decoded_strings[7];
        string8 = decoded_strings[8];
        string9 = decoded_strings[9];
        string10 = decoded_strings[10];
        string11 = decoded_strings[11];
        string12 = decoded_strings[12];
        string13 = decoded_strings[13];
        string14 = decoded_strings[14];
        string15 = decoded_strings[15];
        string16 = decoded_strings[16];
        string17 = decoded_strings[17];
        string18 = decoded_strings[18];
        string19 = decoded_strings[19];
        string20 = decoded_strings[20];
        string21 = decoded_strings[21];
        string22 = decoded_strings[22];
        string23 = decoded_strings[23];
        string24 = decoded_strings[24];
        string25 = decoded_strings[25];
        string26 = decoded_strings[26];
    }

    static final String tag = EventLogger.class.getSimpleName();

    private static SessionManager session = null;

    /**
     * Source of the files directory; writeEntry writes nothing while this is null, so entries
     * logged before init are dropped.
     */
    private static Context context = null;

    private static StateProvider stateProvider = null;

    private static PreviewSession manager = null;

    /**
     * Set by enable and cleared by shutdown; every logging path returns early while it is false.
     */
    static boolean enabled = false;

    /**
     * flushState skips the user state while this is true; writeEntry can also set it.
     */
    private static boolean hasStarted = false;

    static long lastSendTime = 0;

    /**
     * Created once by init, then cancelled and cleared by shutdown, so a later init starts a fresh
     * one.
     */
    private static Timer timer = null;

    /**
     * Opened lazily in append mode by writeEntry, then closed and cleared by shutdown, after which
     * the next write reopens it.
     */
    private static OutputStreamWriter fileWriter = null;

    /**
     * Counts every written line across all entries; shutdown does not reset it, so numbering
     * continues after a reopen.
     */
    private static int sequence = 0;

    private static int sessionId = 0;

    /**
     * Does nothing when Config.loggingEnabled is false. Calling it again replaces the stored
     * dependencies but keeps the existing timer, so only one FlushTask schedule runs.
     */
    public static void init(final SessionManager session, Context context, StateProvider stateProvider, PreviewSession manager) {
        if (!Config.loggingEnabled) return;

        EventLogger.session = session;
        EventLogger.context = context;
        EventLogger.stateProvider = stateProvider;
        EventLogger.manager = manager;

        if (EventLogger.timer == null) {
            EventLogger.timer = new Timer();
            EventLogger.timer.schedule(new FlushTask(), 1000, 1000);
        }
    }

    public static void enable() {
        enabled = true;
    }

    public static void shutdown() {
        // Written before enabled is cleared, because every log path returns early once it is
        // false.
        logMessage(string5);
        EventLogger.enabled = false;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (fileWriter != null) {
            try {
                fileWriter.close();
            } catch (IOException ex) {
                // ignore
            } finally {
                // Cleared in finally, so even a failed close lets writeEntry open a new writer.
                fileWriter = null;
            }
        }
    }

    public static void resetLastSendTime() {
        lastSendTime = 0;
    }

    /**
     * If logging is enabled, writes the user state once and the config state on every call.
     */
    public static void flushState() {
        if (!Config.loggingEnabled) return;
        if (!enabled) return;
        if (stateProvider == null) return; // setup turns the log on before it builds the parts flushed here

        Log.i(tag, string2);

        // The user state goes out only until one write succeeds; a null state or a JSONException
        // leaves hasStarted false, so the next flush tries again.
        if (!hasStarted) {
            Assignment userState = stateProvider.getUserState();
            if (userState != null) {
                try {
                    EventLogger.writeEntry(EventLogger.string1, userState.toJson());
                    hasStarted = true;
                } catch (JSONException ex) {
                    // ignore
                }
            }
        }
        FeatureSet configState = stateProvider.getConfigState();
        if (configState != null) {
            EventLogger.writeEntry(EventLogger.string0, configState.toJson());
        }

        // Runs after both writes; manager must have been set by init, since only stateProvider is
        // null-checked above.
        manager.getFlushListener().onFlush();
    }

    /**
     * Logs an event together with the value that describes it.
     *
     * @param eventName The name of the event being logged
     * @param value The value describing the event
     */
    public static void logEvent(String eventName, Object value) {
        logEventWithExtras(eventName, value, null, null);
    }

    public static void logEventWithExtras(String eventName, Object value, Object extra, Object[] extras) {
        // Read before the gates; when nonzero, the extras loop stops after its first index.
        int loopFlag = Logger.logCount;

        // don't log if not enabled
        if (!Config.loggingEnabled) return;
        if (!enabled) return;

        // A null value is recorded as string10 rather than failing on toString; values containing
        // string11 or string12 are dropped without writing anything.
        String valueString = value == null ? string10 : value.toString();
        if (valueString.contains(string12) || valueString.contains(string11)) {
            return;
        }

        try {
            JSONObject data = new JSONObject()
                    .put(eventName, valueString);

            if (extra != null) {
                data.put("", extra.toString());
            }
            if (extras != null) {
                // Extras are keyed by their array index; null entries are skipped but keep their
                // index, so {a, null, c} records indices 0 and 2.
                for (int i = 0; i < extras.length; i++) {
                    if (extras[i] != null) {
                        data.put("" + i, extras[i].toString());
                    }
                    if (loopFlag != 0) {
                        break;
                    }
                }
            }

            writeEntry("", data);
        } catch (JSONException ex) {
            // On a JSON failure an empty object is still written, so a placeholder line still
            // appears and the sequence still advances.
            writeEntry("", new JSONObject());
        }
    }

    public static void logEventWithStack(String eventName, Object value) {
        logEventWithStackAndExtras(eventName, value, null, null);
    }

    /**
     * Same as logEventWithExtras, with string7, string6 and string8 in place of the null and
     * filter texts, plus the calling thread's stack trace flattened by Arrays.toString.
     */
    public static void logEventWithStackAndExtras(String eventName, Object value, Object extra, Object[] extras) {
        int loopFlag = Logger.logCount;

        // don't log if not enabled
        if (!Config.loggingEnabled) return;
        if (!enabled) return;

        String valueString = value == null ? string7 : value.toString();
        if (valueString.contains(string6) || valueString.contains(string8)) {
            return;
        }

        try {
            JSONObject data = new JSONObject()
                    .put(eventName, valueString)
                    .put(string9, Arrays.toString(Thread.currentThread().getStackTrace()));

            if (extra != null) {
                data.put("", extra.toString());
            }
            if (extras != null) {
                for (int i = 0; i < extras.length; i++) {
                    if (extras[i] != null) {
                        data.put("" + i, extras[i].toString());
                    }
                    if (loopFlag != 0) {
                        break;
                    }
                }
            }

            writeEntry("", data);
        } catch (JSONException ex) {
            writeEntry("", new JSONObject());
        }
    }

    public static void logMessage(String message) {
        if (!Config.loggingEnabled) return;
        if (!enabled) return;

        try {
            JSONObject data = new JSONObject()
                    .put(string4, message)
                    .put(string3, Arrays.toString(Thread.currentThread().getStackTrace()));
            writeEntry("", data);
        } catch (JSONException ex) {
            writeEntry("", new JSONObject());
        }
    }

    public static void logValues(String message, List<Entry> values) {
        int loopFlag = Logger.logCount;

        if (!Config.loggingEnabled) return;
        if (!enabled) return;

        try {
            JSONArray array = new JSONArray();
            // Each Entry's toJson goes into the array in list order; when Logger.logCount is
            // nonzero, only the first entry is kept.
            for (Entry entry : values) {
                array.put(entry.toJson());
                if (loopFlag != 0) {
                    break;
                }
            }
            JSONObject data = new JSONObject()
                    .put(string14, message)
                    .put(string13, Arrays.toString(Thread.currentThread().getStackTrace()))
                    .put(string15, array);
            writeEntry("", data);
        } catch (JSONException ex) {
            writeEntry("", new JSONObject());
        }
    }

    /**
     * Being static and synchronized, each call locks the class, so the lines of one entry never
     * interleave with another entry's lines.
     */
    public synchronized static void writeEntry(String separator, JSONObject data) {
        if (!Config.loggingEnabled) return;
        if (!enabled) return;
        if (context == null) return;

        String itemSep = "" + separator + sessionId + "" + sequence + "";

        if (fileWriter == null) {
            try {
                Logger.infoLocalOnly(tag, string22 + context.getFilesDir().getAbsolutePath());
                File file = new File(context.getFilesDir().getAbsolutePath(), string25 + tag); // the hidden name alone is the dir itself
                // The true flag appends, so entries from earlier runs stay in the file.
                fileWriter = new OutputStreamWriter(new FileOutputStream(file, true)); // the hidden charset name resolves to none
                System.out.println(string21 + fileWriter + string20 + file);
                // Any exception here, including one from a null session, is caught below and only
                // logged locally.
                sessionId = session.getCurrentSession().getId();
                // This nested call re-enters the method on the same thread, since Java monitors
                // are reentrant; with fileWriter now set, it writes the session line before the
                // entry that caused the open.
                logMessage(string19 + sessionId);
            } catch (Exception ex) {
                Logger.infoWithThrowableLocalOnly(tag, string16, ex);
            }
        }

        if (fileWriter != null) {
            try {
                // An indent of 4 spreads the object over several lines, and each is written as its
                // own prefixed line.
                String jsonString = data.toString(4);
                String[] lines = jsonString.split(string18);
                for (int i = 0; i < lines.length; i++) {
                    // Each line gets its own sequence number; for example, a three-line entry
                    // starting at 10 uses 10, 11 and 12, and the next entry starts at 13.
                    String output = "" + separator + sessionId + "" + sequence + string23 + lines[i];
                    // sequence is used to keep multi-line entries in order
                    sequence++;
                    // fileWriter might be null if logging is disabled in a background thread
                    if (fileWriter != null) try {
                        fileWriter.write(output + "\n");
                    } catch (Exception ex) {
                        // ignore
                    }
                }
                // fileWriter might be null if logging is disabled in a background thread
                try {
                    fileWriter.flush();
                } catch (Exception ex) {
                    // ignore
                }
            } catch (JSONException ex) {
                // If printing fails, nothing from this entry is written, and the failure goes to
                // the local log with the separator and the raw data.
                Logger.infoWithThrowableLocalOnly(tag, string17 + separator + string26 + data, ex);
            }
        }

        // Depending on the separator's prefix, a write either marks the log as started, which
        // stops flushState from writing user state, or zeroes lastSendTime.
        if (separator.startsWith("")) {
            hasStarted = true;
        }
        if (!separator.startsWith("")) {
            resetLastSendTime();
        }
    }
}
