package com.apptimize;

/**
 * Collects the SDK parameters of the rules of a config as it is entered and hands the result to the
 * SyncSession; the config pipeline's own (live rules only) update, when it runs, comes after it.
 */
class ParameterCoordinator implements ExperimentListener {

    static int flag = 0;

    private final SyncSession syncSession;
    private ParametersBuilder builder;

    ParameterCoordinator(SyncSession syncSession) {
        this.syncSession = syncSession;
    }

    @Override
    public synchronized void onEnter(Session session, Counter task) {
        if (!(session instanceof Node)) {
            return;
        }
        builder = ParametersBuilder.create();
        new SdkParametersHandler(this, builder).visit((Node) session);
        syncSession.update(builder.build());
    }

    @Override
    public synchronized void onExit(Session session, Counter task) {
        builder = null;
    }
}
