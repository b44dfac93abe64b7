package com.apptimize;

public abstract class BrVisitor
        implements ElementVisitor2 {
    public static int count;

    public abstract void handle(Event event);

    @Override
    public boolean visit(ExperimentVariant node) {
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
    public boolean visit(ListFilter node) {
        handle((Event) node);
        return true;
    }

    @Override
    public boolean visit(ABVariant node) {
        handle((Event) node);
        return true;
    }

    @Override
    public boolean visit(DrawableFilter node) {
        handle((Event) node);
        return true;
    }


    @Override
    public boolean visit(Filter filter) {
        handle((Event) filter);
        return true;
    }

    @Override
    public boolean visit(FragmentFilter fragment) {
        handle((Event) fragment);
        return true;
    }
}
