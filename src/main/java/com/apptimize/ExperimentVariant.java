package com.apptimize;

/** The metadata as the tasks hand it on; MetadataTree is the one. */
interface ExperimentVariant {
}
