/*
 * Fluent builder for a ListSpec holding a list of UiComponent items. setItems keeps the caller's
 * list reference as given, without copying it.
 */
package com.apptimize;

import java.util.List;

public abstract class AbstractListBuilder<T extends AbstractListBuilder<T>> extends BaseBuilder<T, ListSpec> {

    List<UiComponent> items;

    public AbstractListBuilder(RecordKind context) {
        super(context);
    }

    public T setItems(List<UiComponent> items) {
        this.items = items;
        return self();
    }

    @Override
    public ListSpec build() {
        return new ListSpec(this);
    }

}
