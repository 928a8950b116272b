package com.apptimize;

class DefaultStringFieldBuilder extends StringFieldBuilder<DefaultStringFieldBuilder> {
    protected DefaultStringFieldBuilder(BuilderContext context) {
        super(context);
    }

    @Override
    protected DefaultStringFieldBuilder self() {
        return this;
    }
}
