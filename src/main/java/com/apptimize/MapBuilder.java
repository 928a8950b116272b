/*
 * Concrete TimedBuilder whose self() returns this, closing the chain.
 */
package com.apptimize;

class MapBuilder extends TimedBuilder<MapBuilder> {
    protected MapBuilder(RecordKind context) {
        super(context);
    }

    @Override
    protected MapBuilder self() {
        return this;
    }
}
