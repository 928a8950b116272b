/*
 * Registers one boolean property of AbsListView with a ViewPropertyRegistry so it can be bound and
 * hooked. Both names it uses come from a static array filled once at class load, with each entry
 * run through decode, which XORs every character with a key chosen by the character's position.
 */
package com.apptimize;

import android.widget.AbsListView;

/**
 * Hooks for AbsListView
 */
public class AbsListViewHooks {

    /**
     * Index 0 is the property name searched for on AbsListView, and index 1 is the binding name.
     */
    private static final String[] strings = { decode(""), decode("") };

    // Strings are stored XOR-encoded with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The key repeats every five characters. For example, index 7 gives 7 % 5 = 2, so that
            // character is XORed with 124.
            switch (index % 5) {
                case 0:
                    key = 7;
                    break;
                case 1:
                    key = 124;
                    break;
                case 2:
                    key = 124;
                    break;
                case 3:
                    key = 80;
                    break;
                default:
                    key = 25;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning lets equal decoded strings share one instance.
        return new String(chars).intern();
    }

    /**
     * The getter/setter lookup uses the primitive Boolean.TYPE, while the binding declares the
     * boxed Boolean.class as its value type.
     */
    public static void register(final ViewPropertyRegistry registry) {
        registry.registerAndHook(
                Binding.create(strings[1],
                        DebugFlags.HOOK_FLAG,
                        TypeWrapper.of(Boolean.class),
                        GetterSetterProperty.find(
                                AbsListView.class, Boolean.TYPE,
                                strings[0]
                        )));
    }
}
