/*
 * Task that brings a view's properties in line with its node's current state. It first collects
 * the extractors the resolver finds for the descriptors and hands them to the node. Then for each
 * descriptor it reads the view's value, keeps it as the original the first time that extractor is
 * seen, and writes the descriptor's value when the two differ. A layout pass is requested at the
 * end only if something was written and the node holds overrides.
 */
package com.apptimize;

import android.view.View;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;

class ViewPropertySyncTask extends BaseTask {

    final View view;
    final ViewNode viewNode;

    ViewPropertySyncTask(ViewNode viewNode, View view) {
        this.viewNode = viewNode;
        this.view = view;
    }

    @Override
    public void run() {
        boolean flag = ViewNodeFactory.flowGuard;
        // A HashSet drops extractors that are equal to one already added.
        Set extractors = new HashSet();
        Iterator iterator = viewNode.currentState.descriptors().iterator();
        do {
            if (!iterator.hasNext())
                break;
            PropertyDescriptor property = (PropertyDescriptor)iterator.next();
            final PropertyExtractor extractor = viewNode.resolver.findProperty(view, property.name());
            if (extractor != null) {
                extractors.add(extractor);
                // When the guard read at the start is true, each loop stops after its first pass.
                if (flag) break;
            }
        } while (!flag);

        // This call comes before any value is written, so the node gets the full set of properties
        // this sync can touch.
        viewNode.applyOverridesTo(extractors);
        boolean shouldRequestLayout = false;
        Iterator descriptorIterator = viewNode.currentState.descriptors().iterator();
        do {
            if (!descriptorIterator.hasNext())
                break;
            PropertyDescriptor property = (PropertyDescriptor)descriptorIterator.next();
            final PropertyExtractor extractor = viewNode.resolver.findProperty(view, property.name());
            if (extractor == null) {
                // A descriptor naming a property the resolver cannot find for this view is logged
                // with the view and the name; with the guard false it is then skipped.
                Logger.warning(ViewNode.TAG, String.format(LOG_MESSAGE_2, view.toString(), property.name()));
                if (!flag) {
                    continue;
                }
            }
            // The node's notifying flag is raised around the read and write and set back to its
            // earlier value in finally, even when conversion fails.
            boolean prevNotifying = viewNode.notifying;
            viewNode.notifying = true;
            try {
                Object previousValue = extractor.read(view);
                // Only the first read for an extractor is kept, so later syncs keep the value from
                // before any override, not a value this task already wrote.
                if (!viewNode.overrides.containsKey(extractor)) {
                    viewNode.overrides.put(extractor, previousValue);
                }

                // Writing only when JsonMaps.equal reports a difference avoids needless writes;
                // for example, a view whose values already match leaves shouldRequestLayout false
                // and no layout is requested.
                if (!JsonMaps.equal(previousValue, property.value())) {
                    extractor.write(view, property.value());
                    shouldRequestLayout = true;
                }
            }
            catch (JSONException ex) {
                // A failed read or write for one property is logged with the extractor's name, and
                // the loop goes on to the next descriptor.
                Logger.warningWithThrowableDefaultTag(ViewNode.TAG, LOG_MESSAGE_1 + extractor.name(), ex);
            }
            catch (ConversionException ex) {
                Logger.warningWithThrowableDefaultTag(ViewNode.TAG, LOG_MESSAGE_0 + extractor.name(), ex);
            }
            finally {
                viewNode.notifying = prevNotifying;
            }
        } while (!flag);

        if (!viewNode.overrides.isEmpty() && shouldRequestLayout) {
            view.requestLayout();
        }
    }

    /**
     * These three log texts are built once by the static block below, which XORs each character of
     * each entry with a key chosen by its index modulo 5.
     */
    private static final String LOG_MESSAGE_0;
    private static final String LOG_MESSAGE_1;
    private static final String LOG_MESSAGE_2;
    static {
        // Decodes the obfuscated messages with a repeating five-value XOR key
        String[] encoded = {"", "", ""};
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 43;
                        break;
                    case 1:
                        key = 77;
                        break;
                    case 2:
                        key = 44;
                        break;
                    case 3:
                        key = 110;
                        break;
                    default:
                        key = 30;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            decoded[n] = new String(chars).intern();
        }
        LOG_MESSAGE_0 = decoded[0];
        LOG_MESSAGE_1 = decoded[1];
        LOG_MESSAGE_2 = decoded[2];
    }
}
