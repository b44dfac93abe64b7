/*
 * Collector that combines two visitors over the same node.
 */
package com.apptimize;

/** Two visitors as one: a node is shown to head, then to tail; it matches when both match. */
class Pairing extends BaseCollector {
    ElementVisitor head;
    ElementVisitor tail;

    Pairing(ElementVisitor head, ElementVisitor tail) {
        this.head = head;
        this.tail = tail;
    }

    @Override
    public boolean matches(TreeNode node) {
        // head runs first and tail runs even when head fails, so both visitors always see every
        // node; only the results are combined.
        boolean first = node.matches(head);
        return node.matches(tail) && first;
    }
}
