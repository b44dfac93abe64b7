/*
 * Holds the visual changes for one node of the view tree and derives the state of each child node.
 * create parses a change set into targets, turning selector arrays into component paths; resolve
 * matches each target's first component against a child, applies the targets that end there
 * through a walker, and passes the shortened paths down. Styles are a second list of targets,
 * attached with setStyles or copied with keepStyles, and merged into every resolve. The id and
 * version are carried unchanged from parent to child.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The visual changes in force at one node: the configs applied there, the actions of its view, and the targets
 * that go on to the nodes below. A target is a value with the path of components that leads to its view (from the
 * node's own component down); a value without a path goes to every view that has its property.
 */
final class SessionState {
    /**
     * Each create takes a new id from this counter, starting at 1; a state made by empty has no
     * id.
     */
    private static final AtomicInteger ids = new AtomicInteger();
    private static final CompareOptions options = new CompareOptions();
    private final Integer id;
    private final Integer version;
    private final List<Target> targets;
    private final List<Config> configs;
    private final List<ActionEntry> actions;
    private Integer styleVersion;
    private List<Target> styles = Collections.emptyList();

    private SessionState(Integer id, Integer version, List<Target> targets, List<Config> configs, List<ActionEntry> actions) {
        this.id = id;
        this.version = version;
        this.targets = targets;
        this.configs = configs;
        this.actions = actions;
    }

    static SessionState empty() {
        return new SessionState(null, null, Collections.<Target>emptyList(), Collections.<Config>emptyList(),
                Collections.<ActionEntry>emptyList());
    }

    /** A new session without changes. */
    static SessionState create() {
        return create(Collections.<ConfigParser>emptyList(), null);
    }

    /**
     * A new session holding a change set. In each entry, a config whose value is an array of component maps is a
     * selector: the values after it go to the view that path names.
     */
    static SessionState create(List<ConfigParser> entries, Integer version) {
        List<Target> targets = new ArrayList<>();
        for (ConfigParser entry : entries) {
            // The path resets for each entry, so a selector applies only to the values after it in
            // the same entry, and values before any selector get an empty path.
            List<Component> path = Collections.emptyList();
            for (Config config : entry.getConfigs()) {
                Object value = config instanceof ConfigValue ? ((ConfigValue) config).getValue() : null;
                if (value instanceof JSONArray) {
                    // A later selector replaces the path rather than extending it; array items
                    // that are not JSON objects are skipped.
                    path = new ArrayList<>();
                    for (int i = 0; i < ((JSONArray) value).length(); i++) {
                        JSONObject component = ((JSONArray) value).optJSONObject(i);
                        if (component != null) {
                            path.add(new Component(JsonUtil.toMap(component)));
                        }
                    }
                } else if (config instanceof ConfigValue) {
                    // Configs of other kinds are neither targets nor selectors, and are dropped.
                    targets.add(new Target(path, (ConfigValue) config));
                }
            }
        }
        return new SessionState(ids.incrementAndGet(), version, targets, Collections.<Config>emptyList(),
                Collections.<ActionEntry>emptyList());
    }

    /**
     * The state of the node the component describes: the values whose path ends there are applied to its view
     * through the walker (none without a walker), the others whose path goes on are handed down.
     */
    SessionState resolve(Component component, JsonViewWalker walker) {
        List<Target> below = new ArrayList<>();
        List<Config> applied = new ArrayList<>();
        List<Target> all = new ArrayList<>(targets);
        all.addAll(styles);
        for (Target target : all) {
            // A target with an empty path applies at every node and is also handed down unchanged,
            // so it reaches the whole subtree.
            boolean here = target.path.isEmpty();
            if (here) {
                below.add(target);
            } else if (target.path.get(0).compare(component, options) >= 0) {
                // Reached when the compare result is zero or more. If this was the target's last
                // component it is applied here; otherwise it is handed down without that
                // component. Example: path [A, B] at a node matching A becomes [B] for that node's
                // children.
                here = target.path.size() == 1;
                if (!here) {
                    below.add(new Target(target.path.subList(1, target.path.size()), target.value));
                }
            }
            // Only the values the walker accepts are recorded as applied; with no walker, nothing
            // is applied.
            if (here && walker != null && walker.apply(target.value)) {
                applied.add(target.value);
            }
        }
        // The inherited style targets travel down inside the child's targets, while the child's
        // own styles field starts empty; the actions are carried over unchanged.
        return new SessionState(id, version, below, applied, actions);
    }

    Object getId() {
        return id;
    }

    boolean isEmpty() {
        return targets.isEmpty() && styles.isEmpty() && configs.isEmpty() && actions.isEmpty();
    }

    List<Config> getConfigs() {
        return configs;
    }

    List<ActionEntry> getActions() {
        return actions;
    }

    Integer getVersion() {
        return version;
    }

    Integer getStyleVersion() {
        return styleVersion;
    }

    /** Takes the targets and version of the given state (made by create from the styles) as this session's styles. */
    void setStyles(Object styles) {
        // Throws ClassCastException unless it is given a SessionState.
        SessionState state = (SessionState) styles;
        this.styles = state.targets;
        this.styleVersion = state.version;
    }

    /** Keeps the styles of the state this one replaces. */
    void keepStyles(SessionState previous) {
        styles = previous.styles;
        styleVersion = previous.styleVersion;
    }

    private static final class Target {
        final List<Component> path;
        final ConfigValue value;

        Target(List<Component> path, ConfigValue value) {
            this.path = path;
            this.value = value;
        }
    }
}
