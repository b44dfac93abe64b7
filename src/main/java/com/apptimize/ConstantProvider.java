/*
 * Returns its key unchanged as the value, whatever the context holds.
 */
package com.apptimize;

/** A rule value given in the rule itself. */
class ConstantProvider extends KeyedProvider {
    ConstantProvider(String constant) {
        super(constant);
    }

    @Override
    Object lookup(RuleContext context) {
        return key;
    }
}
