/*
 * Re-checks one store after a checksum mismatch. It reloads the store's cache entry and reads its
 * checksum, and if the checksum still differs from the expected sequence it logs and dispatches a
 * low-priority action that carries both values.
 */
package com.apptimize;

/** The re-check of a store whose checksum differed from another process's: reloads it and reports if still differing. */
class ScheduledCheckTask implements Runnable {
    final ServiceClient client;
    final String key;
    final long sequence;
    final long current;

    ScheduledCheckTask(ServiceClient client, String key, long sequence, long current) {
        this.client = client;
        this.key = key;
        this.sequence = sequence;
        this.current = current;
    }

    @Override
    public void run() {
        CacheEntry entry = client.manager.getStore(key).getEntry();
        long now;
        // The refresh and the read happen under the entry's lock, so no other write lands between
        // them.
        synchronized (entry) {
            entry.refresh();
            now = entry.getChecksum();
        }
        if (now != sequence) {
            Logger.warn(ServiceClient.logTag, "" + current);
            client.dispatcher.dispatch(TaskPriority.LOW, new ActionParams(client, key, "", new Object[0], sequence, now));
        }
    }
}
