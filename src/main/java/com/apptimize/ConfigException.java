/*
 * A checked exception that carries only a message, so callers must declare or catch it.
 */
package com.apptimize;

class ConfigException extends Exception {

    ConfigException(String message) {
        super(message);
    }
}
