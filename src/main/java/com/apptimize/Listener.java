package com.apptimize;

import java.util.List;

/**
 * Writes event-log records to storage; nothing is kept until commit().
 */
public interface Listener {

    void writeAll(List<EventLogRecord> records);

    void commit();

    void end();
}
