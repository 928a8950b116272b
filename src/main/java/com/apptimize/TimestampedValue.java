package com.apptimize;

import java.util.Date;

/**
 * The contents of a cache file and the time it was last written.
 */
class TimestampedValue {
    private final Date date;
    private final String contents;

    TimestampedValue(Date date, String contents) {
        this.date = date;
        this.contents = contents;
    }

    public Date getDate() {
        return date;
    }

    public String getContents() {
        return contents;
    }
}
