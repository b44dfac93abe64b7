/*
 * Implemented by ImageLoader, which returns the runner it was constructed with.
 */
package com.apptimize;

/** The owner of ViewHooks (the ImageLoader): it hands the hooks the runner their node updates go to. */
interface HandlerCallback {
    TaskRunner getTaskRunner();
}
