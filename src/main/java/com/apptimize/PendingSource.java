package com.apptimize;

/** A node gated by rules (every Filter); the same as Sourced. */
interface PendingSource extends Sourced {
}
