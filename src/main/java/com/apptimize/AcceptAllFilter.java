/*
 * Returns true from each of its visit overloads, so a subclass can override only the node types it
 * wants to reject while every other node type it covers is accepted.
 */
package com.apptimize;

/**
 * Defaults all methods to true when not overridden.
 */
public class AcceptAllFilter implements ElementVisitor {
    @Override
    public boolean visit(MetadataTree node) {
        return true;
    }

    @Override
    public boolean visit(ActivityFilter node) {
        return true;
    }

    @Override
    public boolean visit(Action node) {
        return true;
    }

    @Override
    public boolean visit(Experiment node) {
        return true;
    }

    @Override
    public boolean visit(Sample node) {
        return true;
    }

    @Override
    public boolean visit(NamedValue node) {
        return true;
    }

    @Override
    public boolean visit(Filter node) {
        return true;
    }

    @Override
    public boolean visit(Contextual configurator) {
        return true;
    }
}
