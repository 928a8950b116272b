/*
 * Task that writes one stored value into a view through the given property extractor when it runs;
 * the view node is only held as a field.
 */
package com.apptimize;

import android.view.View;

class OverrideApply extends BaseTask {

    final View view;
    final PropertyExtractor runnableProperty;
    final Object value;
    final ViewNode viewNode;

    OverrideApply(ViewNode viewNode, PropertyExtractor runnableProperty, View view, Object value) {
        this.viewNode = viewNode;
        this.runnableProperty = runnableProperty;
        this.view = view;
        this.value = value;
    }

    @Override
    public void run() {
        runnableProperty.write(view, value);
    }
}
