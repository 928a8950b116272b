/*
 * Concrete ObjectRequestBuilder whose public self() returns this, so inherited setters chain.
 */
package com.apptimize;

public class SimpleBuilder extends ObjectRequestBuilder<SimpleBuilder> {

    protected SimpleBuilder(RecordKind context) {
        super(context);
    }

    @Override
    public SimpleBuilder self() {
        return this;
    }

}
