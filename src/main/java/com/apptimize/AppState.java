/*
 * Three states the app can be in: background, foreground and a pending background.
 */
package com.apptimize;

enum AppState {
    BACKGROUND,
    PENDING_BACKGROUND,
    FOREGROUND
}
