/*
 * Answers a key with a normalized value of one of the view's properties: it finds the binding,
 * uses the recorded original if there is one, and otherwise reads the view live.
 */
package com.apptimize;

import android.view.View;

import java.util.Map;

/**
 * Gives the matching of a view's changes the values of the view's properties, the originals where a change
 * overrides them.
 */
class OverrideContext implements ValueSource {
    private final ViewPropertyRegistry registry;
    private final View view;
    private final Map<PropertyExtractor, Object> originals;

    OverrideContext(ViewPropertyRegistry registry, View view, Map<PropertyExtractor, Object> originals) {
        this.registry = registry;
        this.view = view;
        this.originals = originals;
    }

    @Override
    public Object valueFor(String key) {
        // An unknown key returns null, the same result as a failed read.
        Binding<?, ?, ?> binding = registry.findProperty(view, key);
        if (binding == null) {
            return null;
        }
        // Uses containsKey, so an original stored as null is still returned instead of the view
        // being read.
        if (originals.containsKey(binding)) {
            return JsonValues.normalize(originals.get(binding));
        }
        // A ConversionException or PropertyLookupException from the read gives null instead of
        // failing the lookup.
        try {
            return JsonValues.normalize(binding.read(view));
        } catch (ConversionException e) {
            return null;
        } catch (PropertyLookupException e) {
            return null;
        }
    }
}
