package com.apptimize;

public class PairFilter extends BaseCollector {
    protected ElementVisitor2 first;
    protected ElementVisitor2 second;

    public PairFilter(ElementVisitor2 first, ElementVisitor2 second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean matches(TreeNode node) {
        return (node.matches(this.first)) || (node.matches(this.second));
    }
}
