package com.apptimize;

/**
 * The visitor of the simple pipeline that applies instant updates and winners.
 */
class ApplierVisitor extends CollectorVisitor {
    ApplierVisitor(VariableApplier applier) {
        super(applier);
    }

    @Override
    ApplierVisitor addFilter(StackedFilter<?, ?> filter) {
        super.addFilter(filter);
        return this;
    }
}
