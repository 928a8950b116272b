/*
 * The two kinds an entry can be: an instant update or a winner.
 */
package com.apptimize;

public enum InstantUpdateType {
    INSTANT_UPDATE,
    WINNER
}
