package com.apptimize;

/** A task that is run when the work before it is done. */
public abstract class Completion extends BaseTask {
}
