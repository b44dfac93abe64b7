/*
 * Each instance gets a random UUID string and a sequential process-wide id starting at 1, both
 * fixed at creation.
 */
package com.apptimize;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/** The app session the library runs in. */
class SessionInfo {
    private static final AtomicInteger counter = new AtomicInteger();

    private final String session = UUID.randomUUID().toString();
    private final int id = counter.incrementAndGet();

    Object getSession() {
        return session;
    }

    int getId() {
        return id;
    }
}
