package com.apptimize;

/**
 * Holds the application's services once the SDK's stores are set up.
 */
final class ServiceRegistry {
    private static volatile ContextServices services = null;

    private ServiceRegistry() {
    }

    static void register(ContextServices contextServices) {
        services = contextServices;
    }
}
