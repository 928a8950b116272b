package com.apptimize;

public class RequestBuilder extends AbstractBuilder<RequestBuilder> {
    protected RequestBuilder(SdkContext3 context) {
        super(context);
    }

    @Override
    public RequestBuilder self() {
        return this;
    }
}
