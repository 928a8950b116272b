package com.apptimize;

/**
 * An item handed on by a ForwardingListener.
 */
public interface ForwardedItem {
}
