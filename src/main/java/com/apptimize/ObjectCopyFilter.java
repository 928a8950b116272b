/*
 * StackedFilter for InstantUpdateOrWinner nodes whose stack starts with null and receives each
 * matching node itself, unchanged, on push.
 */
package com.apptimize;

class ObjectCopyFilter extends StackedFilter<InstantUpdateOrWinner, InstantUpdateOrWinner> {
    public ObjectCopyFilter() {
        super(InstantUpdateOrWinner.class, null);
    }

    @Override
    protected InstantUpdateOrWinner transform(InstantUpdateOrWinner record) {
        return record;
    }
}
