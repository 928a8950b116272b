/*
 * Receives forwarded data as a key with arguments, a name, item lists or JSON lists.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

public interface ForwardTarget {
    void forwardPair(String key, String args);

    void forwardName(String name);

    void forwardItems(List<ForwardedItem> items);

    void forwardJson(List<JSONObject> items);
}
