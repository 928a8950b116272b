package com.apptimize;

class StringSpecBuilder extends AbstractStringBuilder<StringSpecBuilder> {
    protected StringSpecBuilder(RecordKind context) {
        super(context);
    }

    @Override
    protected StringSpecBuilder self() {
        return this;
    }
}
