/*
 * Builds the SDK context on demand, with one ServiceTaskExecutor shared by the context and its
 * ConfigSnapshot.
 */
package com.apptimize;

final class SdkInitializer extends DeferredValue<SdkContext> {

    @Override
    public SdkContext compute() {
        final ServiceTaskExecutor store = new ServiceTaskExecutor();
        final SdkContext ctx = new SdkContext(store, new UserContextHolder(), new ConfigSnapshot(store));
        // Logging and preferences are set up from the new context before it is returned, so both
        // run before any caller sees it.
        LogRecorder.setup(ctx.getState());
        PreferenceStore.init(ctx);

        return ctx;
    }
}
