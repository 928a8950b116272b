package com.apptimize;

class ConfigFetchTask extends BaseTask {

    final StateProvider outer;
    final Command metaData;
    final String urlHash;
    final String etag;
    final boolean force;

    ConfigFetchTask(StateProvider core, Command command, String hash, String tag, boolean forced) {
        outer = core;
        metaData = command;
        urlHash = hash;
        etag = tag;
        force = forced;
    }

    @Override
    public void run() {
        outer.trackInternal(metaData, urlHash, etag, force);
    }
}
