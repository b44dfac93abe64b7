/*
 * Holds a URL, a fetcher and a callback, and when run posts a UrlFetchTask built from itself to
 * CohortSync.taskQueue under a fixed name. The fetch happens when that queue executes the posted
 * task, not during this run.
 */
package com.apptimize;

class UrlRequestTask extends Completion {

    final UrlFetcher urlFetcher;
    final String url;
    final FetchCallback callback;
    /**
     * Name given to the posted fetch task; computed once at class load.
     */
    private static final String label;

    static {
        char[] ch = "".toCharArray();
        for (int i = 0, n = ch.length; i < n; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 80;
                    break;
                case 1:
                    key = 11;
                    break;
                case 2:
                    key = 88;
                    break;
                case 3:
                    key = 74;
                    break;
                default:
                    key = 56;
                    break;
            }
            ch[i] ^= key;
        }

        label = new String(ch).intern();

    }

    UrlRequestTask(UrlFetcher urlFetcher, String url, FetchCallback callback) {
        this.urlFetcher = urlFetcher;
        this.url = url;
        this.callback = callback;
    }

    @Override
    public void run() {
        TaskRunner.postNamed(CohortSync.taskQueue, new UrlFetchTask(this), label);
    }
}
