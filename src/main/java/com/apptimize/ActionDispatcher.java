package com.apptimize;

/** The side that reports a mirrored action whose checksums disagree (see ActionParams). */
interface ActionDispatcher {
}
