/*
 * Collects static helpers that read the app's own package data, keep version state and an install
 * ID in PreferenceStore, and inspect the CPU ABI, clipboard, processes and threads. Package
 * queries go through getPackageInfo, and its callers catch NameNotFoundException together with
 * RuntimeException, turning either into a fallback value and a log line. Several results are
 * cached in static fields after the first computation (firstRun, versionChanged, trustedBuild,
 * cpuAbi), so later calls in the same process return the stored value. Log messages, preference
 * keys and comparison tokens are all read by index from the string table built when the class
 * loads.
 */
package com.apptimize;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device, package, clipboard and thread helpers.
 */
public class Guard {

    // encoded string table, decoded once when the class loads
    private static final String[] strings = {
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };

    /**
     * Simple name of this class, used as the log tag.
     */
    public static final String className = Guard.class.getSimpleName();

    /**
     * Both stay null until updateVersionState runs once; after that they are fixed for the life of
     * the process.
     */
    private static Boolean firstRun = null;
    private static Boolean versionChanged = null;

    /**
     * checkTrustedSignature requires every one of these tokens to appear among the pieces of a
     * certificate's subject name; only containsAll is used, so their order does not matter.
     */
    private static final Set<String> requiredCertTokens = new HashSet<String>(
        Arrays.asList(strings[53], strings[55], strings[54]));

    /**
     * Null when there is no main Looper; runOnMainThread then falls back to the executor instead
     * of posting.
     */
    private static final Handler mainHandler = (
        Looper.getMainLooper() != null) ? new Handler(Looper.getMainLooper()) : null;

    /**
     * trustedBuild is filled by isTrustedBuild under the class lock, while cpuAbi is filled by
     * getCpuAbi without any lock.
     */
    private static Boolean trustedBuild = null;
    private static String cpuAbi = null;

    // XORs each character with a key that cycles every five positions
    private static String decode(String encoded) {
        // The key depends only on the position modulo five, so positions 0, 5 and 10 share key 4
        // and position 7 uses key 3. Applying the same XOR twice gives back the input, and intern
        // makes equal results share one instance.
        char[] chars = encoded.toCharArray();

        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 4;
                    break;
                case 1:
                    key = 114;
                    break;
                case 2:
                    key = 3;
                    break;
                case 3:
                    key = 112;
                    break;
                default:
                    key = 124;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }

        return new String(chars).intern();
    }

    /**
     * Every lookup uses the app's own package name; flags decide which extra arrays, such as
     * signatures, activities or services, get filled. A positive Config.countdown is decremented
     * on each call, and the call that brings it to zero logs and throws instead of querying. For
     * example, countdown 2 lets the first call through and makes the second throw, after which the
     * counter sits at 0 and calls pass again. Callers here catch RuntimeException, so that throw
     * becomes their fallback result.
     */
    public static PackageInfo getPackageInfo(Context context, int flags)
        throws PackageManager.NameNotFoundException
    {
        // if Config.countdown is > 0, fail deliberately once it counts down to zero
        if (Config.countdown > 0 && --Config.countdown == 0) {
            Logger.debugLocalOnly(className, strings[1]);
            throw new RuntimeException(strings[0]);
        }

        return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
    }

    /**
     * @return Install ID for this SDK installation
     */
    public static String getInstallId(final Context context, final SdkContext sdkContext) {
        // make sure we're storing the application context, not any other type
        final Context applicationContext = context.getApplicationContext();

        // The reference is handed to InstallIdTask so the task can write a generated ID back into
        // this method's local.
        final AtomicReference<String> idReference =
                new AtomicReference<String>(null);

        final String preferenceKey = strings[15];

        // The stored value is read first, and the task is run only when nothing is stored under
        // the key.
        idReference.set(PreferenceStore.getInstance().getString(applicationContext, preferenceKey, null));

        if (idReference.get() == null) {
            PreferenceStore.getInstance().execute(
                    applicationContext, new InstallIdTask(idReference));
        }

        // Returns whatever the reference holds once execute has returned, which is null if the
        // task has not set it by then.
        return idReference.get();
    }

    /**
     * Checks whether no app version has been stored yet.
     * @return first run
     */
    public static boolean isFirstRun(Context context, SdkContext sdkContext) {
        // One call to updateVersionState sets both fields, so calling isFirstRun and then
        // hasVersionChanged reads the store only once.
        if (firstRun == null) {
            updateVersionState(context, sdkContext);
        }

        return firstRun;
    }

    /**
     * Checks whether the app version has changed since it was last stored.
     * @return version changed
     */
    public static boolean hasVersionChanged(Context context, SdkContext sdkContext) {
        if (versionChanged == null) {
            updateVersionState(context, sdkContext);
        }

        return versionChanged;
    }

    // also updates firstRun & versionChanged
    private static void updateVersionState(Context context, SdkContext sdkContext) {
        // Setting both to false first means an early return on a failed lookup leaves them false
        // rather than null, so the Boolean unboxing in the getters cannot throw a
        // NullPointerException.
        firstRun = false;
        versionChanged = false;

        PackageInfo packageInfo = null;

        try {
            packageInfo = getPackageInfo(context, 0);
        } catch (PackageManager.NameNotFoundException | RuntimeException ex) {
            Logger.errorWithThrowable(className, strings[28], ex);

            return;
        }

        // Name and code are joined with a space, for example "1.2 12", so a change in either one
        // counts as a new version.
        String currentVersion = packageInfo.versionName + " " + packageInfo.versionCode;

        String key = strings[29];

        String oldVersion = PreferenceStore.getInstance().getString(context, key, null);

        // True only when nothing has ever been stored under the key.
        firstRun = (oldVersion == null);

        // On a first run or a changed version the new string is stored, so the next process
        // compares against it and sees no change.
        if (oldVersion == null || !currentVersion.equals(oldVersion)) {
            versionChanged = true;

            PreferenceStore.getInstance().putString(context, key, currentVersion);
        }
    }

    /**
     * Gets the ID stored under the stored-ID preference key.
     * @param context any Context related to the app package
     * @return the stored ID, or null if none is stored
     */
    public static String getStoredId(Context context) {
        // Only reads; it returns null when nothing is stored.
        return PreferenceStore.getInstance().getString(context, strings[16], null);
    }

    public static void storeValue(Context context, String value) {
        // The write is handed to StoreValueTask through PreferenceStore.execute rather than done
        // with a direct putString.
        PreferenceStore.getInstance().execute(context, new StoreValueTask(value));
    }

    /**
     * @return {@code true} if the current thread is the one running the message loop
     */
    public static boolean isMainThread() {
        // A thread that never prepared a Looper has a null myLooper, so it counts as not main
        // whenever a main Looper exists.
        return Looper.getMainLooper() == Looper.myLooper();
    }

    /**
     * @param context The application Context
     * @return True if the current window has focus, false otherwise
     */
    public static boolean isWindowFocused(Context context) {
        // Gives false when findActivity finds nothing.
        Activity activity = findActivity(context);

        return activity != null && activity.hasWindowFocus();
    }

    /**
     * Tries two cheap checks first: the context itself, then the base of a single ContextWrapper
     * layer, with no deeper unwrapping. Only when DebugConfig has a session key does it fall back
     * to reflection on a class and fields named in the string table, returning the first record
     * whose boolean flag is false. Every reflection failure is logged locally and leaves the
     * result null.
     */
    public static Activity findActivity(Context context) {
        // If the base Context is itself an Activity, return
        if (context instanceof Activity) {
            return (Activity) context;
        }

        // If the base Context is a ContextWrapper, the Context it has wrapped might be an Activity
        if (context instanceof ContextWrapper) {
            Context baseContext = ((ContextWrapper)context).getBaseContext();
            if (baseContext instanceof Activity) {
                return (Activity) baseContext;
            }
        }

        Activity activity = null;

        // Without a session key the method returns null once the two cheap checks fail.
        if (DebugConfig.getSessionKey() != null) {
            try {
                Class<?> activityThreadClass = Class.forName(strings[43]);

                Method currentActivityThreadMethod =
                        activityThreadClass.getMethod(strings[41]);
                Object currentActivityThread = currentActivityThreadMethod.invoke(null);

                Field activitiesField = activityThreadClass.getDeclaredField(strings[42]);
                // setAccessible lets get read the field whatever its declared access; the same is
                // done for each record's fields below.
                activitiesField.setAccessible(true);
                Map<Object, Object> activities = (Map<Object, Object>)activitiesField.get(
                    currentActivityThread);

                // Returning here still runs the finally block, so flushAll happens on this path
                // too.
                if (activities == null) {
                    return null;
                }

                // If several records have the flag false, the iteration order of the map's values
                // decides which one is returned; the loop stops at the first.
                for (Object activityRecord : activities.values()) {
                    Class<?> activityRecordClass = activityRecord.getClass();
                    Field pausedField = activityRecordClass.getDeclaredField(strings[45]);
                    pausedField.setAccessible(true);

                    // getBoolean throws IllegalArgumentException if the field is not boolean; that
                    // falls through to the general Exception catch below.
                    if (!pausedField.getBoolean(activityRecord)) {
                        Field activityField = activityRecordClass.getDeclaredField(strings[48]);
                        activityField.setAccessible(true);
                        activity = (Activity) activityField.get(activityRecord);

                        break;
                    }
                }
            } catch (ClassNotFoundException e) {
                Logger.errorWithThrowableLocalOnly(className, strings[38], e);

            } catch (IllegalAccessException e) {
                Logger.errorWithThrowableLocalOnly(className, strings[39], e);

            } catch (InvocationTargetException e) {
                Logger.errorWithThrowableLocalOnly(className, strings[44], e);

            } catch (NoSuchFieldException e) {
                Logger.errorWithThrowableLocalOnly(className, strings[37], e);

            } catch (NoSuchMethodException e) {
                Logger.errorWithThrowableLocalOnly(className, strings[40], e);

            } catch (ClassCastException e) {
                Logger.errorWithThrowableLocalOnly(className, strings[46], e);

            } catch (NullPointerException e) {
                Logger.errorWithThrowableLocalOnly(className, strings[47], e);

            } catch (Exception e) {
                Logger.errorWithThrowableLocalOnly(className, strings[36], e);

            } finally {
                // Runs after every reflective attempt, whether it succeeds, returns early or
                // fails.
                DebugConfig.flushAll();
            }
        }

        return activity;

    }

    /**
     * Synchronized so that concurrent first callers compute the check only once; a false result is
     * cached just like a true one.
     */
    public static synchronized boolean isTrustedBuild(Context context, SdkContext sdkContext) {
        if (trustedBuild == null) {
            trustedBuild = checkTrustedSignature(context, sdkContext);
        }

        return trustedBuild;
    }

    private static boolean checkTrustedSignature(Context context, SdkContext sdkContext) {
        ApplicationInfo applicationInfo = null;

        PackageInfo packageInfo = null;

        // A debuggable app counts as trusted without any signature being examined.
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            return true;
        }

        try {
            packageInfo = getPackageInfo(context, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException | RuntimeException ex) {
            Logger.warningWithThrowableDefaultTagLocalOnly(className, strings[26], ex);

            return false;
        }

        CertificateFactory certificateFactory;

        try {
            // If no factory exists for the requested type, the build is reported as untrusted.
            certificateFactory = CertificateFactory.getInstance(strings[24]);
        } catch (CertificateException ex) {
            Logger.warningWithThrowableDefaultTagLocalOnly(className, strings[25], ex);

            return false;
        }

        X509Certificate cert;

        HashSet<String> subjectDNSet;

        // Signatures are checked in order, and the first one whose subject pieces contain every
        // required token ends the method with true.
        for (Signature signature : packageInfo.signatures) {
            try {
                cert = (X509Certificate) certificateFactory.generateCertificate(
                        new ByteArrayInputStream(signature.toByteArray()));

                // The pieces go into a set, so their order and any duplicates are ignored by the
                // containsAll check.
                subjectDNSet = new HashSet<String>(
                    Arrays.asList(cert.getSubjectX500Principal().getName().split("")));

                // if the cert contains all required tokens, it's a match
                if (subjectDNSet.containsAll(requiredCertTokens)) {
                    return true;
                }

                // A certificate that does not match is recorded as a CERTIFICATE event only when
                // the package's application info is debuggable and an sdkContext was given.
                applicationInfo = packageInfo.applicationInfo;

                if ((applicationInfo.flags
                        & ApplicationInfo.FLAG_DEBUGGABLE) != 0 && sdkContext != null) {
                    sdkContext.getEventLog().
                        record(EventType.CERTIFICATE, new CertificateEvent(cert));
                }

            } catch (CertificateException ex) {
                // A signature that cannot be parsed is logged and skipped; the loop goes on to the
                // next one.
                Logger.warningWithThrowable(className, strings[27], ex);

            }
        }

        // Reached when no signature matched, including when the signatures array is empty.
        return false;
    }

    /**
     * An explicit device name wins. Otherwise the model is joined to the first six characters of
     * the install ID, so model "Pixel" with ID "a1b2c3d4" gives "Pixel a1b2c3". installId must
     * then be non-null and at least six characters long, or substring throws.
     */
    public static String resolveDeviceName(ApptimizeOptions options, String installId) {
        if (options.getDeviceName() != null) {
            return options.getDeviceName();

        } else {
            return Build.MODEL + " " + installId.substring(0, 6);
        }
    }

    /**
     * Two entries take fixed key/value pairs from the string table, and the others take the OS
     * release, the trusted flag passed in and the version name. getVersionName supplies its
     * default string when the package lookup fails.
     */
    public static JSONObject buildDeviceInfo(Context context, boolean trustedBuild) throws JSONException {
        JSONObject deviceData = new JSONObject();

        deviceData.put(strings[14], strings[10]);
        deviceData.put(strings[11], strings[9]);
        deviceData.put(strings[8], Build.VERSION.RELEASE);
        deviceData.put(strings[13], trustedBuild);
        deviceData.put(strings[12], getVersionName(context));

        return deviceData;
    }

    /**
     * Return the CPU ABI of this device
     * @return The first supported CPU ABI
     */
    public static String getCpuAbi() {
        // The cache is not locked, so two threads may both compute it, but they store the same
        // value.
        if (cpuAbi != null) {
            return cpuAbi;
        }

        // Below API 21 the single CPU_ABI field is used; from API 21 on it is the first entry of
        // SUPPORTED_ABIS, the device's most preferred ABI.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            //noinspection deprecation
            cpuAbi = Build.CPU_ABI;
        } else {
            cpuAbi = Build.SUPPORTED_ABIS[0];
        }

        return cpuAbi;
    }

    /**
     * @return True if the CPU ABI has the given prefix, is not the excluded value
     *         and is not in the group checked by {@link #isAbiInGroup()}
     */
    public static boolean isPrefixedAbiOutsideGroup() {
        String cpuAbi = getCpuAbi();

        // All three conditions must hold: the prefix matches, the value is not the excluded one,
        // and the ABI is outside the group.
        return cpuAbi.startsWith(strings[21]) &&
            !cpuAbi.equals(strings[20]) && !isAbiInGroup();
    }

    /**
     * @return True if the CPU ABI equals the group's name or starts with its prefix
     */
    public static boolean isAbiInGroup() {
        String cpuAbi = getCpuAbi();

        // Either an exact match or the prefix is enough.
        return cpuAbi.equals(strings[3]) ||
            cpuAbi.startsWith(strings[2]);
    }

    public static boolean hasCpuAbiSuffix() {
        String cpuAbi = getCpuAbi();
        return cpuAbi.endsWith(strings[35]);
    }

    public static boolean isPlainAbi() {
        String cpuAbi = getCpuAbi();

        return cpuAbi.equals(strings[23]);
    }

    /** @return True if the device runs the 32-bit ARM ABI family ({@link #isPrefixedAbiOutsideGroup()}) */
    public static boolean supportsArm() {
        // Each of the four supports methods reads the one cached ABI, so only the most preferred
        // ABI is considered, never the full list.
        return isPrefixedAbiOutsideGroup();
    }

    /** @return True if the device runs the 64-bit ARM ABI ({@link #isAbiInGroup()}) */
    public static boolean supportsArm64() {
        return isAbiInGroup();
    }

    /** @return True if the device runs the 32-bit x86 ABI ({@link #isPlainAbi()}) */
    public static boolean supportsX86() {
        return isPlainAbi();
    }

    /** @return True if the device runs the 64-bit x86 ABI ({@link #hasCpuAbiSuffix()}) */
    public static boolean supportsX86_64() {
        return hasCpuAbiSuffix();
    }

    /** @return the ABIs the device supports, for a report */
    public static String supportedAbis() {
        // Unlike the checks above, this reports every supported ABI rather than just the first.
        return Arrays.toString(Build.SUPPORTED_ABIS);
    }

    // javac's accessor for the string table, read by InstallIdTask and StoreValueTask
    static String[] getStrings() {
        return strings;
    }

    // Reads the primary clip directly on the main thread, otherwise on a helper thread
    private static ClipData getClipData(Context context) {
        // On the main thread the clip is read directly. On any other thread a ClipboardThread does
        // the read, and this thread waits in join, with no timeout, for the value that thread
        // stores in the reference.
        ClipboardManager clipboardManager = null;

        ClipData clipData = null;

        if (Guard.isMainThread()) {
            try {
                clipboardManager = (ClipboardManager) context.getSystemService(
                    ClipboardManager.class); // by class: the service name is hidden

                // With no clipboard service the result is a null clip rather than an exception.
                if (clipboardManager == null) {
                    Logger.warningDefaultTag(className, strings[5]);

                    return clipData;
                }

                clipData = clipboardManager.getPrimaryClip();
            } catch (SecurityException ex) {
                // A refused read is logged and leaves clipData null.
                Logger.warningDefaultTag(className, strings[7]);
            } catch (NullPointerException ex) {
                // treated as an empty clipboard
            }
        } else {
            AtomicReference<ClipData> reference = new AtomicReference<ClipData>(null);

            Thread clipboardThread = new ClipboardThread(context, reference);

            clipboardThread.start();

            try {
                clipboardThread.join();
            } catch (InterruptedException ex) {
                Logger.infoDefaultTag(className, strings[6]);
                // If the wait is interrupted, the method logs, calls Thread.interrupted and
                // returns a null clip without reading the reference.
                Thread.interrupted();

                return clipData;
            }

            clipData = reference.get();
        }

        return clipData;
    }

    public static String getClipboardText(Context context) {
        ClipData clipData = getClipData(context);

        // Covers both a failed read and an empty clip.
        if (clipData == null || clipData.getItemCount() == 0) {
            Logger.verboseDefaultTag(className, strings[22]);

            return null;
        }

        // Only the first item is used. getText returns null for an item that carries no text, such
        // as one holding only a URI or an intent, and the method then returns null.
        CharSequence clipText = clipData.getItemAt(0).getText();

        if (clipText == null) {
            return null;
        }

        return clipText.toString();
    }

    public static boolean isMainProcess(Context context) {
        boolean result = false;

        try {
            PackageInfo packageInfo = getPackageInfo(context, 0);
            // Compares the package's declared process name with the name found for the current
            // pid; any lookup failure leaves the result false.
            result = packageInfo.applicationInfo.processName.equals(getCurrentProcessName(context));

        } catch (PackageManager.NameNotFoundException | RuntimeException ex) {
            Logger.errorDefaultTag(className, strings[34]);
        }

        return result;
    }

    public static boolean hasSeparateProcessActivity(Context context) {
        boolean result = false;

        try {
            PackageInfo packageInfo = getPackageInfo(context, PackageManager.GET_ACTIVITIES);
            // With no declared activities there can be none in another process.
            if (packageInfo.activities == null) {
                return false; // no activity, so none in another process
            }

            // Stops at the first activity whose process differs from the application's; if every
            // name matches, including an empty array, the result stays false.
            for (ActivityInfo activityInfo : packageInfo.activities) {
                if (activityInfo.processName.equals(packageInfo.applicationInfo.processName)) {
                    result = false;

                } else {
                    result = true;

                    break;
                }
            }
        } catch (PackageManager.NameNotFoundException | RuntimeException ex) {
            Logger.errorDefaultTag(className, strings[17]);
            // A failed lookup answers true, so callers treat the case as possibly multi-process.
            result = true;
        }

        return result;
    }

    public static String getCurrentProcessName(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(
            ActivityManager.class); // by class: the service name is hidden

        List<ActivityManager.RunningAppProcessInfo> processes =
            activityManager.getRunningAppProcesses();

        // With a null process list, or with no entry matching our pid, the method returns an empty
        // string, which never equals a real process name.
        if (processes == null) {
            Logger.warningDefaultTag(className, strings[32]);

            return "";
        }

        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.pid == android.os.Process.myPid()) {
                return process.processName;
            }
        }

        Logger.warningDefaultTag(className, strings[33]);

        return "";
    }

    public static String getServiceProcessName(Context context, String fullName) {
        String result = "";

        try {
            PackageInfo packageInfo = getPackageInfo(context, PackageManager.GET_SERVICES);

            if (packageInfo != null && packageInfo.services != null) {
                for (ServiceInfo serviceInfo : packageInfo.services) {
                    // Matches the exact full class name; the service's process name is returned as
                    // it is.
                    if (serviceInfo.name != null && serviceInfo.name.equals(fullName)) {
                        return serviceInfo.processName;
                    }
                }
            }

            // Logs the name that was not found between two fixed message parts from the table,
            // then returns the empty string.
            Logger.warningDefaultTag(className, strings[51] +
                fullName + strings[50]);

        } catch (PackageManager.NameNotFoundException | RuntimeException ex) {
            Logger.errorDefaultTag(className, strings[52]);
        }

        return result;
    }

    public static String getVersionName(Context context) {
        // The default from the table is kept only when the lookup fails; on success the result is
        // whatever versionName holds.
        String result = strings[19];

        try {
            PackageInfo packageInfo = getPackageInfo(context, 0);
            result = packageInfo.versionName;

        } catch (PackageManager.NameNotFoundException | RuntimeException ex) {
            Logger.errorWithThrowable(className, strings[18], ex);
        }

        return result;
    }

    public static String getDeviceModelName() {
        String manufacturer = Build.MANUFACTURER;

        // capitalize the first letter of the manufacturer
        if (Character.isLowerCase(manufacturer.charAt(0))) {
            // For example, manufacturer "samsung" and model "SM-G" give "Samsung SM-G". An empty
            // manufacturer would make charAt(0) throw.
            manufacturer = Character.toUpperCase(manufacturer.charAt(0)) + manufacturer.substring(1);
        }

        return manufacturer + " " + Build.MODEL;
    }

    public static String getSdkVersion() {
        // The API level as a decimal string, so level 30 gives "30".
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    /**
     * Return whether or not this activity should be included into the Apptimize experiences
     * @param activity Activity
     * @return True if the activity has a {@code @ApptimizeExplicitlyEnabled} annotation
     */
    public static boolean isExplicitlyEnabled(Activity activity) {
        // isAnnotationPresent only sees an annotation that is retained at runtime.
        return activity != null
                && activity.getClass().isAnnotationPresent(ApptimizeExplicitlyEnabled.class);
    }

    public static void runOnMainThread(BaseTask task) {
        // The task is wrapped, then posted to the main Looper when one exists; otherwise it is
        // submitted to ExecutorHolder.executor.
        Runnable runnable = new MainThreadRunnable(task);

        if (mainHandler != null) {
            mainHandler.post(runnable);
        } else {
            ExecutorHolder.executor.submit(runnable);
        }
    }

    public static File getExternalStorageFile() {
        File file = null;

        // guard against violations if StrictMode is enabled
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();

        try {
            file = new File(
                    Environment.getExternalStorageDirectory(), strings[49]);
        } finally {
            StrictMode.setThreadPolicy(policy);
        }

        return file;
    }

    public static void setTrafficStatsTag() {
        // The thread ID is truncated to int, so IDs beyond the int range wrap and can become
        // negative.
        int threadId = (int)Thread.currentThread().getId();

        do {
            // from TrafficStats docs:
            // Tags from 0xFFFFFF00 through 0xFFFFFFFF are reserved
            // and unavailable for reuse.
            if (threadId >= -256 && threadId <= -1) { // -256 = 0xffffff00
                threadId = threadId + 100;
            } else {
                break;
            }
        } while (true);

        TrafficStats.setThreadStatsTag(threadId);
    }

    /**
     * Puts the separator only between elements, so ["a","b","c"] with "," gives "a,b,c" and an
     * empty collection gives "".
     */
    public static String join(Collection<String> collection, String separator) {
        StringBuilder sb = new StringBuilder();
        Iterator<String> iterator = collection.iterator();

        while (iterator.hasNext()) {
            sb.append(iterator.next());

            // Stopping here after the last element keeps a trailing separator off the result.
            if (!iterator.hasNext()) {
                break;
            }

            sb.append(separator);
        }

        return sb.toString();
    }

    public static Date toDate(final Long unixTimestamp) {
        // The Long is passed to SafeDate unchanged, null included, with null as the second
        // argument.
        return new SafeDate(unixTimestamp, null);
    }
}
