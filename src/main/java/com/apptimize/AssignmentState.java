/*
 * Two-valued marker; the enum itself holds no data or behaviour.
 */
package com.apptimize;

enum AssignmentState {
    ASSIGNED,
    UNASSIGNED
}
