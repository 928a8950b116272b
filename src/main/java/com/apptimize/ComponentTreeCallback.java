package com.apptimize;

class ComponentTreeCallback implements Callback {
    final ComponentTree outer;

    ComponentTreeCallback(ComponentTree outer) {
        this.outer = outer;
    }

    @Override // com.apptimize.Callback
    public void invoke() {
        ComponentTree.applyChanges(this.outer, false);
    }
}
