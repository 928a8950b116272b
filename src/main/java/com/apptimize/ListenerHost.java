/*
 * A callback interface for hosts that pass notifications, forwarded items or JSON objects to each
 * other; every call names the host it came from as source.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

public interface ListenerHost {
    void onNotify(ListenerHost source, String key, String value);

    void onNotify(ListenerHost source, String name);

    void onFireItems(ListenerHost source, List<ForwardedItem> items);

    void onFireJson(ListenerHost source, List<JSONObject> items);
}
