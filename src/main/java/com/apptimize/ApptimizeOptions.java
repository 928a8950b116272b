package com.apptimize;

/**
 * Start-up options the app gives the SDK.
 */
public class ApptimizeOptions {

    /** Levels of the SDK's log lines, from the most to the least detailed. */
    public enum LogLevel {
        VERBOSE,
        DEBUG,
        INFO,
        WARNING,
        ERROR;

        /** The one-letter tag that marks a line of this level in the recorded log. */
        public String getTag() {
            return name().substring(0, 1);
        }
    }

    private String deviceName = null;
    private LogLevel logLevel = LogLevel.INFO;

    /** @return the name this device shows under in the dashboard, or null for the model name */
    public String getDeviceName() {
        return deviceName;
    }

    public ApptimizeOptions setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        return this;
    }

    /** @return the least level the SDK logs */
    public LogLevel getLogLevel() {
        return logLevel;
    }

    public ApptimizeOptions setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
        return this;
    }
}
