/*
 * Pairs a long expiry with an int kind, and defines single-bit flag constants (1, 2, 4) that can
 * be combined with bitwise OR.
 */
package com.apptimize;

class CacheEntryFlags
{
    static int FLAG_NONE = 0;
    static int FLAG_READ = 1;
    static int FLAG_WRITE = 1 << 1;
    static int FLAG_EXECUTE = 1 << 2;

    long expiry;
    int kind;

    CacheEntryFlags(long expiry, int kind)
    {
        this.expiry = expiry;
        this.kind = kind;
    }
}
