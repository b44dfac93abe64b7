/*
 * Keeps a stack of booleans marking whether each ABVariant on the current path has its id in a
 * fixed set. The base entry is false, so isEnabled reports false outside any variant.
 */
package com.apptimize;

import java.util.Set;

public class IdSetTracker extends StackTracker<ABVariant, Boolean> {

    private final Set<Long> ids;

    public IdSetTracker(Set<Long> ids) {
        super(ABVariant.class, false);
        this.ids = ids;
    }

    public boolean isEnabled() {
        return peek();
    }

    public boolean hasIds() {
        // False for an empty set, which lets CompositeStateTracker skip the id check altogether.
        return !ids.isEmpty();
    }

    @Override
    protected Boolean transform(ABVariant value) {
        return ids.contains(value.getId());
    }
}
