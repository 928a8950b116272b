/*
 * Records a view's current value of one property in the node's overrides map, keyed by that
 * property. A JSONException or ConversionException while reading is logged as a warning under the
 * node's tag, with one of two message prefixes built once in the static initializer.
 */
package com.apptimize;

import android.view.View;

import org.json.JSONException;

class SaveOriginalValueTask extends BaseTask {

    final ViewNode viewNode;
    final PropertyExtractor property;
    final View view;

    SaveOriginalValueTask(ViewNode viewNode, PropertyExtractor property, View view) {
        this.viewNode = viewNode;
        this.property = property;
        this.view = view;
    }

    @Override
    public void run() {
        try {
            // read runs before put, so when reading fails no entry is stored for the property.
            viewNode.overrides.put(property, property.read(view));
        }
        catch (JSONException ex) {
            Logger.warningWithThrowableDefaultTag(ViewNode.TAG, LOG_MESSAGE_0 + property.name(), ex);
        }
        catch (ConversionException ex) {
            Logger.warningWithThrowableDefaultTag(ViewNode.TAG, LOG_MESSAGE_1 + property.name(), ex);
        }
    }

    private static final String LOG_MESSAGE_0;
    private static final String LOG_MESSAGE_1;
    static {
        // Decodes the obfuscated messages with a repeating five-value XOR key
        String[] encoded = {"", ""};
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            // Each char is XORed with one of five keys chosen by its index mod 5. For example,
            // index 7 gives 7 % 5 = 2 and so key 41, while index 5 wraps back to key 112.
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 112;
                        break;
                    case 1:
                        key = 114;
                        break;
                    case 2:
                        key = 41;
                        break;
                    case 3:
                        key = 95;
                        break;
                    default:
                        key = 96;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            // intern makes each result the pooled String instance for its text.
            decoded[n] = new String(chars).intern();
        }
        LOG_MESSAGE_0 = decoded[0];
        LOG_MESSAGE_1 = decoded[1];
    }
}
