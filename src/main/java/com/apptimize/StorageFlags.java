package com.apptimize;

/**
 * Where the SDK keeps its debug storage: in the app's files (the default) or on external storage.
 */
class StorageFlags {
    static boolean useExternalStorage = false;
}
