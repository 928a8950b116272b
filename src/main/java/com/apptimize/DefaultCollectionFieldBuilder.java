package com.apptimize;

class DefaultCollectionFieldBuilder extends CollectionFieldBuilder<DefaultCollectionFieldBuilder> {
    protected DefaultCollectionFieldBuilder(BuilderContext context) {
        super(context);
    }

    @Override
    protected DefaultCollectionFieldBuilder self() {
        return this;
    }
}
