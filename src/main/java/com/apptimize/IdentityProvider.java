package com.apptimize;

/** Supplies an identifier of this install or user. */
interface IdentityProvider {
    String getId();
}
