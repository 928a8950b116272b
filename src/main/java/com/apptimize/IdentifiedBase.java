/*
 * Base for activity listeners that asks the debug hooks for an identifier when each instance is
 * created.
 */
package com.apptimize;

public abstract class IdentifiedBase implements ActivityListener {

    String identifier = DebugHooks.identify(this);

    public String getIdentifier() {
        return identifier;
    }
}
