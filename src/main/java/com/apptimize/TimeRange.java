package com.apptimize;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A TimeRange represents a period of time, defined by a start and an end.
 */
public class TimeRange implements Serializable {

    private final long startMillis;
    private final long endMillis;
    private final long durationMillis;

    TimeRange(long startMillis, long endMillis, long durationMillis) {
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.durationMillis = durationMillis;
    }

    JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("", startMillis);
        jsonObject.put("", endMillis);
        jsonObject.put("", durationMillis);
        return jsonObject;
    }

    /**
     * Return the time that the time range starts in milliseconds.
     *
     * @return the time range start
     */
    long getStartMillis() {
        return startMillis;
    }

    /**
     * Return the time that the time range ends in milliseconds.
     *
     * @return the time range end
     */
    long getEndMillis() {
        return endMillis;
    }

    /**
     * Return the time that the time range lasts in milliseconds.
     *
     * @return the time range duration
     */
    long getDurationMillis() {
        return durationMillis;
    }

}
