package com.apptimize;

/** When a variant applies. */
interface Schedule {
}
