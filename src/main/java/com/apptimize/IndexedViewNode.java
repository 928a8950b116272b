/*
 * A view node whose identifying info carries its own position index under a fixed key; the base
 * class is given null as its index. The index is set at construction, on attach and through
 * setIndex, and each of these recomputes the node's state so createInfo sees the current value.
 */
package com.apptimize;

import android.view.View;

public class IndexedViewNode extends ViewNode {
    private static final String infoKey = decode("");
    private Integer index;

    public IndexedViewNode(View v, Tracked parent, Integer index, ViewNodeFactory infoFactory) {
        super(v, parent, null, infoFactory);
        this.index = index;
        // The base constructor does not flush, so the initial state is built here once the index
        // is stored.
        onFlush();
    }

    private static String decode(String s) {
        char[] chars = s.toCharArray();

        for (int i = 0; i < chars.length; i++) {
            int key;

            switch (i % 5) {
                case 0:
                    key = 116;
                    break;
                case 1:
                    key = 89;
                    break;
                case 2:
                    key = 61;
                    break;
                case 3:
                    key = 24;
                    break;
                default:
                    key = 62;
                    break;
            }

            chars[i] = (char) (chars[i] ^ key);
        }

        return new String(chars).intern();
    }

    @Override
    public void attach(Tracked parent, Integer index) {
        // Stored before super.attach, whose flush calls createInfo and must see the new value;
        // unlike the base fields, this index changes even when the node is locked.
        this.index = index;
        super.attach(parent, index);
    }

    public void setIndex(Integer index) {
        this.index = index;
        onFlush();
    }

    @Override
    protected AttributeMap createInfo(View v) {
        // Replaces the base info so the entry is keyed by this class's constant and the index held
        // here.
        return InfoFactory.create(
                v.getClass(),
                infoKey,
                this.index);
    }
}
