package com.apptimize;

/** A node that scopes the values below it (a rollout rule, Payload); IdentityStackHandler tracks the nearest one. */
interface ActivityFilter extends Event {
}
