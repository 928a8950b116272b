package com.apptimize;

/**
 * Dispatches an action on a stored config through the observer chain of the manager.
 */
class DispatchTask extends BaseTask {
    final ObserverList<ExperimentListener> observers;
    final BaseTask action;
    final Session session;

    DispatchTask(ObserverList<ExperimentListener> observers, BaseTask action, Session session) {
        this.observers = observers;
        this.action = action;
        this.session = session;
    }

    @Override
    public void run() {
        ExperimentConfigManager.observerTask(session, observers, action).run();
    }
}
