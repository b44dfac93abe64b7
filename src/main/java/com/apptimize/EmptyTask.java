package com.apptimize;

class EmptyTask extends Completion {
    final StringUtils owner;

    EmptyTask(StringUtils resourceProvider) {
        this.owner = resourceProvider;
    }

    @Override
    public void run() {
        // No operation
    }
}
