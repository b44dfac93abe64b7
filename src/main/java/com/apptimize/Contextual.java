/*
 * Event subtype that also exposes its own list of Rule conditions.
 */
package com.apptimize;

import java.util.List;

/** A node with conditions of its own (the metadata's desired traits). */
interface Contextual extends Event {
    List<Rule> getConditions();
}
