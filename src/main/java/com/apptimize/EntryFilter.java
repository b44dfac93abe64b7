/*
 * Predicate over string-keyed map entries.
 */
package com.apptimize;

import java.util.Map;

/**
 * Selects stored values.
 */
interface EntryFilter {
    boolean accepts(Map.Entry<String, Object> entry);
}
