package com.apptimize;

public abstract class IdentifiedBase implements ActivityListener {

    String identifier = AppInfoReporter.identify(this);

    public String getIdentifier() {
        return identifier;
    }
}
