package com.apptimize;

/** Where the ViewGroup child hooks land: a node whose children changed is updated on the hooks' runner. */
class ViewTreeOwner {
    final ViewHooks hooks;

    ViewTreeOwner(ViewHooks hooks) {
        this.hooks = hooks;
    }

    void onChildrenChanged(TrackedNode node) {
        hooks.storage.post(new NodeUpdateTask(this, node));
    }
}
