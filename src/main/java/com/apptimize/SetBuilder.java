package com.apptimize;

class SetBuilder extends AbstractListBuilder<SetBuilder> {
    protected SetBuilder(SdkContext3 context) {
        super(context);
    }

    @Override
    protected SetBuilder self() {
        return this;
    }
}
