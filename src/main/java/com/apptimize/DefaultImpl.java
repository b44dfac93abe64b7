/*
 * Empty Impl implementation that adds no members of its own.
 */
package com.apptimize;

class DefaultImpl implements Impl {
}
