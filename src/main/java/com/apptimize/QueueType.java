/*
 * Names the kinds of queue; DISPATCH is the only one declared.
 */
package com.apptimize;

enum QueueType {
    DISPATCH
}
