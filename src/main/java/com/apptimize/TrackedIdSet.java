/*
 * Sorted set seeded with the identity provider's id and the device id; equal ids collapse into one
 * element.
 */
package com.apptimize;

import java.util.TreeSet;

class TrackedIdSet extends TreeSet {

    final IdentityProvider identityProvider;

    TrackedIdSet(IdentityProvider identityProvider) {
        this.identityProvider = identityProvider;

        add(identityProvider.getId());
        add(ApiCallThread.getDeviceId());
    }
}
