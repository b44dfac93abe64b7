/*
 * Reduces three settings to booleans, each true only for ENABLED, PLATFORM or GLOBAL respectively;
 * createDefault picks values that leave all three false.
 */
package com.apptimize;

class GateFlags {

    final boolean rolloutEnabled;
    final boolean platformAllowed;
    final boolean scopeGlobal;

    public GateFlags(RolloutType rollout, Mode mode, ScopeType scope) {

        rolloutEnabled = (rollout == RolloutType.ENABLED);
        platformAllowed = (mode == Mode.PLATFORM);
        scopeGlobal = (scope == ScopeType.GLOBAL);

    }

    public static GateFlags createDefault() {
        return new GateFlags(RolloutType.DISABLED, Mode.ANY, ScopeType.LOCAL);
    }

}
