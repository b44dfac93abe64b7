/*
 * Collapses every visit overload of ElementVisitor into one handle call and returns true each
 * time, so a walk driven by this visitor goes on past every node.
 */
package com.apptimize;

public abstract class EventVisitor
        implements ElementVisitor {
    public static int count;

    /**
     * Gets each visited node; every node kind passed here implements Event, so subclasses tell the
     * kinds apart themselves if they need to.
     */
    public abstract void handle(Event event);

    @Override
    public boolean visit(MetadataTree node) {
        handle(node);
        return true;
    }

    @Override
    public boolean visit(ActivityFilter node) {
        handle(node);
        return true;
    }

    @Override
    public boolean visit(final Action node) {
        handle(node);
        return true;
    }

    @Override
    public boolean visit(Experiment node) {
        handle(node);
        return true;
    }

    @Override
    public boolean visit(Sample node) {
        handle(node);
        return true;
    }

    @Override
    public boolean visit(NamedValue node) {
        handle(node);
        return true;
    }


    @Override
    public boolean visit(Filter filter) {
        handle(filter);
        return true;
    }

    @Override
    public boolean visit(Contextual fragment) {
        handle(fragment);
        return true;
    }
}
