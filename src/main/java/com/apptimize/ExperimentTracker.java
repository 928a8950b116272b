package com.apptimize;

/**
 * Tracks the experiment the app reports under an id that the SDK stores for it (see {@link ExperimentIdSaver}).
 */
final class ExperimentTracker {
    final String id;

    ExperimentTracker(String id) {
        this.id = id;
    }
}
