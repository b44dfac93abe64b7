package com.apptimize;

public abstract class BaseCollector implements ElementVisitor {
    public abstract boolean matches(TreeNode node);

    @Override
    public boolean visit(MetadataTree parser) {
        return matches((TreeNode) parser);
    }

    @Override
    public boolean visit(ActivityFilter filter) {
        return matches((TreeNode) filter);
    }

    @Override
    public boolean visit(Action action) {
        return matches((TreeNode) action);
    }

    @Override
    public boolean visit(Experiment experiment) {
        return matches((TreeNode) experiment);
    }

    @Override
    public boolean visit(Sample sample) {
        return matches((TreeNode) sample);
    }

    @Override
    public boolean visit(NameBuilder builder) {
        return matches((TreeNode) builder);
    }

    @Override
    public boolean visit(Filter filter) {
        return matches((TreeNode) filter);
    }

    @Override
    public boolean visit(Contextual contextual) {
        return matches((TreeNode) contextual);
    }
}
