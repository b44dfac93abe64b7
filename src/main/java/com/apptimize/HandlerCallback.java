package com.apptimize;

/** The owner of ViewHooks: it hands the hooks the runner their node updates go to. */
interface HandlerCallback {
    TaskRunner getTaskRunner();
}
