/*
 * Holds per-process SDK state that is read once at startup: a cached and a remote configuration
 * entry from StorageUtils, an identifier read from a small file in the app cache directory, and
 * string sets stored as JSON arrays in PreferenceStore that decide whether this device is opted
 * out or flagged. setup clears stale storage files, builds the shared instance and sends every SDK
 * log call through log, which drops messages while enabled is false. applyRemoteSettings later
 * stores a new whitelist and can switch enabled on, and flushEvents reports the cached config and
 * identifier status to the event recorder. The file methods need a non-null cacheFile, which only
 * the caching branch of the constructor sets.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;
import android.text.format.DateUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StateCache {
    /**
     * Table of 42 literals, filled once by the static block and read by index throughout the
     * class.
     */
    private static final String[] strings = new String[42];

    static {
        // Each entry goes through unmask before use; the array length must match the 42 slots of
        // strings, or the loop overruns the table or leaves trailing slots null.
        String[] masked = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", ""
        };
        for (int index = 0; index < masked.length; index++) {
            strings[index] = unmask(masked[index]);
        }
    }

    private static final String TAG = StateCache.class.getSimpleName();

    /**
     * The application context is kept instead of the caller's context so the instance does not
     * hold a shorter-lived context alive.
     */
    private final Context appContext;
    /**
     * Only changes the log prefix when the device is not flagged.
     */
    private final boolean multiProcess;

    /**
     * Stays empty when the lookup is skipped or fails; the key and file-name builders then use
     * their process-independent form.
     */
    private String processName = "";

    /**
     * Set when the constructor opens the cache; flushEvents records it once and then clears it.
     */
    TimestampedValue cachedConfig = null;
    TimestampedValue remoteConfig = null;
    /**
     * A non-null value is the status string that log appends and flushEvents reports.
     */
    private String cachedId = null;

    private final File cacheFile;

    /**
     * Gates log and canSend; guarded by the instance lock in the synchronized accessors.
     */
    private boolean enabled = false;
    /**
     * True when this device's ID is in the persisted devices set, or after a remote blacklist
     * names it.
     */
    private boolean flagged = false;
    private final boolean optedOut;

    // Undoes the repeating five-step XOR mask on the stored literals
    private static String unmask(String masked) {
        // XOR is its own inverse, so applying the same mask twice returns the input.
        char[] chars = masked.toCharArray();
        for (int position = 0; position < chars.length; position++) {
            int mask;
            // The mask repeats every five characters: position 7 gives 7 % 5 = 2, mask 16;
            // position 10 starts over at mask 5.
            switch (position % 5) {
                case 0:
                    mask = 5;
                    break;
                case 1:
                    mask = 3;
                    break;
                case 2:
                    mask = 16;
                    break;
                case 3:
                    mask = 37;
                    break;
                default:
                    mask = 88;
                    break;
            }
            chars[position] = (char) (chars[position] ^ mask);
        }
        // Interning returns the canonical String instance for equal contents.
        return new String(chars).intern();
    }

    /**
     * Volatile so the instance written by setup is visible to threads that call getInstance; it is
     * null until setup runs.
     */
    private static volatile StateCache instance = null;

    /** Clears the stale cache files and reads this process's cache, which then screens the SDK's log lines. */
    public static void setup(Context context, SdkContext sdkContext) {
        // Stale files are opened before this process's own cache entries are read by the
        // constructor.
        cleanupStaleFiles(context, sdkContext);
        // perProcess true with allowMultiProcess false takes the per-process caching branch.
        instance = new StateCache(context, sdkContext, true, false);
        // From here on each SDK log call passes through log, whose boolean result reports whether
        // the message was written.
        Apptimize.logInterceptor = instance::log;
    }

    static StateCache getInstance() {
        return instance;
    }

    /**
     * Caching runs when either flag is set; otherwise nothing is read and enabled is simply true.
     */
    public StateCache(Context context, SdkContext sdkContext, boolean perProcess, boolean allowMultiProcess) {
        appContext = context.getApplicationContext();
        multiProcess = allowMultiProcess;
        if (allowMultiProcess || perProcess) {
            // Caches are not used below API level 19
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                // On these older levels enabled is true, so log writes every message.
                cacheFile = null;
                optedOut = false;
                cachedId = null;
                flagged = false;
                enabled = true;
                Apptimize.logMessage(strings[12]);
                return;
            }
            if (perProcess) {
                try {
                    // Matches this pid against the running processes; a null process list throws
                    // inside the loop and is caught below, leaving processName empty.
                    int pid = android.os.Process.myPid();
                    ActivityManager activityManager = (ActivityManager) context.getSystemService(strings[22]);
                    for (ActivityManager.RunningAppProcessInfo processInfo : activityManager.getRunningAppProcesses()) {
                        if (processInfo.pid == pid) {
                            processName = processInfo.processName;
                            break;
                        }
                    }
                } catch (Exception e) {
                    // the process name stays empty when the lookup fails
                }
            }
            // The config, remote and file names all depend on processName, so these reads must
            // follow the lookup above.
            cachedConfig = StorageUtils.openCache(context, sdkContext, getConfigKey());
            if (cachedConfig != null) {
                Logger.debugLocalOnly(TAG, strings[17] + cachedConfig.getDate().getTime() + " " + cachedConfig.getDate() + strings[16] + cachedConfig.getContents());
            }
            remoteConfig = StorageUtils.openCacheForWrite(context, sdkContext, getRemoteKey());
            if (remoteConfig != null) {
                Logger.debugLocalOnly(TAG, strings[18] + remoteConfig.getDate().getTime() + " " + remoteConfig.getDate());
            }
            // allowThreadDiskReads returns the prior policy; the finally block restores it even if
            // reading throws, so the relaxed policy does not stay on this thread.
            StrictMode.ThreadPolicy priorThreadPolicy = StrictMode.allowThreadDiskReads();
            try {
                cacheFile = new File(context.getCacheDir(), buildCacheFileName());
                cachedId = readCacheFile();
            } finally {
                StrictMode.setThreadPolicy(priorThreadPolicy);
            }
            // An identifier found in the file is recorded and the file deleted, so the next start
            // reads it only if writeCacheFile writes it again.
            if (cachedId != null) {
                recordCurrentId();
                cacheFile.delete();
            }
            if (cachedConfig != null && cachedConfig.getContents() != null && cachedConfig.getContents().length() > 0) {
                String[] configParts = cachedConfig.getContents().split("");
                // A match here replaces any identifier read from the file with the fixed marker in
                // strings[19].
                if (configParts.length > 0 && configParts[0].equals(strings[21])) {
                    cachedId = strings[19];
                    recordCurrentId();
                }
            }
            // cached config is older than the remote one, or newer by less than a minute
            if (cachedId == null && cachedConfig != null && remoteConfig != null &&
                    cachedConfig.getDate().getTime() < remoteConfig.getDate().getTime() + DateUtils.MINUTE_IN_MILLIS) {
                // Reached only if neither the file nor the config prefix set an identifier; e.g.
                // cached time 1,030,000 ms against remote 1,000,000 ms gives 1,030,000 <
                // 1,060,000, so the marker is chosen, while 1,070,000 would not be.
                cachedId = strings[13];
                recordCurrentId();
            }

            Set<String> whitelist = readPersistedSet(strings[15]);
            // The device counts as opted out only when its current ID is in the persisted
            // whitelist.
            optedOut = whitelist.contains(DeviceIds.getId());
            Logger.debugLocalOnly(TAG, strings[14] + optedOut + strings[20] + whitelist);

            Set<String> devices = readPersistedSet(strings[11]);
            flagged = devices.contains(DeviceIds.getId());
            // Logging therefore starts off for unflagged devices until setEnabled or
            // applyRemoteSettings turns it on.
            enabled = flagged;
        } else {
            // Without caching there is no file, no identifier and no opt-out, and logging is on.
            cacheFile = null;
            optedOut = false;
            cachedId = null;
            flagged = false;
            enabled = true;
        }
    }

    /**
     * Returns the text up to the first delimiter from strings[26], decoded with the charset named
     * in strings[27]; a missing file gives null, and an empty file makes next throw, which is
     * caught and also gives null.
     */
    public String readCacheFile() {
        if (!cacheFile.exists()) {
            return null;
        }
        Scanner cacheScanner = null;
        try {
            cacheScanner = new Scanner(cacheFile, strings[27]);
            return cacheScanner.useDelimiter(strings[26]).next();
        } catch (Exception e) {
            Logger.debugLocalOnly(TAG, strings[25] + e);
            return null;
        } finally {
            if (cacheScanner != null) {
                cacheScanner.close();
            }
        }
    }

    /**
     * Adds the current device ID to the set read under strings[9] and writes it under strings[8];
     * the HashSet keeps one copy when the same ID is added twice.
     */
    private void recordCurrentId() {
        String currentId = DeviceIds.getId();
        Logger.warningDefaultTag(TAG, strings[10] + cachedId);
        Set<String> existingClaims = readPersistedSet(strings[9]);
        existingClaims.add(currentId);
        writePersistedValue(strings[8], new JSONArray(existingClaims).toString());
    }

    public void applyRemoteSettings(JSONObject config) {
        // Parsed before the try so the finally block can check it even if the whitelist step
        // throws.
        Set<String> blacklist = parseStringSet(config, strings[1]);
        try {
            Set<String> whitelist = parseStringSet(config, strings[3]);
            writePersistedValue(strings[2], new JSONArray(whitelist).toString());
        } finally {
            // The finally block makes the blacklist check run whether or not storing the whitelist
            // succeeded; a missing blacklist parses to an empty set and changes nothing.
            if (blacklist.contains(DeviceIds.getId())) {
                boolean wasDisabled = false;
                // The old state is read and enabled set in one locked step, and onEnabled runs
                // after the lock is released and only on a false-to-true change.
                synchronized (this) {
                    if (!enabled) {
                        wasDisabled = true;
                    }
                    enabled = true;
                    flagged = true;
                }
                if (wasDisabled) {
                    Apptimize.onEnabled();
                }
            }
        }
    }

    /**
     * A known process name goes into the file name, so each process reads and writes its own cache
     * file.
     */
    private String buildCacheFileName() {
        if (processName.equals("")) {
            return strings[4] + DeviceIds.getId();
        }
        return strings[5] + processName + "" + DeviceIds.getId();
    }

    /**
     * Per-process keys append the process name, so each process opens its own config entry.
     */
    private String getConfigKey() {
        if (processName.equals("")) {
            return strings[6];
        }
        return strings[7] + processName;
    }

    private String getDefaultKey() {
        return strings[41];
    }

    /**
     * Follows the same per-process rule as getConfigKey.
     */
    private String getRemoteKey() {
        if (processName.equals("")) {
            return strings[35];
        }
        return strings[34] + processName;
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    public String getConfigPath(Context context) {
        return StorageUtils.getFile(context, getConfigKey()).getAbsolutePath();
    }

    /**
     * StorageFlags.useExternalStorage picks the external directory over StorageUtils' location for
     * the same default key.
     */
    public String getStoragePath(Context context) {
        if (StorageFlags.useExternalStorage) {
            File externalDir = Guard.getExternalStorageFile();
            return new File(externalDir, getDefaultKey()).getAbsolutePath();
        }
        return StorageUtils.getFile(context, getDefaultKey()).getAbsolutePath();
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns false without logging while disabled; otherwise it builds a prefix, where flagged
     * wins over multiProcess, adds the identifier postfix when one is cached, and writes at the
     * mapped level.
     */
    public boolean log(ApptimizeOptions.LogLevel level, String tag, String message) {
        if (!isEnabled()) {
            return false;
        }
        String prefix = strings[29];
        if (flagged) {
            prefix = strings[30] + DeviceIds.getId() + strings[31];
        } else if (multiProcess) {
            prefix = strings[32];
        }
        String postfix = "";
        if (cachedId != null) {
            postfix = strings[33] + cachedId + "";
        }
        message = prefix + postfix + strings[28] + message;
        // Levels are mapped through LogLevelMap; an ordinal outside 1 to 5 writes nothing but
        // still returns true.
        switch (LogLevelMap.logLevelOrdinals[level.ordinal()]) {
            case 1:
                Logger.verboseDefaultTagLocalOnly(tag, message);
                break;
            case 2:
                Logger.debugDefaultTagLocalOnly(tag, message);
                break;
            case 3:
                Logger.infoDefaultTagLocalOnly(tag, message);
                break;
            case 4:
                Logger.warningDefaultTagLocalOnly(tag, message);
                break;
            case 5:
                Logger.errorDefaultTagLocalOnly(tag, message);
                break;
        }
        return true;
    }

    /**
     * Returns false on any IOException, including an unsupported charset name; because the close
     * failure returns from the finally block, a failed close gives false even after a successful
     * write.
     */
    public synchronized boolean writeCacheFile(String downloadId) {
        StrictMode.ThreadPolicy priorThreadPolicy = StrictMode.allowThreadDiskWrites();
        try {
            FileOutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(cacheFile);
                byte[] bytes = downloadId.getBytes(strings[40]);
                outputStream.write(bytes, 0, bytes.length);
                outputStream.flush();
            } catch (IOException e) {
                return false;
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        return false;
                    }
                }
            }
        }
        finally {
            // Restores the previous thread policy on every path, including the early false
            // returns.
            StrictMode.setThreadPolicy(priorThreadPolicy);
        }
        return true;
    }

    public synchronized void deleteCacheFile() {
        StrictMode.ThreadPolicy priorThreadPolicy = StrictMode.allowThreadDiskWrites();
        try {
            // The result of delete is ignored, so a missing file is a no-op.
            cacheFile.delete();
        } finally {
            StrictMode.setThreadPolicy(priorThreadPolicy);
        }
    }

    public synchronized boolean canSend() {
        // True only when the device is neither opted out nor enabled.
        return !optedOut && !enabled;
    }

    /**
     * Always returns a new mutable set: empty when the key is absent or its JSON does not parse,
     * and holding the entries read so far if a later entry fails.
     */
    private synchronized Set<String> readPersistedSet(String name) {
        Set<String> names = new HashSet<String>();
        String serializedSet = PreferenceStore.getInstance().getString(appContext, name, null);
        try {
            if (serializedSet != null) {
                JSONArray storedNames = new JSONArray(serializedSet);
                for (int i = 0; i != storedNames.length(); i++) {
                    names.add(storedNames.getString(i));
                }
            }
        } catch (JSONException e) {
            Logger.errorWithThrowable(TAG, strings[0], e);
        }
        return names;
    }

    private synchronized void writePersistedValue(String key, String value) {
        PreferenceStore.getInstance().putString(appContext, key, value);
    }

    /**
     * A missing or non-array key gives an empty set; entries that fail to read are logged and
     * skipped one by one.
     */
    private static Set<String> parseStringSet(JSONObject data, String name) {
        Set<String> names = new HashSet<String>();
        JSONArray entries = data.optJSONArray(name);
        if (entries != null) {
            for (int i = 0; i != entries.length(); i++) {
                try {
                    names.add(entries.getString(i));
                } catch (JSONException e) {
                    Logger.errorWithThrowable(TAG, strings[39], e);
                }
            }
        }
        return names;
    }

    /**
     * The cached-config event is recorded once because cachedConfig is then cleared, but the
     * device-status event is recorded again on every call.
     */
    public void flushEvents(SdkContext sdkContext) {
        if (cachedConfig != null) {
            Map<String,Object> previousDataAttributes = new HashMap<String, Object>();
            if (cachedConfig.getContents() != null && cachedConfig.getContents().length() > 0) {
                // The contents attribute is added only when the config text is non-empty;
                // otherwise the event carries an empty map.
                previousDataAttributes.put(strings[23], cachedConfig.getContents());
            }
            sdkContext.getEventRecorder().record(SdkEventType.CACHED_CONFIG, previousDataAttributes);
            cachedConfig = null;
        }

        if (cachedId != null && cachedId.length() != 0) {
            Map<String,Object> claimStatus = new HashMap<String, Object>();
            claimStatus.put(strings[24], cachedId);
            sdkContext.getEventRecorder().record(SdkEventType.DEVICE_STATUS, claimStatus);
        }
        else if (optedOut) {
            sdkContext.getEventRecorder().record(SdkEventType.DEVICE_STATUS);
        }
    }

    public static void cleanupStaleFiles(Context context, SdkContext sdkContext) {
        // listFiles returns null when the directory is missing or cannot be read, and the null
        // check then skips the loop.
        File[] allFiles = StorageUtils.getFilesDir(context).listFiles();
        if (allFiles != null && allFiles.length > 0) {
            for (File file : allFiles) {
                // Any file whose name starts with one of the three stored prefixes is opened
                // through StorageUtils by name, and the returned entry is discarded.
                if (file.getName().startsWith(strings[38]) || file.getName().startsWith(strings[37]) ||
                        file.getName().startsWith(strings[36])) {
                    StorageUtils.openCache(context, sdkContext, file.getName());
                }
            }
        }
    }

}
