/*
 * Declares one visit per node type; each returns the boolean that the node's matches passes back
 * to its caller.
 */
package com.apptimize;

/** Visits the nodes of the metadata tree; a node calls the overload of its own type (TreeNode.matches). */
public interface ElementVisitor {
    boolean visit(MetadataTree node);

    boolean visit(ActivityFilter node);

    boolean visit(Action node);

    boolean visit(Experiment node);

    boolean visit(Sample node);

    boolean visit(NamedValue node);

    boolean visit(Filter node);

    boolean visit(Contextual node);
}
