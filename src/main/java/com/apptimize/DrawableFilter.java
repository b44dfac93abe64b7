package com.apptimize;

/** A named value node (NamedValue). */
interface DrawableFilter {
}
