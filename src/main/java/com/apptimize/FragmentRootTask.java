/*
 * Task that builds a UI component from a fragment's class and a position and swaps it into a root
 * view binder, which also receives the tracker's target through the fragment binder.
 */
package com.apptimize;

class FragmentRootTask extends BaseTask {
    final FragmentBinder binder;
    final Object fragment;
    final int pos;
    final ViewBinder rootNode;

    FragmentRootTask(FragmentBinder binder, Object fragment, int pos, ViewBinder rootNode) {
        this.binder = binder;
        this.fragment = fragment;
        this.pos = pos;
        this.rootNode = rootNode;
    }

    @Override
    public void run() {
        // The runtime class of the fragment is passed, not a declared type, with null as the third
        // argument and the stored position last.
        UiComponent root = ReflectionUtil.createComponent(LOOKUP_NAME, fragment.getClass(), null, pos);
        rootNode.replaceComponent(root, binder.tracker.target);
    }

    /**
     * Set once by the static block below, which XORs each character with a key chosen by its index
     * modulo 5; for example, index 3 uses key 61 and index 5 wraps back to key 121.
     */
    private static final String LOOKUP_NAME;
    static {
        // Decodes the obfuscated name with a repeating five-value XOR key
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 121;
                    break;
                case 1:
                    key = 71;
                    break;
                case 2:
                    key = 113;
                    break;
                case 3:
                    key = 61;
                    break;
                default:
                    key = 47;
                    break;
            }
            // Applying XOR with the same key again restores the character, so each position's
            // result depends only on its character and its index modulo 5.
            chars[i] = (char) (chars[i] ^ key);
        }
        LOOKUP_NAME = new String(chars).intern();
    }
}
