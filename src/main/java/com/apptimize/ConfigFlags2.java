package com.apptimize;

class ConfigFlags2 {

    final boolean rolloutEnabled;
    final boolean platformAllowed;
    final boolean scopeGlobal;

    public ConfigFlags2(RolloutType rollout, Mode mode, ScopeType scope) {

        rolloutEnabled = (rollout == RolloutType.ENABLED);
        platformAllowed = (mode == Mode.PLATFORM);
        scopeGlobal = (scope == ScopeType.GLOBAL);

    }

    public static ConfigFlags2 createDefault() {
        return new ConfigFlags2(RolloutType.DISABLED, Mode.ANY, ScopeType.LOCAL);
    }

}
