/*
 * Lets listeners register for app state changes and answers whether the app is in the background.
 */
package com.apptimize;

interface AppStateProvider {
    void addListener(AppStateListener listener);

    boolean isInBackground();
}
