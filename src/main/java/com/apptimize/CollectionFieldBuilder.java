/*
 * Self-typed builder that collects a set of ids and a list of time ranges and passes itself to the
 * IdSetSpec constructor in build; the type parameter T lets each setter return the concrete
 * subclass for chaining.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class CollectionFieldBuilder<T extends CollectionFieldBuilder<T>> extends BaseBuilder<T, IdSetSpec>{

    Set<Long> ids;
    List<TimeRange> items;

    public CollectionFieldBuilder(RecordKind context) {
        super(context);
    }

    public T setIds(Set<Long> ids) {
        this.ids = ids;
        return self();
    }

    public T setItems(List<TimeRange> items){
        this.items = items;
        return self();
    }

    public T withOptions(Map<String,Object> options){
        return self();
    }

    @Override
    public IdSetSpec build() {
        return new IdSetSpec(this);
    }
}
