/*
 * matches only checks whether the context's data map has an entry under the key, not what that
 * entry's value is.
 */
package com.apptimize;

/**
 * A rule value about the running app: the named entry of the context's data map (versions and the like),
 * compared as a version when present. The client's config is the one the rule was read with.
 */
class ContextProvider extends FunctionProvider {
    ContextProvider(String key, ClientConfig config) {
        super(key);
    }

    @Override
    public boolean matches(RuleContext context) {
        return context.getDataMap().containsKey(key);
    }
}
