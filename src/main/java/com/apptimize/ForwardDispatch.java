/*
 * Descends one level: each child is matched against the whole pipeline, its result is ignored, and
 * the node always counts as matched.
 */
package com.apptimize;

/** Walks on: shows each child of a node to the whole pipeline. */
class ForwardDispatch extends BaseCollector {
    private final PipelineBuilder builder;

    ForwardDispatch(PipelineBuilder builder) {
        this.builder = builder;
    }

    @Override
    public boolean matches(TreeNode node) {
        for (TreeNode child : node.getChildren()) {
            child.matches(builder);
        }
        return true;
    }
}
