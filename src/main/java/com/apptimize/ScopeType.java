/*
 * Three scope values: global, disallowed and local.
 */
package com.apptimize;

enum ScopeType {
    GLOBAL,
    DISALLOWED,
    LOCAL
}
