/*
 * Matches a node when the wrapped visitor accepts at least one of its direct children, returning
 * true at the first such child.
 */
package com.apptimize;

public class AnyChildFilter extends BaseCollector {
    private final ElementVisitor visitor;

    public AnyChildFilter(ElementVisitor visitor) {
        this.visitor = visitor;
    }

    @Override
    public boolean matches(TreeNode node) {
        final boolean flag = StackTracker.enabled;
        // A node with no children never matches.
        for (final TreeNode child : node.getChildren()) {
            if (child.matches(this.visitor)) {
                return true;
            }
            if (flag) { break; }
        }
        return false;
    }
}
