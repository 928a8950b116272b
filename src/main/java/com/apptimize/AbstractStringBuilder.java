/*
 * Fluent builder holding one package-visible label, null until setLabel runs, which build hands
 * along with the builder to a new StringSpec.
 */
package com.apptimize;

public abstract class AbstractStringBuilder<T extends AbstractStringBuilder<T>> extends BaseBuilder<T, StringSpec> {

    String label;

    public AbstractStringBuilder(RecordKind context) {
        super(context);
    }

    public T setLabel(String label) {
        this.label = label;
        return self();
    }

    @Override
    public StringSpec build() {
        return new StringSpec(this);
    }

}
