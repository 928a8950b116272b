package com.apptimize;

import android.content.res.Resources;
import android.view.View;

import org.json.JSONObject;

/**
 * The extra facts about a view for the editor: its id, the id's resource name and its content description.
 */
class ExtrasJson extends JSONObject {
    private static final String idKey = "0";
    private static final String idNameKey = "1";
    private static final String descriptionKey = "2";

    ExtrasJson(ViewNode node, View view) {
        int id = view.getId();
        put(idKey, id);
        if (id != View.NO_ID) {
            try {
                put(idNameKey, view.getResources().getResourceEntryName(id));
            } catch (Resources.NotFoundException e) {
                Logger.debugWithThrowable(ViewNode.TAG, "", e);
            }
        }
        if (view.getContentDescription() != null) {
            put(descriptionKey, view.getContentDescription().toString());
        }
    }
}
