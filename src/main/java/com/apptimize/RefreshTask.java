/*
 * A Completion that simply calls refresh on its cache directory when run.
 */
package com.apptimize;

class RefreshTask extends Completion {
    final CacheDirectory owner;

    RefreshTask(CacheDirectory cacheDirectory) {
        this.owner = cacheDirectory;
    }

    @Override
    public void run() {
        this.owner.refresh();
    }
}
