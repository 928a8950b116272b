package com.apptimize;

class MapBuilder extends TimedBuilder<MapBuilder> {
    protected MapBuilder(SdkContext3 context) {
        super(context);
    }

    @Override
    protected MapBuilder self() {
        return this;
    }
}
