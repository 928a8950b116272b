/*
 * Concrete string-map builder whose self() returns this, closing the self-typed chain.
 */
package com.apptimize;

class ConfigBuilder extends AbstractStringMapBuilder<ConfigBuilder> {
    protected ConfigBuilder(RecordKind context) {
        super(context);
    }

    @Override
    protected ConfigBuilder self() {
        return this;
    }
}
