/*
 * Pairs a call name with its argument array, both set only by the constructor.
 */
package com.apptimize;

class PendingCall {
    private Object[] args;
    private String name;

    public PendingCall(String name, Object[] args) {
        this.name = name;
        this.args = args;
    }
}
