package com.apptimize;

/** The context rules are evaluated in, as the tasks carry it; RuleContext is the one. */
interface FilterState {
    /** This context for metadata of the given priority. */
    RuleContext withPriority(int priority);
}
