/*
 * Sets up and runs a runtime that hooks Java methods in the current process. initialize calls
 * preloadClasses, then loadNativeSupport, which loads a class from an embedded dex file, creates
 * the dispatcher and loads a native library matched to the ABI and API level. It then asks the
 * dispatcher to initialize, runs verifyHooks and dispatcher.verify, and only then sets setupDone.
 * Hooks registered through the addHook family are kept per Method, and the dispatcher is asked to
 * hook a method the first time it gains a handler or a replacement. Hooked calls come in through
 * onMethodCalled, and dispatch runs either the replacement or each handler. The flags ready,
 * setupDone, paused, releaseMode and sandboxed feed getStatus and areHooksEnabled, which gate the
 * IfEnabled and argument-hook methods.
 */
package com.apptimize;

import android.content.Context;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

public class DebugConfig {
    /**
     * Failure reason from the last initialize, set through setSessionKey; initialize resets it to
     * null, and a successful run never sets it again, so it stays null after success.
     */
    private static String sessionKey;
    /**
     * Set only by markReady and never cleared here; getStatus and isPendingSetup read it.
     */
    private static boolean ready;
    /**
     * Becomes true only at the end of a successful initialize and is never reset here; while it is
     * false, areHooksEnabled always returns false.
     */
    private static boolean setupDone;
    /**
     * Holds the result of invokeSetup from the single run of startApptimize.
     */
    private static boolean loaded;
    private static boolean paused;
    private static boolean releaseMode;
    private static boolean sandboxed;
    /**
     * Volatile because onMethodCalled reads it on every hooked call without taking the class lock;
     * it only short-circuits calls whose receiver is a View.
     */
    private static volatile boolean suspended;
    /**
     * Entered and exited around each onMethodCalled; isDispatching reports whether its depth is
     * above zero.
     */
    private static final CallGuard callGuard;
    /**
     * The presence of a key means a hook was requested from the dispatcher, or was skipped because
     * a replacement already held it. Copy-on-write lists let dispatch iterate outside the lock
     * while handlers are added or removed.
     */
    private static Map<Method, CopyOnWriteArrayList<MethodHandlerBase>> hooksByMethod;
    /**
     * A replacement takes precedence over the handler list in dispatch, and while one exists
     * removeHook leaves the dispatcher hook in place.
     */
    private static Map<Method, MethodReplacement> replacementsByMethod;
    /**
     * Class loaded from the embedded dex by loadNativeSupport; invokeSetup and flush call static
     * methods on it by reflection, so it must be set before they run.
     */
    private static Class<?> apptimizeClass;
    /**
     * Set in loadNativeSupport before the native library is loaded. While it is null, addHook and
     * setReplacement only record entries and never ask for a hook.
     */
    private static Dispatcher dispatcher;
    /**
     * One-shot latch for startApptimize, set before any of its checks, so a first call that fails
     * still stops every later call.
     */
    private static boolean initStarted;
    public static String variantName;
    /**
     * dexChecked is set once the compatibility checks pass and before loading starts; after that
     * loadNativeSupport returns the cached dexReady, which is true only when the native loader
     * method succeeded.
     */
    private static boolean dexChecked;
    private static boolean dexReady;
    /**
     * Verdict flags that verifyHooks reads. A failing calendar probe clears hooksInstalled, and so
     * does resetIfHooksDisabled.
     */
    static boolean hooksInstalled;
    static boolean gcHooked;
    static boolean gcEnabled;
    private static final String[] decodedStrings;

    static {
        // Encoded string table; every entry is XOR-decoded once at class load.
        String[] strings = new String[164];
        for (int index = 0; index < strings.length; index++) {
            strings[index] = decode("");
        }
        decodedStrings = strings;
        sessionKey = null;
        ready = false;
        setupDone = false;
        loaded = false;
        paused = false;
        releaseMode = true;
        sandboxed = true;
        suspended = false;
        callGuard = new CallGuard();
        hooksByMethod = new HashMap<>();
        replacementsByMethod = new HashMap<>();
        apptimizeClass = null;
        initStarted = false;
        variantName = decode(isApi24OrAbove() ? "" : "");
        dexChecked = false;
        dexReady = false;
        hooksInstalled = false;
        gcHooked = false;
        gcEnabled = false;
    }

    /**
     * Each char is XORed with a key picked by its index modulo 5, so the key pattern repeats every
     * five chars; index 7, for example, uses the case-2 key. XOR with the same key undoes itself,
     * so the same function also encodes. Interning makes equal results share one String instance.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 85;
                    break;
                case 1:
                    key = 87;
                    break;
                case 2:
                    key = 87;
                    break;
                case 3:
                    key = 48;
                    break;
                default:
                    key = 32;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * pause and resume only flip the flag; the effect comes through areHooksEnabled, where pausing
     * switches the gate from releaseMode to sandboxed.
     */
    public static synchronized void pause() {
        paused = true;
    }

    public static synchronized void resume() {
        paused = false;
    }

    /**
     * Logs a warning only when release mode is turned off; turning it on is silent.
     */
    public static void setReleaseMode(boolean enabled) {
        releaseMode = enabled;
        if (!releaseMode) {
            Logger.warning(decodedStrings[92], decodedStrings[93]);
        }
    }

    public static void setSandboxed(boolean enabled) {
        sandboxed = enabled;
        if (!sandboxed) {
            Logger.warning(decodedStrings[23], decodedStrings[22]);
        }
    }

    public static void markReady() {
        ready = true;
    }

    /**
     * The order of checks matters. Not-ready wins over everything else, and the both-modes-off
     * case is reported even before setup. Trace with ready and setupDone true, releaseMode false
     * and sandboxed true: the second check fails, the third fails, release and sandboxed together
     * fails, release alone fails, so entry 16 is returned.
     */
    public static synchronized String getStatus() {
        if (!ready) {
            return decodedStrings[21];
        }
        if (!releaseMode && !sandboxed) {
            return decodedStrings[17];
        }
        if (!setupDone) {
            return decodedStrings[18];
        }
        if (releaseMode && sandboxed) {
            return decodedStrings[20];
        }
        if (releaseMode) {
            return decodedStrings[19];
        }
        return decodedStrings[16];
    }

    /**
     * After setup, hooks are enabled when running unpaused in release mode, or when paused with
     * sandboxed on. With releaseMode false and paused false, the final expression gives false
     * whatever sandboxed holds.
     */
    public static synchronized boolean areHooksEnabled() {
        if (!setupDone) {
            return false;
        }
        if (!paused && releaseMode) {
            return true;
        }
        return paused && sandboxed;
    }

    /**
     * True in the window between markReady and a successful initialize.
     */
    public static synchronized boolean isPendingSetup() {
        return ready && !setupDone;
    }

    public static synchronized boolean isSetUpInReleaseMode() {
        return setupDone && releaseMode;
    }

    public static synchronized boolean isAnyModeEnabled() {
        return releaseMode || sandboxed;
    }

    public static boolean isLoaded() {
        return loaded;
    }

    public static void suspendViewHooks() {
        suspended = true;
    }

    public static void resumeViewHooks() {
        suspended = false;
    }

    public static boolean isDispatching() {
        return callGuard.depth() > 0;
    }

    private static boolean isBlockedDevice() {
        return false;
    }

    /**
     * Returns whether the native support library is loaded. A true skipCompatibilityChecks, as
     * passed by startApptimize, skips the runtime and device checks; initialize passes false.
     */
    private static boolean loadNativeSupport(Context applicationContext, SdkContext sdkContext, boolean skipCompatibilityChecks) {
        // While MethodHandlerBase.flowGuard is nonzero, the method returns dexChecked at once and
        // does no work.
        int flowGuard = MethodHandlerBase.flowGuard;
        if (flowGuard != 0) {
            return dexChecked;
        }
        // Memoized result. Early returns at the API, runtime and device checks below do not set
        // dexChecked, so those checks run again on the next call.
        if (dexChecked) {
            return dexReady;
        }
        // Devices above API 29 are rejected before any file or class is touched.
        if (isApi30OrAbove()) {
            return false;
        }
        if (!skipCompatibilityChecks && RuntimeChecks.isUnsupportedRuntime()) {
            reportFlag(sdkContext, true, decodedStrings[145]);
            return false;
        }
        if (!skipCompatibilityChecks && isLollipopOrAbove() && isIncompatibleDevice(sdkContext)) {
            return false;
        }
        // Set before loading, so a load that fails below still makes every later call return
        // dexReady (false) without retrying.
        dexChecked = true;
        if (isBlockedDevice()) {
            sdkContext.getReporter().reportError(decodedStrings[133], decodedStrings[150], Build.BRAND + decodedStrings[132] + Build.MODEL);
            return false;
        }
        List<String> libraries = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        // Disk writes happen on the calling thread here. The previous policy returned by
        // allowThreadDiskWrites is restored in the outer finally on every exit path.
        StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskWrites();
        try {
            // Below Lollipop this whole block is skipped, libraries stays empty, and the
            // empty-list error below is reported.
            if (isLollipopOrAbove()) {
                apptimizeClass = loadDexClass(applicationContext, decodedStrings[156], decodedStrings[121]);
                if (apptimizeClass == null) {
                    return false;
                }
                // The dispatcher is published here, before any library loads, so it stays set even
                // when this method later returns false.
                DexHookDispatcher controller = new DexHookDispatcher(apptimizeClass, sdkContext);
                dispatcher = controller;
                // On ARM, the 64-bit candidate is added first when supported, then the 32-bit one,
                // and the loop below tries them in that order. Each one is picked by
                // useAlternateLibraries first, then by API bucket 23, 24–25, 26–27 or 28, with
                // every other level taking the latest set.
                if (Guard.supportsArm() || Guard.supportsArm64()) {
                    if (Guard.supportsArm64()) {
                        String library;
                        if (controller.useAlternateLibraries()) {
                            library = NativeLibsAlternate.arm64Library();
                        } else if (isApi23()) {
                            library = NativeLibsApi23.arm64Library();
                        } else if (isApi24Or25()) {
                            library = NativeLibsApi24.arm64Library();
                        } else if (isApi26Or27()) {
                            library = NativeLibsApi26.arm64Library();
                        } else if (isApi28()) {
                            library = NativeLibsApi28.arm64Library();
                        } else {
                            library = NativeLibsLatest.arm64Library();
                        }
                        // An empty candidate is skipped so that labels stays index-aligned with
                        // libraries; the debug log at success reads labels.get(index).
                        if (library.length() > 0) {
                            libraries.add(library);
                            String label;
                            if (controller.useAlternateLibraries()) {
                                label = decodedStrings[134];
                            } else if (isApi23()) {
                                label = decodedStrings[140];
                            } else if (isApi24Or25()) {
                                label = decodedStrings[137];
                            } else if (isApi26Or27()) {
                                label = decodedStrings[129];
                            } else if (isApi28()) {
                                label = decodedStrings[119];
                            } else {
                                label = decodedStrings[130];
                            }
                            labels.add(label);
                        }
                    }
                    String library;
                    if (controller.useAlternateLibraries()) {
                        library = NativeLibsAlternate.armLibrary();
                    } else if (isApi23()) {
                        library = NativeLibsApi23.armLibrary();
                    } else if (isApi24Or25()) {
                        library = NativeLibsApi24.armLibrary();
                    } else if (isApi26Or27()) {
                        library = NativeLibsApi26.armLibrary();
                    } else if (isApi28()) {
                        library = NativeLibsApi28.armLibrary();
                    } else {
                        library = NativeLibsLatest.armLibrary();
                    }
                    if (library.length() > 0) {
                        libraries.add(library);
                        String label;
                        if (controller.useAlternateLibraries()) {
                            label = decodedStrings[139];
                        } else if (isApi23()) {
                            label = decodedStrings[163];
                        } else if (isApi24Or25()) {
                            label = decodedStrings[161];
                        } else if (isApi26Or27()) {
                            label = decodedStrings[122];
                        } else if (isApi28()) {
                            label = decodedStrings[147];
                        } else {
                            label = decodedStrings[154];
                        }
                        labels.add(label);
                    }
                } else if (Guard.supportsX86() || Guard.supportsX86_64()) {
                    if (Guard.supportsX86_64()) {
                        String library;
                        if (controller.useAlternateLibraries()) {
                            library = NativeLibsAlternate.x86_64Library();
                        } else if (isApi23()) {
                            library = NativeLibsApi23.x86_64Library();
                        } else if (isApi24Or25()) {
                            library = NativeLibsApi24.x86_64Library();
                        } else if (isApi26Or27()) {
                            library = NativeLibsApi26.x86_64Library();
                        } else if (isApi28()) {
                            library = NativeLibsApi28.x86_64Library();
                        } else {
                            library = NativeLibsLatest.x86_64Library();
                        }
                        if (library.length() > 0) {
                            libraries.add(library);
                            String label;
                            if (controller.useAlternateLibraries()) {
                                label = decodedStrings[143];
                            } else if (isApi23()) {
                                label = decodedStrings[160];
                            } else if (isApi24Or25()) {
                                label = decodedStrings[138];
                            } else if (isApi26Or27()) {
                                label = decodedStrings[128];
                            } else if (isApi28()) {
                                label = decodedStrings[162];
                            } else {
                                label = decodedStrings[135];
                            }
                            labels.add(label);
                        }
                    }
                    String library;
                    if (controller.useAlternateLibraries()) {
                        library = NativeLibsAlternate.x86Library();
                    } else if (isApi23()) {
                        library = NativeLibsApi23.x86Library();
                    } else if (isApi24Or25()) {
                        library = NativeLibsApi24.x86Library();
                    } else if (isApi26Or27()) {
                        library = NativeLibsApi26.x86Library();
                    } else if (isApi28()) {
                        library = NativeLibsApi28.x86Library();
                    } else {
                        library = NativeLibsLatest.x86Library();
                    }
                    if (library.length() > 0) {
                        libraries.add(library);
                        String label;
                        if (controller.useAlternateLibraries()) {
                            label = decodedStrings[153];
                        } else if (isApi23()) {
                            label = decodedStrings[126];
                        } else if (isApi24Or25()) {
                            label = decodedStrings[159];
                        } else if (isApi26Or27()) {
                            label = decodedStrings[152];
                        } else if (isApi28()) {
                            label = decodedStrings[141];
                        } else {
                            label = decodedStrings[146];
                        }
                        labels.add(label);
                    }
                } else {
                    // Neither ABI family is supported, so the supported ABI list is reported and
                    // loading stops.
                    sdkContext.getReporter().reportError(decodedStrings[117], decodedStrings[124], Guard.supportedAbis());
                    return false;
                }
            }
            // The list is empty below Lollipop, or when every candidate for this device was an
            // empty string.
            if (libraries.isEmpty()) {
                sdkContext.getReporter().reportError(decodedStrings[149], decodedStrings[142], Guard.supportedAbis());
                return false;
            }
            // One file path is reused for every candidate: each attempt overwrites it, and the
            // inner finally deletes it whatever the outcome.
            File libraryFile = new File(applicationContext.getFilesDir().getPath(), decodedStrings[131]);
            try {
                for (int index = 0; index < libraries.size(); index++) {
                    // The stream is closed by try-with-resources before the loader method runs, so
                    // the file is fully written when its path is handed over.
                    try (OutputStream stream = new BufferedOutputStream(new FileOutputStream(libraryFile))) {
                        stream.write(Base64Util.decode(libraries.get(index)));
                    }
                    SdkProbe.probe(sdkContext);
                    try {
                        // Calls a static method on the dex class with the absolute file path. The
                        // first candidate that returns without throwing sets dexReady and ends the
                        // method.
                        apptimizeClass.getMethod(decodedStrings[127], String.class).invoke(null, libraryFile.getAbsolutePath());
                        dexReady = true;
                        Logger.debug(decodedStrings[120], decodedStrings[157] + labels.get(index));
                        return true;
                    } catch (InvocationTargetException e) {
                        // Fall through to the next candidate; only the last failure is reported.
                        if (index == libraries.size() - 1) {
                            throw e;
                        }
                    }
                }
                return false;
            } catch (IOException e) {
                // IOException comes from writing the file. NoSuchMethodException and
                // IllegalAccessException come from the reflective lookup.
                // InvocationTargetException arrives only from the last candidate, rethrown above.
                sdkContext.getReporter().reportError(decodedStrings[144], decodedStrings[136] + e.getClass().getName() + decodedStrings[155], DeviceIds.stackTrace(e));
                return false;
            } catch (NoSuchMethodException e) {
                sdkContext.getReporter().reportError(decodedStrings[158], decodedStrings[118], DeviceIds.stackTrace(e));
                return false;
            } catch (IllegalAccessException e) {
                sdkContext.getReporter().reportError(decodedStrings[125], decodedStrings[123], DeviceIds.stackTrace(e));
                return false;
            } catch (InvocationTargetException e) {
                sdkContext.getReporter().reportError(decodedStrings[148], decodedStrings[151], DeviceIds.stackTrace(e));
                return false;
            } finally {
                libraryFile.delete();
            }
        } finally {
            StrictMode.setThreadPolicy(threadPolicy);
        }
    }

    /**
     * Records a failure reason and appends the dispatcher description when there is one, so the
     * key shows which backend failed.
     */
    private static synchronized void setSessionKey(String key) {
        sessionKey = key;
        if (dispatcher != null && dispatcher.getDescription() != null) {
            sessionKey = sessionKey + "" + dispatcher.getDescription();
        }
        Logger.debug(decodedStrings[7], decodedStrings[6] + sessionKey);
    }

    public static synchronized String getSessionKey() {
        return sessionKey;
    }

    /**
     * Runs the setup chain in order, and each failing step records its own reason through
     * setSessionKey. Because loadNativeSupport has already succeeded with full checks, the nested
     * startApptimize call gets the cached dexReady and goes on to invokeSetup.
     */
    public static synchronized boolean initialize(Context context, SdkContext sdkContext, boolean force, String appID, String preferencesKey) {
        sessionKey = null;
        // A build flag can turn the whole runtime off on Lollipop and above before anything is
        // loaded.
        if (isLollipopOrAbove() && BuildConfig.disabledOnArt) {
            setSessionKey(decodedStrings[90]);
            return false;
        }
        preloadClasses();
        if (!loadNativeSupport(context, sdkContext, false)) {
            setSessionKey(decodedStrings[88]);
            return false;
        }
        if (appID != null) {
            startApptimize(sdkContext, context, appID, preferencesKey);
        }
        // A null dispatcher is possible when loadNativeSupport returned through its flowGuard
        // shortcut without creating one.
        if (dispatcher == null || !dispatcher.isAvailable()) {
            setSessionKey(decodedStrings[87]);
            return false;
        }
        // The finally releases the dispatcher whether these steps pass, fail or throw. It runs
        // only after isAvailable succeeded, so the dispatcher is known to be non-null.
        try {
            if (!dispatcher.initialize(context, force)) {
                setSessionKey(decodedStrings[91]);
                return false;
            }
            if (!verifyHooks()) {
                setSessionKey(decodedStrings[89]);
                return false;
            }
            if (!dispatcher.verify()) {
                setSessionKey(decodedStrings[86]);
                return false;
            }
            PostInstall.run();
        } finally {
            dispatcher.release();
        }
        // Reached only when PostInstall.run returns normally, and this is the only place setupDone
        // becomes true.
        setupDone = true;
        return true;
    }

    /**
     * Only active when BuildConfig.dumpTraceLogs is set. It logs each line with a running counter,
     * sleeps 1 ms per line, and deletes the file after a full read. An exception is logged and
     * leaves the file in place.
     */
    public static void dumpTraceLog(String path) {
        // Read once at entry; a nonzero value stops the read loop after the first line.
        int loopGuard = MethodHandlerBase.loopGuard;
        if (BuildConfig.dumpTraceLogs) {
            try {
                File traceLog = new File(path);
                if (traceLog.exists()) {
                    Logger.debug(decodedStrings[114], decodedStrings[111]);
                    try (BufferedReader bufferedReader = new BufferedReader(new FileReader(traceLog))) {
                        int lineNumber = 0;
                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            Logger.debug(decodedStrings[115], decodedStrings[116] + lineNumber++ + "" + line);
                            TimeUnit.MILLISECONDS.sleep(1L);
                            if (loopGuard != 0) {
                                break;
                            }
                        }
                    }
                    traceLog.delete();
                    return;
                }
            } catch (Exception e) {
                Logger.debug(decodedStrings[113], decodedStrings[112] + Log.getStackTraceString(e));
            }
        }
    }

    // Loads these classes up front; missing ones are ignored.
    private static void preloadClasses() {
        // A single try covers every lookup, so the first class that fails to load skips all the
        // lookups after it.
        try {
            Class.forName(decodedStrings[55]);
            Class.forName(decodedStrings[53]);
            Class.forName(decodedStrings[60]);
            Class.forName(decodedStrings[36]);
            Class.forName(decodedStrings[61]);
            Class.forName(decodedStrings[48]);
            Class.forName(decodedStrings[47]);
            Class.forName(decodedStrings[41]);
            Class.forName(decodedStrings[62]);
            Class.forName(decodedStrings[43]);
            Class.forName(decodedStrings[51]);
            Class.forName(decodedStrings[37]);
            Class.forName(decodedStrings[63]);
            Class.forName(decodedStrings[38]);
            Class.forName(decodedStrings[50]);
            Class.forName(decodedStrings[57]);
            Class.forName(decodedStrings[54]);
            Class.forName(decodedStrings[59]);
            Class.forName(decodedStrings[52]);
            Class.forName(decodedStrings[58]);
            Class.forName(decodedStrings[44]);
            Class.forName(decodedStrings[45]);
            Class.forName(decodedStrings[39]);
            Class.forName(decodedStrings[49]);
            Class.forName(decodedStrings[40]);
            Class.forName(decodedStrings[42]);
            Class.forName(decodedStrings[56]);
            Class.forName(decodedStrings[35]);
            Class.forName(decodedStrings[46]);
        } catch (Exception e) {
        }
    }

    /**
     * When hooks are not enabled, requests a GC on Lollipop and above and clears hooksInstalled,
     * so a later verifyHooks run reports failure.
     */
    static void resetIfHooksDisabled() {
        if (!areHooksEnabled()) {
            if (isLollipopOrAbove()) {
                Runtime.getRuntime().gc();
            }
            hooksInstalled = false;
        }
    }

    // Installs test hooks on known methods and checks that they fired.
    private static boolean verifyHooks() {
        try {
            // addHook is called directly, so this priority-1 probe is registered whatever
            // areHooksEnabled says; probeValue then drives a call through the hooked method.
            addHook(ReflectionUtil.declaredMethod(HookProbeTarget.class, String.class), new ProbeHook(), 1, false);
            HookProbeTarget.probeValue(decodedStrings[4]);
            boolean checkCalendarFields = true;
            // The calendar-change probe runs only on API 21–23, and there loopGuard decides
            // whether the field probe follows. On every other level checkCalendarFields stays
            // true.
            if (isApi21Or22() || isApi23()) {
                Method getFieldMethod = GregorianCalendar.class.getDeclaredMethod(decodedStrings[3]);
                MethodHandlerBase getFieldHook = addHook(getFieldMethod, new CalendarChangeHook(), 0, false);
                new GregorianCalendar().setGregorianChange(new Date());
                removeHookIfEnabled(getFieldMethod, getFieldHook);
                new GregorianCalendar().setGregorianChange(new Date());
                checkCalendarFields = MethodHandlerBase.loopGuard != 0;
            }
            if (checkCalendarFields) {
                Method notifyMethod = GregorianCalendar.class.getDeclaredMethod(decodedStrings[5], int.class, int.class);
                Method triggerMethod = GregorianCalendar.class.getDeclaredMethod(decodedStrings[1]);
                if (notifyMethod != null && triggerMethod != null) {
                    MethodHandlerBase notifyHook = addHook(notifyMethod, new CalendarFieldHook(), 0, false);
                    try {
                        // The accessibility flags are saved so they can be restored after the two
                        // invokes. If an invoke throws, the catch clears hooksInstalled and the
                        // flags are not restored.
                        boolean storedTrigger = triggerMethod.isAccessible();
                        boolean storedNotify = notifyMethod.isAccessible();
                        triggerMethod.setAccessible(true);
                        notifyMethod.setAccessible(true);
                        triggerMethod.invoke(new GregorianCalendar());
                        removeHookIfEnabled(notifyMethod, notifyHook);
                        triggerMethod.invoke(new GregorianCalendar());
                        triggerMethod.setAccessible(storedTrigger);
                        notifyMethod.setAccessible(storedNotify);
                    } catch (Exception e) {
                        hooksInstalled = false;
                    }
                }
            }
            if (!hooksInstalled) {
                return false;
            }
            // Passing needs all three flags true: hooksInstalled, gcHooked and gcEnabled.
            return gcHooked && gcEnabled;
        } catch (AssertionError | NoSuchMethodException e) {
            Logger.errorWithThrowable(decodedStrings[2], decodedStrings[0], e);
            return false;
        }
    }

    /**
     * Runs at most once per process because of initStarted. If the class named by entry 82 can be
     * found, it logs and returns without loading anything.
     */
    public static synchronized void startApptimize(SdkContext sdkContext, Context context, String appID, String preferencesKey) {
        if (initStarted) {
            return;
        }
        initStarted = true;
        try {
            if (Class.forName(decodedStrings[82]) != null) {
                Logger.debug(decodedStrings[83], decodedStrings[81]);
                return;
            }
        } catch (ClassNotFoundException e) {
        }
        // Passes true to skip the runtime and device checks; when initialize has already run
        // loadNativeSupport, this returns the cached dexReady.
        if (!loadNativeSupport(context, sdkContext, true)) {
            Logger.debug(decodedStrings[84], decodedStrings[85]);
            return;
        }
        loaded = invokeSetup(sdkContext, appID, preferencesKey);
    }

    /**
     * Calls a static two-String method on the dex class and unboxes its Boolean result. Each
     * reflective failure is reported with its stack trace and gives false. It is reached only
     * after loadNativeSupport returned true.
     */
    private static boolean invokeSetup(SdkContext sdkContext, String appID, String preferencesKey) {
        try {
            boolean isLoaded = (Boolean) apptimizeClass.getMethod(decodedStrings[98], String.class, String.class).invoke(null, appID, preferencesKey);
            Logger.debug(decodedStrings[104], decodedStrings[97] + isLoaded + decodedStrings[99] + appID + decodedStrings[102] + preferencesKey);
            return isLoaded;
        } catch (NoSuchMethodException nsme) {
            sdkContext.getReporter().reportError(decodedStrings[96], decodedStrings[100], DeviceIds.stackTrace(nsme));
            return false;
        } catch (IllegalAccessException iae) {
            sdkContext.getReporter().reportError(decodedStrings[95], decodedStrings[94], DeviceIds.stackTrace(iae));
            return false;
        } catch (InvocationTargetException ite) {
            sdkContext.getReporter().reportError(decodedStrings[103], decodedStrings[101], DeviceIds.stackTrace(ite));
            return false;
        }
    }

    /**
     * Both methods do nothing unless BuildConfig.debugFlush is set; flushAll passes -1 as the
     * count.
     */
    public static void flushAll() {
        if (BuildConfig.debugFlush) {
            flush(-1);
        }
    }

    /**
     * Posts a FlushTask, logs the caller's stack at verbose level, then forwards the count to a
     * static int method on the dex class. Any exception, including one from a still-null class
     * reference, is only logged.
     */
    public static void flush(int flushed) {
        if (BuildConfig.debugFlush) {
            ApiCallThread.post(new FlushTask());
            Logger.verbose(decodedStrings[80], decodedStrings[79] + Log.getStackTraceString(new Throwable()));
            try {
                apptimizeClass.getMethod(decodedStrings[78], int.class).invoke(null, flushed);
            } catch (Exception e) {
                Logger.verbose(decodedStrings[76], decodedStrings[77] + e);
            }
        }
    }

    /**
     * The first handler for a method asks the dispatcher to hook it, unless a replacement already
     * caused that. The list allows duplicates, so adding the same handler twice makes dispatch
     * call it twice. The handler is returned so callers can pass it to removeHook later.
     */
    static synchronized MethodHandlerBase addHook(Method method, MethodHandlerBase hookBase, int priority, boolean isHighImpact) {
        int flowGuard = MethodHandlerBase.flowGuard;
        if (flowGuard == 0) {
            if (!hooksByMethod.containsKey(method)) {
                if (dispatcher != null && !replacementsByMethod.containsKey(method)) {
                    dispatcher.hook(method, priority, isHighImpact);
                }
                hooksByMethod.put(method, new CopyOnWriteArrayList<>());
            }
            hooksByMethod.get(method).add(hookBase);
        }
        // While flowGuard is nonzero nothing is registered, and only Counter.value is incremented.
        if (flowGuard != 0) {
            int count = Counter.value;
            count++;
            Counter.value = count;
        }
        return hookBase;
    }

    public static synchronized void addHookIfEnabled(Method method, MethodHandlerBase hookBase) {
        if (!areHooksEnabled()) {
            return;
        }
        addHook(method, hookBase, 0, false);
    }

    /**
     * Removes one occurrence of the handler. Once the list is empty and the API is above 23, the
     * key is dropped and the dispatcher unhooks the method, unless a replacement still depends on
     * that hook.
     */
    static synchronized void removeHook(Method method, MethodHandlerBase hookBase) {
        CopyOnWriteArrayList<MethodHandlerBase> handlers = hooksByMethod.get(method);
        if (handlers == null) {
            return;
        }
        handlers.remove(hookBase);
        if (handlers.size() != 0) {
            return;
        }
        // On API 23 and below, the empty list stays in the map and the method stays hooked, so
        // addHookOnce later treats the method as already handled.
        if (isApi23OrBelow()) {
            return;
        }
        hooksByMethod.remove(method);
        if (dispatcher == null) {
            return;
        }
        if (replacementsByMethod.containsKey(method)) {
            return;
        }
        dispatcher.unhook(method);
    }

    public static synchronized void removeHookIfEnabled(Method method, MethodHandlerBase hookBase) {
        if (!areHooksEnabled()) {
            return;
        }
        removeHook(method, hookBase);
    }

    /**
     * The parameter count becomes the hook priority, for example 2 for a method taking (int,
     * String). More than seven parameters throws, but only when hooks are enabled, because the
     * gate is checked first.
     */
    public static synchronized void addArgumentHook(Method method, MethodHandlerBase hookBase) {
        if (!areHooksEnabled()) {
            return;
        }
        Class<?>[] parameterTypes = method.getParameterTypes();
        if (parameterTypes.length > 7) {
            throw new IllegalArgumentException(decodedStrings[34]);
        }
        addHook(method, hookBase, parameterTypes.length, false);
    }

    /**
     * Only an absent key counts as new, so a method whose list was emptied but kept on API 23 and
     * below is skipped.
     */
    public static synchronized void addHookOnce(Method method, MethodHandlerBase hookBase) {
        if (!hooksByMethod.containsKey(method)) {
            addHookIfEnabled(method, hookBase);
        }
    }

    public static synchronized void addArgumentHookOnce(Method method, MethodHandlerBase hookBase) {
        if (!hooksByMethod.containsKey(method)) {
            addArgumentHook(method, hookBase);
        }
    }

    /**
     * Returns false only when the method cannot be found; it returns true even when hooks are
     * disabled and nothing was registered. The IllegalArgumentException for more than seven
     * parameters propagates.
     */
    public static boolean hookMethod(MethodHandlerBase hookBase, Class<?> objectClass, String methodName, Class<?>... argClasses) {
        try {
            addArgumentHook(ReflectionUtil.findMethod(objectClass, methodName, argClasses), hookBase);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /**
     * Walks from clazz up the superclass chain until getSuperclass returns null. Each matching
     * declared Method, including each overload and each override at every level, is a separate key
     * handled by addHookOnce.
     */
    public static void hookAllNamed(Class<?> clazz, String methodName, MethodHandlerBase hook) {
        int loopGuard = MethodHandlerBase.loopGuard;
        if (clazz == null) {
            return;
        }
        for (Method method : clazz.getDeclaredMethods()) {
            if (method.getName().equals(methodName)) {
                addHookOnce(method, hook);
            }
            // A nonzero loopGuard stops the scan after the first declared method of each class,
            // but the recursion still reaches the superclasses.
            if (loopGuard != 0) {
                break;
            }
        }
        hookAllNamed(clazz.getSuperclass(), methodName, hook);
    }

    /**
     * Installs or overwrites the replacement for a method. The dispatcher is asked to hook only
     * when neither map already holds the method, so a method gets one dispatcher hook however its
     * replacement and handlers are combined.
     */
    static synchronized void setReplacement(Method method, MethodReplacement methodReplacement) {
        int flowGuard = MethodHandlerBase.flowGuard;
        if (flowGuard == 0) {
            if (dispatcher != null && !replacementsByMethod.containsKey(method) && !hooksByMethod.containsKey(method)) {
                dispatcher.hook(method, 0, false);
            }
            replacementsByMethod.put(method, methodReplacement);
        }
        // Whenever Counter.value is nonzero, flowGuard is incremented and published, and from then
        // on addHook, setReplacement and loadNativeSupport take their guard paths.
        if (Counter.value != 0) {
            flowGuard++;
            MethodHandlerBase.flowGuard = flowGuard;
        }
    }

    /**
     * Entry for hooked calls. The call is tracked by callGuard and handed to SafeInvoker as a
     * HookedCall, with originalReturn passed alongside.
     */
    public static Object onMethodCalled(Object receiver, Method method, Object originalReturn, Object... args) {
        // While view hooks are suspended, calls on View receivers return the original value
        // without entering callGuard.
        if (suspended && receiver instanceof View) {
            return originalReturn;
        }
        try {
            callGuard.enter();
            return SafeInvoker.invoke(decodedStrings[75], originalReturn, new HookedCall(method, receiver, args, originalReturn), false);
        } finally {
            callGuard.exit();
        }
    }

    // entry of the bbb trampoline: a hooked call that has no original return value to pass on
    public static Object invokeHooked(Object receiver, Method method, Object... args) {
        return onMethodCalled(receiver, method, null, args);
    }

    /**
     * Looks up the replacement and handlers under the class lock, then runs them without holding
     * it, so handlers can add or remove hooks. The copy-on-write iterator means a handler added
     * during this call is not run until the next one.
     */
    private static Object dispatch(Object receiver, Method method, Object originalReturn, Object[] args) {
        int loopGuard = MethodHandlerBase.loopGuard;
        if (DebugHooks.tracer != null) {
            DebugHooks.tracer.enter(method, args.length);
        }
        try {
            MethodReplacement replacement;
            CopyOnWriteArrayList<MethodHandlerBase> hooks;
            synchronized (DebugConfig.class) {
                replacement = replacementsByMethod.get(method);
                hooks = hooksByMethod.get(method);
            }
            // A replacement short-circuits: its result is returned and no handlers run.
            if (replacement != null) {
                return replacement.replace(method, receiver, originalReturn);
            }
            // Handler return values are ignored, and the method always returns originalReturn
            // unless a replacement exists. A nonzero loopGuard stops after the first handler.
            if (hooks != null) {
                Iterator<MethodHandlerBase> iterator = hooks.iterator();
                while (iterator.hasNext()) {
                    iterator.next().handle(method, receiver, args, originalReturn);
                    if (loopGuard != 0) {
                        break;
                    }
                }
            }
            return originalReturn;
        } finally {
            if (DebugHooks.tracer != null) {
                DebugHooks.tracer.exit();
            }
        }
    }

    static boolean isLollipopOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Checks run in order, and the first match decides and reports the reason through reportFlag.
     * Below API 28, the last manufacturer check is never reached and the result is false.
     */
    static boolean isIncompatibleDevice(SdkContext sdkContext) {
        if (isApi30OrAbove()) {
            return reportFlag(sdkContext, true, decodedStrings[67]);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // On API 23 and up, a static int field of Build.VERSION is read by reflection; a
                // nonzero value, or any failure to read it, marks the device incompatible.
                if (Build.VERSION.class.getField(decodedStrings[74]).getInt(null) != 0) {
                    return reportFlag(sdkContext, true, decodedStrings[66]);
                }
            } catch (Exception e) {
                return reportFlag(sdkContext, true, decodedStrings[70]);
            }
        }
        if (isFlaggedModel()) {
            // A flagged model counts as incompatible only when RuntimeChecks.isModelAllowed is
            // false; if it is allowed, reportFlag returns false without reporting, and no later
            // check runs.
            return reportFlag(sdkContext, !RuntimeChecks.isModelAllowed(), decodedStrings[73]);
        }
        if (Build.MANUFACTURER.toLowerCase().startsWith(decodedStrings[65])) {
            return reportFlag(sdkContext, true, decodedStrings[71]);
        }
        if (isApi24Or25() && (Build.MANUFACTURER.toLowerCase().startsWith(decodedStrings[68]) || Build.MANUFACTURER.toLowerCase().startsWith(decodedStrings[72]))) {
            return reportFlag(sdkContext, true, decodedStrings[71]);
        }
        if (!isApi28OrAbove()) {
            return false;
        }
        if (Build.MANUFACTURER.toLowerCase().startsWith(decodedStrings[64]) || Build.MANUFACTURER.toLowerCase().startsWith(decodedStrings[69])) {
            return reportFlag(sdkContext, true, decodedStrings[71]);
        }
        return false;
    }

    /**
     * Logs and reports a DEVICE_INCOMPATIBLE event only when the condition is true, and returns
     * the condition so callers can return it directly.
     */
    private static boolean reportFlag(SdkContext sdkContext, boolean errorCondition, String reason) {
        if (errorCondition) {
            Logger.debug(decodedStrings[25], decodedStrings[26] + reason);
            sdkContext.getReporter().reportEvent(SdkEventType.DEVICE_INCOMPATIBLE, new ErrorMap(reason));
        }
        return errorCondition;
    }

    /**
     * Matches by manufacturer prefix, then by any of six model substrings, with both values
     * lowercased first.
     */
    public static boolean isPrefixVendorModel() {
        String model = Build.MODEL.toLowerCase();
        return Build.MANUFACTURER.toLowerCase().startsWith(decodedStrings[28]) && (model.contains(decodedStrings[32]) || model.contains(decodedStrings[27]) || model.contains(decodedStrings[30]) || model.contains(decodedStrings[33]) || model.contains(decodedStrings[31]) || model.contains(decodedStrings[29]));
    }

    public static boolean isFlaggedModel() {
        return isExactVendorModel() || isPrefixVendorModel();
    }

    /**
     * Unlike isPrefixVendorModel, the manufacturer has to match exactly, and any of five model
     * substrings is enough.
     */
    public static boolean isExactVendorModel() {
        String model = Build.MODEL.toLowerCase();
        return Build.MANUFACTURER.toLowerCase().equals(decodedStrings[105]) && (model.contains(decodedStrings[108]) || model.contains(decodedStrings[106]) || model.contains(decodedStrings[107]) || model.contains(decodedStrings[109]) || model.contains(decodedStrings[110]));
    }

    static boolean isApi21Or22() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    static boolean isApi23() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.M;
    }

    /**
     * Also true for every level below Lollipop.
     */
    static boolean isApi23OrBelow() {
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.M;
    }

    static boolean isApi24Or25() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.N || Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1;
    }

    static boolean isApi24OrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    static boolean isApi26Or27() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.O || Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1;
    }

    static boolean isApi28() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.P;
    }

    static boolean isApi28OrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /**
     * Q is API 29, so the strict comparison makes this true from API 30 upward.
     */
    static boolean isApi30OrAbove() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.Q;
    }

    // Writes the encoded dex into a cached jar and loads the entry class through a reflectively created loader.
    private static Class<?> loadDexClass(Context context, String encodedDex, String version) {
        // The current policy is captured before relaxing it on Oreo and above, and the finally
        // restores it on every exit path.
        StrictMode.ThreadPolicy threadPolicy = StrictMode.getThreadPolicy();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            StrictMode.setThreadPolicy(StrictModePolicies.relaxed());
        }
        try {
            byte[] dexBytes = Base64Util.decode(encodedDex);
            // The cache name includes the version argument, so a different version writes a new
            // jar, while an existing file for the same version is reused without rewriting.
            File file = new File(context.getCacheDir(), decodedStrings[11] + version + decodedStrings[12]);
            Object loader = file;
            if (MethodHandlerBase.flowGuard == 0) {
                if (!file.exists()) {
                    // The jar is written to a temporary file and then renamed, so the final name
                    // never points at a partly written archive.
                    File tempFile = File.createTempFile(decodedStrings[13], decodedStrings[15], context.getCacheDir());
                    try (JarOutputStream stream = new JarOutputStream(new FileOutputStream(tempFile))) {
                        stream.putNextEntry(new JarEntry(decodedStrings[8]));
                        stream.write(dexBytes);
                        stream.closeEntry();
                    }
                    tempFile.renameTo(file);
                }
                // The loader is built from the jar path, the cache directory, a null third
                // argument and this class's loader as parent.
                loader = Class.forName(decodedStrings[10])
                        .getConstructor(String.class, String.class, String.class, ClassLoader.class)
                        .newInstance(file.getPath(), context.getCacheDir().getAbsolutePath(), null,
                                DebugConfig.class.getClassLoader());
            }
            // Every reflective or I/O failure gives null, which loadNativeSupport treats as
            // failure.
            return (Class<?>) loader.getClass().getMethod(decodedStrings[14], String.class).invoke(loader, decodedStrings[9]);
        } catch (ClassNotFoundException e) {
            return null;
        } catch (InvocationTargetException e) {
            return null;
        } catch (InstantiationException e) {
            return null;
        } catch (NoSuchMethodException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            StrictMode.setThreadPolicy(threadPolicy);
        }
    }

    static String getResourceName() {
        return decodedStrings[24];
    }

    /**
     * False when no dispatcher has been created yet.
     */
    public static boolean isDispatcherAvailable() {
        return dispatcher != null ? dispatcher.isAvailable() : false;
    }

    /**
     * initialize already releases the dispatcher in its finally; this allows a separate release
     * and does nothing before a dispatcher exists.
     */
    public static void releaseDispatcher() {
        if (dispatcher != null) {
            dispatcher.release();
        }
    }

    /**
     * Package-level route into the private dispatch, with the same arguments in the same order.
     */
    static Object dispatchHooked(Object receiver, Method method, Object originalReturn, Object[] args) {
        return dispatch(receiver, method, originalReturn, args);
    }
}
