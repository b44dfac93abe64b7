package com.apptimize;

/** A kind of JSON value of type T that a converter writes. */
interface EventType<T> {
}
