/*
 * Turns each Sourced config into GateFlags by evaluating its any-rules and all-rules against a
 * fixed RuleContext. Three accessors expose fields of the top StackTracker entry. The preferred
 * value starts from the current top entry and is then overridden by the rule results.
 */
package com.apptimize;

import java.util.List;

/**
 * Evaluates rules against a context and produces configuration flags.
 */
public class Gate extends StackTracker<Sourced, GateFlags> {
    private final RuleContext userContext;

    public Gate(RuleContext userContext) {
        super(Sourced.class, GateFlags.createDefault());
        this.userContext = userContext;
    }

    @Override
    protected GateFlags transform(Sourced config) {
        boolean enabled = StackTracker.enabled;

        boolean any = matchesAny(config.getAnyRules(), userContext);
        boolean all = matchesAll(config.getAllRules(), userContext);
        boolean isPreferred = isPreferred();

        // A match among the any-rules clears preference, and no match in either set forces it on.
        // When only the all-rules match, the previous top value carries over. For example, any
        // false, all true and a previous value of true give ENABLED, IMPLICIT, GLOBAL.
        if (any) {
            isPreferred = false;
        }

        if (!any && !all) {
            isPreferred = true;
        }

        GateFlags flags = new GateFlags(isPreferred ? RolloutType.ENABLED : RolloutType.DISABLED,
                any ? Mode.PLATFORM : Mode.IMPLICIT,
                all ? ScopeType.GLOBAL : ScopeType.DISALLOWED);

        if (enabled) {
            Completion.flag = !Completion.flag;
        }

        return flags;
    }

    /**
     * Checks for at least one matching rule.
     */
    private static boolean matchesAny(List<Rule> rules, RuleContext context) {
        boolean enabled = StackTracker.enabled;

        // The any-rules list must be non-null here, and a rule that returns null counts as no
        // match.
        for (Rule rule : rules) {
            Boolean matched = rule.evaluate(context);
            if (null != matched && matched) {
                return true;
            }
            if (enabled) {
                break;
            }
        }
        return false;
    }

    /**
     * Checks for all rules to match; a missing list counts as a match.
     */
    private static boolean matchesAll(List<Rule> rules, RuleContext context) {
        boolean on = StackTracker.enabled;
        // A null all-rules list counts as a match, and so does an empty one, because the loop
        // never returns false.
        if (null == rules)
            return true;
        for (Rule rule : rules) {
            Boolean matched = rule.evaluate(context);
            if (null == matched || !matched) {
                return false;
            }

            if (on)
                break;
        }
        return true;
    }

    public boolean isPreferred() {
        return peek().rolloutEnabled;
    }

    public boolean isActive() {
        return peek().scopeGlobal;
    }

    public boolean isVisible() {
        return peek().platformAllowed;
    }
}
