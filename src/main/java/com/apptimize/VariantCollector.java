/*
 * A tree visitor that fills caller-owned maps, sets and lists in place as it walks experiments,
 * samples, named values and actions. Every visit returns true so the walk goes on everywhere. The
 * stack and tracker fields are shared with the pipeline that pushes variants and enrolment flags,
 * and each visit reads their current tops to decide whether the node counts.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collects what the variants the user is enrolled in give: their ids, the experiment states (kept from the last
 * results or new), their values by name (with the variant that published each) and their configs.
 */
class VariantCollector extends AcceptAllFilter {
    private final Map<Long, ExperimentState> experiments;
    private final Map<Long, ExperimentState> expanded;
    private final Set<Long> ids;
    private final Map<String, Variant> variants;
    private final Map<String, Long> published;
    private final List<ConfigParser> filters;
    /**
     * The last Experiment visited; a Sample must be visited after one, since its state is keyed by
     * this experiment's id.
     */
    private Experiment experiment;
    /**
     * Must be set before the walk starts, since the value and action visits call peek on it.
     */
    VariantStackTracker stack;
    /**
     * Must be set before the walk starts; every visit except the experiment one reads its top.
     */
    CompositeStateTracker tracker;

    VariantCollector(Map<Long, ExperimentState> experiments, Map<Long, ExperimentState> expanded, Set<Long> ids,
                     Map<String, Variant> variants, Map<String, Long> published, List<ConfigParser> filters,
                     ClientConfig config) {
        this.experiments = experiments;
        this.expanded = expanded;
        this.ids = ids;
        this.variants = variants;
        this.published = published;
        this.filters = filters;
    }

    @Override
    public boolean visit(Experiment node) {
        experiment = node;
        return true;
    }

    @Override
    public boolean visit(Sample node) {
        if (tracker.peek()) {
            ids.add(node.getVariantId());
            // An experiment already in the last results keeps its state object; otherwise a new
            // state is made from the node.
            ExperimentState state = experiments.get(experiment.getId());
            expanded.put(experiment.getId(), state != null ? state : new ExperimentState(experiment));
        }
        return true;
    }

    @Override
    public boolean visit(NamedValue node) {
        // A value counts only inside an enrolled variant; a later value with the same name
        // replaces the earlier one and its publishing variant id.
        if (stack.peek() != null && tracker.peek()) {
            Variant variant = (Variant) node;
            variants.put(variant.getName(), variant);
            published.put(variant.getName(), stack.peek().getId());
        }
        return true;
    }

    @Override
    public boolean visit(Action node) {
        if (stack.peek() != null && tracker.peek()) {
            // Every Action reaching this point must be a ConfigParser, or the cast fails.
            filters.add((ConfigParser) node);
        }
        return true;
    }
}
