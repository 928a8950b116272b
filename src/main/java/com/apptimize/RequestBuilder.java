/*
 * Concrete AbstractBuilder whose public self() returns this for chained calls.
 */
package com.apptimize;

public class RequestBuilder extends AbstractBuilder<RequestBuilder> {
    protected RequestBuilder(RecordKind context) {
        super(context);
    }

    @Override
    public RequestBuilder self() {
        return this;
    }
}
