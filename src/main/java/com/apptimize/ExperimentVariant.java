package com.apptimize;

/** The metadata as the tasks hand it on; MessageParser is the one. */
interface ExperimentVariant {
}
