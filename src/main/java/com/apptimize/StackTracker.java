/*
 * Base for trackers that keep a stack of derived states in step with a tree walk. push transforms
 * a node of type V and pushes the result, pop removes it, and peek gives the innermost state. Both
 * push and pop ignore nodes of other types, so they must be called in matching pairs on the same
 * nodes.
 */
package com.apptimize;

import java.util.Stack;

public abstract class StackTracker<V, S> {

    private Stack<S> stack = new Stack<>();
    private Class<V> type;
    public static boolean enabled;

    public StackTracker(Class<V> type, S toPush) {
        this.type = type;
        // This seed entry gives peek a value before any node is pushed, and balanced calls never
        // pop it.
        stack.push(toPush);
    }

    protected abstract S transform(V value);

    public void push(TreeNode node) {
        if (type.isInstance(node)) stack.push(transform(type.cast(node)));
    }

    public S peek() {
        return stack.peek();
    }

    public void pop(TreeNode node) {
        if (type.isInstance(node)) stack.pop();
    }
}
