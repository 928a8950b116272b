/*
 * Defers one call to trackInternal, passing on the command, the two strings and the force flag
 * exactly as they were given to the constructor.
 */
package com.apptimize;

class ConfigFetchTask extends BaseTask {

    final StateProvider outer;
    final Command metaData;
    final String urlHash;
    final String etag;
    final boolean force;

    ConfigFetchTask(StateProvider provider, Command command, String configIdentifier, String configSignature, boolean skipChecks) {
        outer = provider;
        metaData = command;
        urlHash = configIdentifier;
        etag = configSignature;
        force = skipChecks;
    }

    @Override
    public void run() {
        outer.trackInternal(metaData, urlHash, etag, force);
    }
}
