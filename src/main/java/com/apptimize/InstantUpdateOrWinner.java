/*
 * A leaf node of the config tree that holds a name, the ids telling whether it is an instant
 * update or a winner, the variant it serves and its list of flags, and lets a Visitor visit it.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

/**
 * An instant update or a winner of the config: the variant it serves, and the values it sets
 * ({@link #getFlags}).
 */
class InstantUpdateOrWinner implements Node {
    private final String name;
    private final Long instantUpdateId;
    private final Long winnerId;
    private final Long variantId;
    private final String variantName;
    private final List<Flags> flags;

    InstantUpdateOrWinner(String name, Long instantUpdateId, Long winnerId, Long variantId, String variantName, List<Flags> flags) {
        this.name = name;
        this.instantUpdateId = instantUpdateId;
        this.winnerId = winnerId;
        this.variantId = variantId;
        this.variantName = variantName;
        // The list is kept as given, not copied, so later changes by the caller show through
        // getFlags.
        this.flags = flags;
    }

    String getName() {
        return name;
    }

    /**
     * The kind is derived from which id is non-null; the constructor checks nothing, so both ids,
     * or neither, can be set.
     */
    boolean isInstantUpdate() {
        return instantUpdateId != null;
    }

    Long getInstantUpdateId() {
        return instantUpdateId;
    }

    boolean isWinner() {
        return winnerId != null;
    }

    Long getWinnerId() {
        return winnerId;
    }

    Long getVariantId() {
        return variantId;
    }

    String getVariantName() {
        return variantName;
    }

    List<Flags> getFlags() {
        return flags;
    }

    @Override
    public boolean accept(Visitor visitor) {
        // Returns what the visitor's visit returns for this node.
        return visitor.visit(this);
    }

    @Override
    public List<Node> getChildren() {
        // As a leaf it has no children, so a tree walk stops here; the shared empty list can't be
        // modified.
        return Collections.emptyList();
    }
}
