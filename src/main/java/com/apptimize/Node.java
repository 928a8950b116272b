package com.apptimize;

import java.util.List;

/**
 * A node of the config tree that a {@link Visitor} walks.
 */
interface Node {
    boolean accept(Visitor visitor);

    List<Node> getChildren();
}
