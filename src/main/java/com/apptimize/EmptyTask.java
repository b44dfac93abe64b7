/*
 * A Completion whose run does nothing; it only holds the image loader it was given.
 */
package com.apptimize;

class EmptyTask extends Completion {
    final ImageLoader owner;

    EmptyTask(ImageLoader resourceProvider) {
        this.owner = resourceProvider;
    }

    @Override
    public void run() {
        // No operation
    }
}
