package com.apptimize;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * A place in a bound view tree: a binder or one of its view nodes.
 */
public interface Tracked {

    ComponentScope getScope();

    JSONObject toJson();

    void collectNodes(Set<Tracked> nodes);

    void propagate(boolean deep, Set<Tracked> parentNodes);

    List<AttributeMap> getChain();
}
