/*
 * An unchecked exception that carries only a message; callers need not declare it.
 */
package com.apptimize;

public class ConfigException2 extends RuntimeException {

    public ConfigException2(String message) {
        super(message);
    }
}
