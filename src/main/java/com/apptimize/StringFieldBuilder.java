/*
 * Self-typed builder that records a name and passes itself to the StringSpec constructor in build;
 * setName returns the concrete subclass so calls can be chained.
 */
package com.apptimize;

public abstract class StringFieldBuilder<T extends StringFieldBuilder<T>> extends BaseBuilder<T, StringSpec> {

    String name;

    public StringFieldBuilder(RecordKind context) {
        super(context);
    }

    @SuppressWarnings("unchecked")
    public T setName(String name) {
        this.name = name;
        return self();
    }

    @Override
    public StringSpec build() {
        return new StringSpec(this);
    }
}
