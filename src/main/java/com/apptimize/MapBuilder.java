package com.apptimize;

class MapBuilder extends TimedBuilder<MapBuilder> {
    protected MapBuilder(BuilderContext context) {
        super(context);
    }

    @Override
    protected MapBuilder self() {
        return this;
    }
}
