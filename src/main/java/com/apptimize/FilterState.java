package com.apptimize;

/** The context rules are evaluated in, as the tasks carry it; Context2 is the one. */
interface FilterState {
    /** This context for metadata of the given priority. */
    Context2 a(int priority);
}
