package com.apptimize;

/**
 * Marks calls of the package-private constructors that stand for private ones (see {@link ObjectHandle}).
 */
final class AccessMarker {
    private AccessMarker() {
    }
}
