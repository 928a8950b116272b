/*
 * Builds lists for one record kind; self() returns this, so inherited chained calls keep this
 * type.
 */
package com.apptimize;

class ComponentListBuilder extends AbstractListBuilder<ComponentListBuilder> {
    protected ComponentListBuilder(RecordKind context) {
        super(context);
    }

    @Override
    protected ComponentListBuilder self() {
        return this;
    }
}
