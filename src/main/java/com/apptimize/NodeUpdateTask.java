/*
 * A Completion that, when run, calls update on its tracked node; the view tree owner is stored but
 * not read in run.
 */
package com.apptimize;

class NodeUpdateTask extends Completion {
    final TrackedNode node;
    final ViewTreeOwner owner;

    NodeUpdateTask(ViewTreeOwner viewTreeOwner, TrackedNode trackedNode) {
        this.owner = viewTreeOwner;
        this.node = trackedNode;
    }

    @Override
    public void run() {
        this.node.update();
    }
}
