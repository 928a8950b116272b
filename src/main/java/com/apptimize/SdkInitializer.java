package com.apptimize;

final class SdkInitializer extends DeferredValue<SdkContext> {

    @Override
    public SdkContext compute() {
        final StorageBackend store = new StorageBackend();
        final SdkContext ctx = new SdkContext(store, new ConfigHolder(), new ConfigSnapshot(store));
        ApptimizeInitializer.setup(ctx.getState());
        PreferenceStore.init(ctx);

        return ctx;
    }
}
