package com.apptimize;

/** A named value node (NameBuilder). */
interface DrawableFilter {
}
