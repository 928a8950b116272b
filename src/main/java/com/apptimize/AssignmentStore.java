package com.apptimize;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Remembers, per experiment, the phase in which the user last took part and when, in storage.
 */
class AssignmentStore {
    private final JsonFileStore storage;
    private final Map<Long, Integer> phases = new HashMap<Long, Integer>();
    private final Map<Long, Long> times = new HashMap<Long, Long>();

    AssignmentStore(JsonFileStore storage) {
        this.storage = storage;
        JSONObject stored = storage.read();
        if (stored != null) {
            JSONObject phasesJson = stored.getJSONObject(Integer.toString(0));
            JSONObject timesJson = stored.getJSONObject(Integer.toString(1));
            Iterator<String> ids = phasesJson.keys();
            while (ids.hasNext()) {
                String id = ids.next();
                phases.put(Long.valueOf(id), phasesJson.getInt(id));
                times.put(Long.valueOf(id), timesJson.getLong(id));
            }
        }
    }

    /** Forgets the experiments the applied state no longer runs. */
    synchronized void update(FeatureSet state) {
        if (state == null) {
            return;
        }
        phases.keySet().retainAll(state.getActiveExperiments());
        times.keySet().retainAll(state.getActiveExperiments());
        save();
    }

    /** Records that the user took part now; true when this is the first time in this phase. */
    synchronized boolean markParticipated(long experimentId, int phase) {
        Integer previous = phases.put(experimentId, phase);
        times.put(experimentId, System.currentTimeMillis());
        save();
        return previous == null || previous != phase;
    }

    synchronized Map<Long, Long> getParticipationTimes() {
        return new HashMap<Long, Long>(times);
    }

    synchronized boolean hasParticipated(long experimentId) {
        return phases.containsKey(experimentId);
    }

    private void save() {
        JSONObject json = new JSONObject();
        json.put(Integer.toString(0), JsonMaps.toJson(phases));
        json.put(Integer.toString(1), JsonMaps.toJson(times));
        storage.write(json);
    }
}
