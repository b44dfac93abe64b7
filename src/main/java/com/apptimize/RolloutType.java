/*
 * Two states a rollout can take: enabled or disabled.
 */
package com.apptimize;

enum RolloutType {
    ENABLED,
    DISABLED
}
