package com.apptimize;

class ConfigBuilder extends AbstractStringMapBuilder<ConfigBuilder> {
    protected ConfigBuilder(SdkContext3 context) {
        super(context);
    }

    @Override
    protected ConfigBuilder self() {
        return this;
    }
}
