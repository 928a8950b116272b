/*
 * Callbacks receiving a session and counter on entry and exit.
 */
package com.apptimize;

public interface ExperimentListener
{
    void onEnter(Session session, Counter e);

    void onExit(Session session, Counter e);
}
