/*
 * Keeps a versioned StateChange of experiment entries; its state-changing methods are synchronized
 * on the instance. The constructor registers sync and state handlers on an ExperimentManager,
 * builds a ValueTracker and an SdkThreadInvoker whose targets are this class's own methods found
 * by reflection, and then starts the manager. State changes arrive through applyState,
 * recordEnrollment, removeEntry, applyDouble, revertDouble and replaceState, and most of them then
 * report elapsed(), which is an Adler-32 checksum of the normalized serialized state. After stop2,
 * most of these mutators return without changing anything.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

/**
 * Keeps the versioned sync state and applies changes to it.
 */

public class SyncManager implements  Stopwatch {

    /**
     * Message and binding-name strings, read by index and built once in the static block.
     */
    private static final String[] strings;
    final static String logTag;
    static {
        String[] encoded = new String[] {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        strings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            // Positions cycle through five keys, so position 7 uses the same key as position 2.
            for (int position = 0; position < chars.length; position++) {
                int key;
                switch (position % 5) {
                    case 0:
                        key = 102;
                        break;
                    case 1:
                        key = 75;
                        break;
                    case 2:
                        key = 14;
                        break;
                    case 3:
                        key = 114;
                        break;
                    default:
                        key = 125;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
            }
            strings[index] = new String(chars).intern();
        }
        logTag = SyncManager.class.getSimpleName();
    }


    private final ExperimentManager scheduler;
    StateChange state = new StateChange();
    /**
     * The highest version that applyState has accepted; it starts at -1, so any first version of 0
     * or above counts as newer.
     */
    long lastVersion = -1;
    private SdkThreadInvoker eventSender;
    private ValueTracker reporter;
    private SdkContext context;
    /**
     * Written by stop2; once it is true, the guarded mutators return before touching state.
     */
    private volatile boolean stopped = false;

    /**
     * Set up standard services and start
     */
    public SyncManager(JsonFileStore storage, SdkContext context) {
        this.context = context;


        scheduler = new ExperimentManager(this, storage, context);
        scheduler.addHandler(ExperimentManager.SYNC_EVENT, new SyncCallback(this, context));
        scheduler.addHandler(ExperimentManager.STATE_EVENT, new ChecksumPublishTask(this));
        scheduler.addHandler(ExperimentManager.SYNC_EVENT, new ReportCallback(this, context));

        // The methods registered here are invoked reflectively
        try {
            // Each binding name maps to a method of this class; the two (String, double) targets
            // come from doubleBinder, where index 0 is applyDouble and index 1 is revertDouble
            // because the names are sorted.
            reporter = new ValueTrackerBuilder(this).add(strings[10], ReflectionUtil.declaredMethod(SyncManager.class, long.class)).add(strings[7], doubleBinder(0)).add(strings[9], doubleBinder(1)).build(context.getDispatcher());
            eventSender = new SdkThreadInvokerBuilder(this).add(strings[8], ReflectionUtil.declaredMethod(SyncManager.class, Map.class)).build(context.getDispatcher());
        } catch (NoSuchMethodException e) {
            // A failed lookup is logged, and construction still goes on to start().
            Logger.errorWithThrowableDefaultTag(logTag, strings[6], e);
        }

        // Called only after the handlers have been registered, so the manager starts with them in
        // place.
        this.start();
    }

    @Override
    public long elapsed() {
        // Despite its name, this returns a checksum of the current state, not a time; if
        // serialization fails, it logs, reports the error and returns 0.
        try {
            return CodecUtils.adler32Of(JsonMaps.normalize(state.serialize()));
        } catch (JSONException e) {
            Logger.errorWithThrowable(logTag, strings[11], e);
            context.getErrorReporter().report(SdkEventType.JSON_ERROR, e);
            return 0;
        }
    }

    @Override
    public void start() {
        scheduler.start();
    }

    @Override
    public void resume() {
        context.getDispatcher().checkThread();
        scheduler.restart();
    }

    @Override
    public void stop() {
        context.getDispatcher().checkThread();
        // Nothing is stopped here: the current checksum is published through the reporter, and the
        // actual shutdown is done by stop2.
        reporter.publish(this.elapsed());
    }

    public synchronized void stop2() {
        // The flag is set under the same lock the guarded mutators take, so once stop2 returns,
        // none of them can change state.
        stopped = true;
        scheduler.stop();
    }

    /** Provide the current state */
    protected synchronized StateChange getState() {
        return state;
    }

    /** Provide the last known version */
    protected synchronized long getVersion() {
        return lastVersion;
    }

    /** Change state to match provided one if it is newer. */
    protected synchronized void applyState(StateChange newState) {
        if(stopped){
            return;
        }
        context.getDispatcher().checkThread();
        // A negative incoming version is treated as a caller error and throws, unlike an older
        // version, which is only logged.
        if (newState.getVersion() < 0) {
            throw new IllegalStateException(strings[1]);
        }

        // Only a strictly newer version gets past these checks; for example, with lastVersion 4,
        // an incoming 3 logs an error, 4 logs a warning, and 5 proceeds.
        if (newState.getVersion() < lastVersion) {
            // This is a problem, the incoming version number is smaller than our stored one
            Logger.errorDefaultTag(logTag, strings[0]);
            return;
        }

        if (newState.getVersion() == lastVersion) {
            Logger.warning(logTag, strings[2]);
            return;
        }

        // lastVersion advances here even when the merge below leaves the state unchanged.
        lastVersion = newState.getVersion();

        // Keep only the current entries whose ids do not appear in the incoming state
        Set<Object> incomingIds = new HashSet<Object>();
        for (Entry entry : newState.getEntries()) {
            // Matching relies on the ids' equals and hashCode, because the set holds them as plain
            // Objects.
            incomingIds.add(entry.info.getId());
        }
        // foundMatch becomes true when at least one current entry shares an id with the incoming
        // state, and newEntries holds the current entries minus those; for example, current ids
        // {1,2} against incoming {2,3} gives [1] and true.
        boolean foundMatch = false;
        List<Entry> newEntries = new ArrayList<Entry>();
        for (Entry entry : state.getEntries()) {
            if (incomingIds.contains(entry.info.getId())) {
                foundMatch = true;
            } else {
                newEntries.add(entry);
            }
        }

        // Calculate new merged state
        if (foundMatch) {
            if (this.state.getVersion() != newState.getVersion()) {
                // The full entry map is kept and only the list is filtered; for example, state
                // version 3 merged with incoming version 7 yields version 4, not 7.
                this.state = new StateChange(this.state.getEntryMap(), newEntries, this.state.getVersion() + 1);
            } else if (!newEntries.equals(this.state.getEntries())) {
                long version = this.state.getVersion();
                // When the versions are equal, the version rises only if some entries remain, so a
                // merge that empties the list keeps the old version.
                if (!newEntries.isEmpty()) {
                    version++;
                }
                this.state = new StateChange(this.state.getEntryMap(), newEntries, version);
            }
        }

        // The checksum is reported for every accepted newer version, even when no merge took
        // place.
        reporter.update(this.elapsed());

    }

    /** Remove the specified entry from current state */
    protected synchronized void removeEntry(long localId) {
        // Logged before the stopped check, so calls made after stop2 still show up in the event
        // log.
        EventLogger.logEventWithStack(strings[12], localId);

        if(stopped){
            return;
        }

        // localId is boxed to a Long for the lookup; an unknown id logs a null entry and returns
        // without a version change.
        Entry entry = this.state.getEntryMap().get(localId);
        EventLogger.logEvent(strings[13], entry);
        if (entry == null) {
            return;
        }

        entry.remove();
        // bumpVersion keeps the same map and list and only raises the version by one.
        bumpVersion();

        this.reporter.call(strings[14], this.elapsed(), new Object[]{localId});
    }

    protected synchronized void applyDouble(String identifier, double value) {
        if(stopped){
            return;
        }

        // Every entry in the map gets the value, and the version then rises exactly once per call,
        // even when the map is empty.
        for(Entry entry : state.getEntryMap().values()){
            Logger.verboseDefaultTag(logTag, strings[16] + entry.info.getName() + strings[17]);
            entry.values.apply(identifier, value);
        }

        bumpVersion();

        this.reporter.call(strings[15], this.elapsed(), new Object[]{identifier, value});
    }

    protected synchronized void revertDouble(String identifier, double value) {
        if(stopped){
            return;
        }

        // The mirror of applyDouble: each entry reverts the value, then a single version bump
        // follows.
        for(Entry entry : state.getEntryMap().values()){
            Logger.verboseDefaultTag(logTag, strings[20] + entry.info.getName() + strings[19]);
            entry.values.revert(identifier, value);
        }

        bumpVersion();

        this.reporter.call(strings[18], this.elapsed(), new Object[]{identifier, value});
    }

    /** Adds an entry for an experiment the user is enrolled in, unless there is one. */
    protected synchronized void recordEnrollment(Long experimentId) {
        if(stopped){
            return;
        }
        // Enrolling an id that is already present does nothing, so repeated calls are harmless.
        if (this.state.getEntryMap().containsKey(experimentId)) {
            return;
        }
        // The entry's name is the id's decimal text; for example, 42 becomes "42".
        Entry entry = new Entry(experimentId, String.valueOf(experimentId));
        // Fresh copies of the map and list are built, so the new StateChange does not share these
        // collections with the previous one.
        Map<Long, Entry> entries = new HashMap<Long, Entry>(this.state.getEntryMap());
        entries.put(experimentId, entry);
        List<Entry> changed = new ArrayList<Entry>(this.state.getEntries());
        changed.add(entry);
        this.state = new StateChange(entries, changed, this.state.getVersion() + 1);

        this.reporter.update(this.elapsed());
    }

    // the two (String, double) binders share their parameter types: they are taken in name order
    private static Method doubleBinder(int index) throws NoSuchMethodException {
        // Collects the non-synthetic declared methods that take exactly (String, double) and sorts
        // them by name, because getDeclaredMethods returns methods in no fixed order; an index at
        // or beyond the number found throws NoSuchMethodException.
        List<Method> binders = new ArrayList<Method>();
        for (Method method : SyncManager.class.getDeclaredMethods()) {
            if (!method.isSynthetic() && Arrays.equals(method.getParameterTypes(), new Class<?>[]{String.class, double.class})) {
                binders.add(method);
            }
        }
        Collections.sort(binders, new Comparator<Method>() {
            @Override
            public int compare(Method a, Method b) {
                return a.getName().compareTo(b.getName());
            }
        });
        if (binders.size() <= index) {
            throw new NoSuchMethodException(SyncManager.class.getName());
        }
        return binders.get(index);
    }

    private synchronized void bumpVersion() {
        this.state = new StateChange(this.state.getEntryMap(), this.state.getEntries(), this.state.getVersion() + 1);
    }

    /** Modify the current state */
    protected synchronized void replaceState(Map<Long, Entry> entries, List<Entry> changes) {

        // A null argument means "keep the current value" for that part of the state.
        if (entries == null) { entries = state.getEntryMap(); }
        if (changes == null) { changes = this.state.getEntries(); }

        if (context.getDispatcher().isDispatcherThread()) {
            long version = this.state.getVersion() + 1;
            // On the dispatcher thread, the new state replaces the old one directly with the
            // version raised by one, and the scheduler is restarted.
            this.state = new StateChange(entries, changes, version);
            if (context.getDispatcher().isDispatcherThread()) {
                scheduler.restart();
            }
        } else {
            // Off the dispatcher thread the state is handed over through loadState
            try {
                // From other threads, the state is serialized with version -1 and passed to
                // loadState, which forwards it to eventSender.post instead of changing state on
                // this thread.
                loadState(JsonMaps.normalize(new StateChange(entries, changes, -1).serialize()));
            } catch (JSONException e) {
                Logger.warning(logTag, strings[3]);
                context.getErrorReporter().report(SdkEventType.JSON_ERROR, e);
            }
        }

    }

    private synchronized void loadState(Map<Object, Object> json) {
        if (context.getDispatcher().isDispatcherThread()) {
            try {
                // On the dispatcher thread, the map is parsed and passed back to replaceState, and
                // the return keeps the post below from also running.
                final StateChange loaded = StateChange.fromJson(JsonMaps.normalize(json), context);
                replaceState(loaded.getEntryMap(), loaded.getEntries());
                return;
            } catch (JSONException e) {
                Logger.warning(logTag, strings[4]);
                context.getErrorReporter().report(SdkEventType.JSON_ERROR, e);
                return;
            }
        }

        // From other threads, the map goes to the invoker built on the dispatcher, bound by name
        // to the Map-taking method.
        eventSender.post(strings[5], json);
    }
}
