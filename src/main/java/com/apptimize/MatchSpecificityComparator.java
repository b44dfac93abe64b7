/*
 * Orders matches by ascending specificity, looked up in a supplied map from Match to Integer.
 */
package com.apptimize;

import java.util.Comparator;
import java.util.Map;

class MatchSpecificityComparator implements Comparator<Match> {
    final SessionState sessionState;
    final Map matchSpecificities;

    MatchSpecificityComparator(SessionState sessionState, Map matchSpecificities) {
        this.sessionState = sessionState;
        this.matchSpecificities = matchSpecificities;
    }

    @Override
    public int compare(Match left, Match right) {
        // Each match must be in the map: a missing one gives null, and unboxing it throws
        // NullPointerException. Example: specificities 2 and 5 give a negative result, so the left
        // match sorts first.
        int lspec = ((Integer) matchSpecificities.get(left));
        int rspec = ((Integer) matchSpecificities.get(right));
        return Integer.valueOf(lspec).compareTo(rspec);
    }
}
