/*
 * Resolves its key against the rule context's data map each time a rule is evaluated.
 */
package com.apptimize;

/** A rule value computed for the context: the named entry of its data map. */
class FunctionProvider extends KeyedProvider {
    FunctionProvider(String key) {
        super(key);
    }

    @Override
    Object lookup(RuleContext context) {
        return context.getDataMap().get(key);
    }
}
