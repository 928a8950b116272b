package com.apptimize;

class SetBuilder extends AbstractListBuilder<SetBuilder> {
    protected SetBuilder(BuilderContext context) {
        super(context);
    }

    @Override
    protected SetBuilder self() {
        return this;
    }
}
