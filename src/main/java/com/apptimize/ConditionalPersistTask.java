/*
 * Persists the cache entry when run, but only if the client configuration's settings report
 * persistence as enabled; otherwise run does nothing.
 */
package com.apptimize;

final class ConditionalPersistTask extends Completion {

    final ClientConfig env;
    final CacheEntry persister;

    ConditionalPersistTask(ClientConfig env, CacheEntry persister) {
        this.env = env;
        this.persister = persister;
    }

    @Override
    public void run() {
		if (env.getSettings().isPersistent()) {
			persister.persist();
		}
    }
}
