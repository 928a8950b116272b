/*
 * Fluent builder for an ExperimentListSpec that gathers a count, a set of Long ids and a list of
 * TimeRange entries. The fields are private, and the static getCount, getIds and getEntries
 * helpers give package code read access to a given builder. The collections are kept by reference,
 * and count is 0 until set.
 */
package com.apptimize;

import java.util.List;
import java.util.Set;

public abstract class AbstractSetListBuilder<T extends AbstractSetListBuilder<T>> extends BaseBuilder<T, ExperimentListSpec> {

    private int count;
    private Set<Long> ids;
    private List<TimeRange> entries;

    public AbstractSetListBuilder(RecordKind context) {
        super(context);
    }

    public T setCount(int count) {
        this.count = count;
        return self();
    }

    public T setIds(Set<Long> ids) {
        this.ids = ids;
        return self();
    }

    public T setEntries(List<TimeRange> entries) {
        this.entries = entries;
        return self();
    }

    @Override
    public ExperimentListSpec build() {
        return new ExperimentListSpec(this);
    }

    static int getCount(AbstractSetListBuilder<?> builder) {
        return builder.count;
    }

    static Set<Long> getIds(AbstractSetListBuilder<?> builder) {
        return builder.ids;
    }

    static List<TimeRange> getEntries(AbstractSetListBuilder<?> builder) {
        return builder.entries;
    }

}
