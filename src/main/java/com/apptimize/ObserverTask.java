/*
 * Runs the action between listener calls: each observer gets onEnter, then the action runs, then
 * each observer gets onExit.
 */
package com.apptimize;

/**
 * Runs an action on a config between the experiment listeners' onEnter and onExit calls.
 */
class ObserverTask extends Counter {
    final ObserverList<ExperimentListener> observers;
    final BaseTask action;
    final Session session;

    ObserverTask(ObserverList<ExperimentListener> observers, BaseTask action, Session session) {
        this.observers = observers;
        this.action = action;
        this.session = session;
    }

    @Override
    public void run() {
        for (ExperimentListener observer : observers) {
            observer.onEnter(session, this);
        }
        // Because of finally, onExit still runs if the action throws; if onEnter throws, neither
        // the action nor any onExit runs.
        try {
            action.run();
        } finally {
            for (ExperimentListener observer : observers) {
                observer.onExit(session, this);
            }
        }
    }
}
