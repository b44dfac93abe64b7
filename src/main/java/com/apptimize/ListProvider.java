/*
 * Resolves its key in the context's attribute source. Only a Collection value is kept; anything
 * else, a missing value included, resolves to null, so a scalar attribute never passes as a list.
 */
package com.apptimize;

import java.util.Collection;

/** A rule value read from a list- or set-valued attribute of the context; any other value reads as missing. */
class ListProvider extends KeyedProvider {
    ListProvider(String attribute) {
        super(attribute);
    }

    @Override
    Object lookup(RuleContext context) {
        Object found = context.getAttributeSource().getValue(key);
        return found instanceof Collection ? found : null;
    }
}
