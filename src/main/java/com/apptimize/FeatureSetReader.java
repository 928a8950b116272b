/*
 * Turns stored JSON back into a FeatureSet. It returns null both when nothing is stored and when
 * parsing fails; a failure is also logged and reported as a parse error.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads an applied state kept in storage by another process.
 */
final class FeatureSetReader {
    private FeatureSetReader() {
    }

    static FeatureSet read(JSONObject stored, SdkContext sdkContext) {
        if (stored == null) {
            return null;
        }
        try {
            return FeatureSet.fromJson(stored, sdkContext);
        } catch (JSONException | ConfigException e) {
            Logger.warningWithThrowableDefaultTag(ExperimentConfigManager.TAG, "", e);
            sdkContext.getErrorReporter().report(SdkEventType.PARSE_ERROR, e);
            return null;
        }
    }
}
