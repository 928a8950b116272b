package com.apptimize;

public abstract class StringFieldBuilder<T extends StringFieldBuilder<T>> extends BaseBuilder<T, FieldRequest> {

    private String name;

    public StringFieldBuilder(SdkContext3 context) {
        super(context);
    }

    @SuppressWarnings("unchecked")
    public T setName(String name) {
        this.name = name;
        return self();
    }

    @Override
    public FieldRequest build() {
        return new FieldRequest(this);
    }
}
