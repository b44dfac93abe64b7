/*
 * Bundles what rule evaluation reads into one immutable value: attributes exposed live through an
 * AttributeSource view, targeting keys and placeholder data frozen as unmodifiable copies, and an
 * app index. The with-methods return new contexts that share the same maps and change only time,
 * session or priority, so one base context can be derived per run without affecting the others.
 * The package-visible constructor starts time and session at null and priority at 0.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * What rules are evaluated against: the app's attributes, the targeting keys (attribute name to cohort URL),
 * the data that fills URL placeholders, the app's index, and the time, session and metadata priority of a run.
 */
class RuleContext implements FilterState {
    private final Map<String, Object> attributes;
    private final Targeting targeting;
    private final Map<String, Object> dataMap;
    private final int appIndex;
    private final Object time;
    private final Object session;
    private final int priority;

    /** The attributes are read through, as they are at each evaluation; the other maps are copied. */
    RuleContext(Map<String, Object> attributes, Map<String, Object> targetingKeys, Map<String, Object> dataMap, int appIndex) {
        // Wrapping the attributes without copying lets the caller's later changes show through,
        // while writes through this context are refused.
        this(Collections.unmodifiableMap(attributes), new Targeting(copy(targetingKeys)), copy(dataMap), appIndex, null, null, 0);
    }

    private RuleContext(Map<String, Object> attributes, Targeting targeting, Map<String, Object> dataMap, int appIndex,
                     Object time, Object session, int priority) {
        this.attributes = attributes;
        this.targeting = targeting;
        this.dataMap = dataMap;
        this.appIndex = appIndex;
        this.time = time;
        this.session = session;
        this.priority = priority;
    }

    private static Map<String, Object> copy(Map<String, Object> map) {
        // Null becomes an empty map, so these getters never return null; copying detaches the
        // context from later changes to the caller's map.
        return Collections.unmodifiableMap(map == null ? new HashMap<String, Object>() : new HashMap<String, Object>(map));
    }

    /**
     * Each call returns a fresh view over the same map; isSet differs from hasKey for a key mapped
     * to null, which counts as present but not set.
     */
    AttributeSource getAttributeSource() {
        return new AttributeSource() {
            @Override
            public boolean hasKey(String key) {
                return attributes.containsKey(key);
            }

            @Override
            public Object getValue(String key) {
                return attributes.get(key);
            }

            @Override
            public boolean isSet(String key) {
                return attributes.get(key) != null;
            }

            @Override
            public Map<String, Object> asMap() {
                return attributes;
            }
        };
    }

    Targeting getTargeting() {
        return targeting;
    }

    Map<String, Object> getDataMap() {
        return dataMap;
    }

    int getAppIndex() {
        return appIndex;
    }

    RuleContext withTime(Object time) {
        return new RuleContext(attributes, targeting, dataMap, appIndex, time, session, priority);
    }

    RuleContext withSession(Object session) {
        return new RuleContext(attributes, targeting, dataMap, appIndex, time, session, priority);
    }

    /**
     * Keeps every other field, so chaining withTime(t).withPriority(p) yields a context that
     * carries both.
     */
    @Override
    public RuleContext withPriority(int priority) {
        return new RuleContext(attributes, targeting, dataMap, appIndex, time, session, priority);
    }

    /** The targeting settings of the context. */
    static final class Targeting {
        private final Map<String, Object> targetingKeys;

        Targeting(Map<String, Object> targetingKeys) {
            this.targetingKeys = targetingKeys;
        }

        Map<String, Object> getTargetingKeys() {
            return targetingKeys;
        }
    }
}
