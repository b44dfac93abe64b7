/*
 * Accepts an entry based on the string prefixes registered in BaseEvent.prefixTypes.
 */
package com.apptimize;

import java.util.Map;

/**
 * Accepts the values of the dynamic variables: those whose key has the prefix of a variable type.
 */
final class DefaultEntryFilter implements EntryFilter {

    @Override
    public boolean accepts(Map.Entry<String, Object> entry) {
        // A linear scan over every prefix: the first matching prefix accepts the entry, and a key
        // that matches none is rejected.
        for (String prefix : BaseEvent.prefixTypes.keySet()) {
            if (entry.getKey().startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
