/*
 * Tells whether targeting leaves a variant visible; VariantDecision checks for VISIBLE.
 */
package com.apptimize;

enum VisibilityState {
    VISIBLE,
    HIDDEN
}
