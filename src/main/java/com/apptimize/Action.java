package com.apptimize;

/** A node that applies changes (a ConfigParser). */
interface Action extends Event {
}
