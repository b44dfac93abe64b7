package com.apptimize;

/** Options of Component.compare; its callers use the defaults, which compare every key of the pattern. */
final class CompareOptions {
}
