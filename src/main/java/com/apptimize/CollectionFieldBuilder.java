package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class CollectionFieldBuilder<T extends CollectionFieldBuilder<T>> extends BaseBuilder<T, SetRequest>{

    Set<Long> ids;
    List<TimeRange> items;

    public CollectionFieldBuilder(BuilderContext context) {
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
    public SetRequest build() {
        return new SetRequest(this);
    }
}
