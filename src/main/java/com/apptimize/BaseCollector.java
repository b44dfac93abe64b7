/*
 * Adapter that routes each visit overload declared here into the single abstract matches method. A
 * subclass therefore writes one test that covers every node kind.
 */
package com.apptimize;

public abstract class BaseCollector implements ElementVisitor {
    public abstract boolean matches(TreeNode node);

    @Override
    public boolean visit(MetadataTree parser) {
        // Each overload passes its argument on unchanged, which compiles only because every
        // visited type is a TreeNode.
        return matches(parser);
    }

    @Override
    public boolean visit(ActivityFilter filter) {
        return matches(filter);
    }

    @Override
    public boolean visit(Action action) {
        return matches(action);
    }

    @Override
    public boolean visit(Experiment experiment) {
        return matches(experiment);
    }

    @Override
    public boolean visit(Sample sample) {
        return matches(sample);
    }

    @Override
    public boolean visit(NamedValue namedValue) {
        return matches(namedValue);
    }

    @Override
    public boolean visit(Filter filter) {
        return matches(filter);
    }

    @Override
    public boolean visit(Contextual contextual) {
        return matches(contextual);
    }
}
