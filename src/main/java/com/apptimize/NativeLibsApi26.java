package com.apptimize;

/**
 * Stand-in for the embedded native hooking library (ART, per ABI) of this API band: like
 * {@link NativeLibsLatest}, it embeds no library, so {@link DebugConfig} cannot load one and
 * takes its incompatible-device path.
 */
class NativeLibsApi26 extends NativeLibsLatest {
}
