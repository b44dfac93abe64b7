/*
 * Matches a node when either of two visitors accepts it. Because || short-circuits, the second
 * visitor is tried only if the first rejects.
 */
package com.apptimize;

public class PairFilter extends BaseCollector {
    protected ElementVisitor first;
    protected ElementVisitor second;

    public PairFilter(ElementVisitor first, ElementVisitor second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean matches(TreeNode node) {
        return (node.matches(this.first)) || (node.matches(this.second));
    }
}
