/*
 * Keeps, for one parent UiComponent, a version number and the change records collected for it,
 * working with a ComponentScope strategy. create runs distribute from index 0. distribute hands
 * unfinished indices to the strategy and, once the index reaches the end of the component list,
 * logs and stores the changes and records the version. updateVersion drops stored changes when the
 * version moves and lets the strategy decide whether the update counts. Static accessors give
 * package code the four fields.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

class ListVersioner {
    private static final String[] strings;

    static {
        // every entry is decoded by XOR with a repeating five-value key
        String[] encoded_strings = {"", ""};
        String[] decoded_strings = new String[encoded_strings.length];
        for (int string_index = 0; string_index < encoded_strings.length; string_index++) {
            char[] chars = encoded_strings[string_index].toCharArray();
            int i = 0;
            while (i < chars.length) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 18;
                        break;
                    case 1:
                        key = 17;
                        break;
                    case 2:
                        key = 88;
                        break;
                    case 3:
                        key = 49;
                        break;
                    default:
                        key = 48;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
                i++;
            }
            decoded_strings[string_index] = new String(chars).intern();
        }
        strings = decoded_strings;
    }

    private int version;
    private UiComponent parent;
    private List<ChangeRecord> preVersion;
    private ComponentScope strategy;

    public ListVersioner(UiComponent parent) {
        this.parent = parent;
        this.preVersion = new ArrayList();
        this.strategy = ComponentScope.create();
    }

    public static ListVersioner create(List<UiComponent> components, List<ChangeRecord> changes, UiComponent parent, int version) {
        ListVersioner versioner = new ListVersioner(parent);
        versioner.distribute(components, changes, 0, version);
        return versioner;
    }

    /**
     * A newer version replaces the stored records with a copy of changes, while the same or an
     * older one appends them. For example, with stored version 3, applyChanges(c, 5) keeps only c,
     * and applyChanges(c, 3) adds c to the list.
     */
    private void applyChanges(List<ChangeRecord> changes, int version) {
        int loopFlag = ComponentScope.controlFlag;

        EventLogger.logEventWithStack(strings[1], Integer.valueOf(version));

        for (ChangeRecord record : changes) {
            EventLogger.logEventWithStack(strings[0], record.describe());

            if (loopFlag != 0) {
                break;
            }
        }

        if (this.version < version) {
            this.preVersion = new ArrayList<>(changes);

            if (loopFlag == 0) {
                return;
            }
        }

        this.preVersion.addAll(changes);
    }

    public void distribute(List<UiComponent> components, List<ChangeRecord> changes, int index, int version) {
        // The end of the list is reached at once for an empty list, since create starts at 0. The
        // changes are stored before version is overwritten, so applyChanges still compares against
        // the old version.
        if (index == components.size()) {
            this.applyChanges(changes, version);
            this.version = version;

            if (ComponentScope.controlFlag == 0) {
                return;
            }
        }

        // Otherwise the strategy handles this index; when ComponentScope.controlFlag is nonzero,
        // it runs even after the end was reached.
        this.strategy.distribute(components, changes, index, version);
    }

    public boolean updateVersion(int version) {
        int loopFlag = ComponentScope.controlFlag;
        boolean sameVersion = false;

        versionCheck:
        {
            // An unchanged version keeps the stored records and any other version clears them;
            // when ComponentScope.controlFlag is nonzero, the clear runs for the same version too.
            if (version == this.version) {
                sameVersion = true;

                if (loopFlag == 0) {
                    break versionCheck;
                }

                Counter.count++;
            }

            if (!this.preVersion.isEmpty()) {
                this.preVersion = new ArrayList<>();
            }
        }

        // The non-short-circuit | lets the strategy see every version; for example, current 4 and
        // version 4 returns true whatever the strategy answers.
        boolean result = ComponentScope.updateVersion(this.strategy, version) | sameVersion;

        if (result) {
            this.version = version;
        }

        return result;
    }

    static int getVersion(ListVersioner listVersioner) {
        return listVersioner.version;
    }

    static List getPreVersion(ListVersioner listVersioner) {
        return listVersioner.preVersion;
    }

    static UiComponent getParent(ListVersioner listVersioner) {
        return listVersioner.parent;
    }

    static ComponentScope getStrategy(ListVersioner listVersioner) {
        return listVersioner.strategy;
    }
}
