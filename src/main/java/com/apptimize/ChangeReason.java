/*
 * Four values naming why state changed, with UNCHANGED for none.
 */
package com.apptimize;

enum ChangeReason {
    UPDATED,
    RESTORED,
    ENROLLED,
    UNCHANGED
}
