/*
 * Holds the UI components tracked for one activity tracker, starting with the root component as
 * its first element.
 */
package com.apptimize;

import java.util.ArrayList;

class ComponentList extends ArrayList<UiComponent> {

    final ActivityTracker tracker;
    final UiComponent rootComponent;

    ComponentList(ActivityTracker tracker, UiComponent component) {
        this.tracker = tracker;
        this.rootComponent = component;

        add(this.rootComponent);
    }
}
