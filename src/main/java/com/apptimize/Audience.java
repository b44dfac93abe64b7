package com.apptimize;

/** Who a variant is meant for. */
interface Audience {
}
