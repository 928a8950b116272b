/*
 * StackedFilter that stacks each AbVariant node unchanged, above a null bottom entry.
 */
package com.apptimize;

class ValueCopyFilter extends StackedFilter<AbVariant, AbVariant> {
    public ValueCopyFilter() {
        super(AbVariant.class, null);
    }

    @Override
    protected AbVariant transform(AbVariant variant) {
        return variant;
    }
}
