/*
 * Raw TreeSet, ordered naturally since no comparator is given, that also carries an
 * IdentityProvider fixed at construction.
 */
package com.apptimize;

import java.util.TreeSet;

class InnerTreeSet extends TreeSet {
    final IdentityProvider identityProvider;
    InnerTreeSet(IdentityProvider identityProvider) {
        this.identityProvider = identityProvider;
    }
}
