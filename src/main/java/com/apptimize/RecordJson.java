package com.apptimize;

import org.json.JSONException;

/**
 * The JSON form of an {@link SdkRecord}: its type, its key and its definition.
 */
class RecordJson extends org.json.JSONObject {
    final SdkRecord owner;

    RecordJson(SdkRecord record) throws JSONException {
        this.owner = record;
        put("", this.owner.payload.toJson());
        put("", this.owner.key);
        put("", this.owner.type);
    }
}
