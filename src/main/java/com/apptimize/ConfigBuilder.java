package com.apptimize;

class ConfigBuilder extends AbstractStringMapBuilder<ConfigBuilder> {
    protected ConfigBuilder(BuilderContext context) {
        super(context);
    }

    @Override
    protected ConfigBuilder self() {
        return this;
    }
}
