/*
 * Lists the child nodes of a supported view group for a view-node tree. collectChildren walks the
 * group's children and asks the group for each child's index through a method found by reflection.
 * The factory then builds one node per child, with this collector as its parent. The group is held
 * weakly, and the index method is looked up once and cached on the instance.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class GroupChildCollector extends ViewNode {

    /**
     * Held weakly so this node does not keep the group alive; once it is collected,
     * collectChildren returns an empty list.
     */
    private final WeakReference<ViewGroup> groupRef;
    private final ViewNodeFactory factory;
    private static final String className;

    private Method viewIndexMethod = null;

    public GroupChildCollector(ViewGroup group, Tracked owner, Integer indexHint, ViewNodeFactory factory) {
        super(group, owner, indexHint, factory);

        // The check runs after super, so an unsupported group still reaches the parent constructor
        // before this throws.
        if (!ViewGroupUtils.isSupported(group)) {
            throw new IllegalArgumentException(strings[5]);
        }

        this.groupRef = new WeakReference<ViewGroup>(group);
        this.factory = factory;
    }

    @Override
    protected List<SyncController> collectChildren() {
        // Read once, so the skip test and the early break below agree for the whole pass.
        boolean enabled = ViewNodeFactory.enabled;
        List<SyncController> children = new ArrayList<SyncController>();
        ViewGroup group = groupRef.get();
        if (group == null) {
            return children;
        }

        int count = group.getChildCount();

        for (int i = 0; i < count; i++) {
            View childView = group.getChildAt(i);

            // A child is skipped only when the factory would not bind it and the flag is off; with
            // the flag on, no child is skipped here.
            if (!factory.shouldBind(childView) && !enabled) {
                continue;
            }

            try {
                // resolve the index method once, falling back to the second name if the first is missing
                if (viewIndexMethod == null) {
                    try {
                        viewIndexMethod = group.getClass().getMethod(strings[4], View.class);
                    } catch (NoSuchMethodException ex) {
                        // If this second lookup also fails, the outer catch logs it and the field
                        // stays null, so the next child retries both lookups.
                        viewIndexMethod = group.getClass().getMethod(strings[2], View.class);
                    }
                }

                int index = (Integer) viewIndexMethod.invoke(group, childView);

                // The node gets the index the group reports, which need not equal the loop
                // position i.
                children.add(factory.createNode(
                        childView,
                        this,
                        index
                ));
            } catch (NoSuchMethodException e) {
                Logger.warningDefaultTag(className, strings[0]);
            } catch (IllegalAccessException e) {
                Logger.warningWithThrowableDefaultTag(className, strings[1], e);
            } catch (InvocationTargetException e) {
                Logger.warningWithThrowableDefaultTag(className, strings[3], e);
            }

            // With the flag on, only the first child is tried: in a group of three children, only
            // the child at 0 is handled, whether or not that succeeded.
            if (enabled) {
                break;
            }
        }

        return children;
    }

    // the strings are stored masked and unmasked when the class loads
    static {
        String[] encoded = {"", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int i = 0;
            while (i < chars.length) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 127;
                        break;
                    case 1:
                        mask = 64;
                        break;
                    case 2:
                        mask = 120;
                        break;
                    case 3:
                        mask = 28;
                        break;
                    default:
                        mask = 89;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
                i++;
            }
            decoded[n] = new String(chars).intern();
        }
        strings = decoded;
        className = GroupChildCollector.class.getSimpleName();
    }

    private static final String[] strings;
}
