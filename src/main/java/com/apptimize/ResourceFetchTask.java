/*
 * Downloads the loader's current url, with a new ResourceCallback built from this task.
 */
package com.apptimize;

class ResourceFetchTask extends BaseTask {

    final ResourceLoader outer;

    ResourceFetchTask(ResourceLoader loader) {
        outer = loader;
    }

    @Override
    public void run() {
        outer.download(outer.url, new ResourceCallback(this));
    }
}
