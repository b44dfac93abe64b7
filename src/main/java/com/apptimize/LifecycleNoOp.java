/*
 * Lifecycle whose start and stop callbacks do nothing.
 */
package com.apptimize;

public class LifecycleNoOp extends LifecycleBase {

    public LifecycleNoOp() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

}
