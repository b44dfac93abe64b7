/*
 * Base for activity listeners that gives each instance a name, computed once by Analytics.nameOf.
 */
package com.apptimize;

public abstract class BaseActivityListener implements ActivityListener {
    public String getName() {
        return name;
    }

    /**
     * Runs during construction, before subclass constructors assign their own fields.
     */
    String name = Analytics.nameOf(this);
}
