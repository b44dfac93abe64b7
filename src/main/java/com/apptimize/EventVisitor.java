package com.apptimize;

public abstract class EventVisitor
        implements ElementVisitor {
    public static int count;

    public abstract void handle(Event event);

    @Override
    public boolean visit(MetadataTree node) {
        handle((Event) node);
        return true;
    }

    @Override
    public boolean visit(ActivityFilter node) {
        handle((Event) node);
        return true;
    }

    @Override
    public boolean visit(final Action node) {
        handle((Event) node);
        return true;
    }

    @Override
    public boolean visit(Experiment node) {
        handle((Event) node);
        return true;
    }

    @Override
    public boolean visit(Sample node) {
        handle((Event) node);
        return true;
    }

    @Override
    public boolean visit(NameBuilder node) {
        handle((Event) node);
        return true;
    }


    @Override
    public boolean visit(Filter filter) {
        handle((Event) filter);
        return true;
    }

    @Override
    public boolean visit(Contextual fragment) {
        handle((Event) fragment);
        return true;
    }
}
