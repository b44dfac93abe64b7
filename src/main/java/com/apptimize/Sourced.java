/*
 * Exposes two rule lists, returned by getAllRules and getAnyRules.
 */
package com.apptimize;

import java.util.List;

public interface Sourced {
	List<Rule> getAllRules();
	List<Rule> getAnyRules();
}
