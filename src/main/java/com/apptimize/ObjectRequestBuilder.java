package com.apptimize;

public abstract class ObjectRequestBuilder<T extends ObjectRequestBuilder<T>> extends BaseBuilder<T, ObjectRequest> {
    public ObjectRequestBuilder(SdkContext3 context) {
        super(context);
    }

    @Override
    public ObjectRequest build()
    {
        return new ObjectRequest(this);
    }
}
