package com.apptimize;

/** A match of a selector, ranked by MatchSpecificityComparator from the specificity the caller computed for it. */
interface Match {
}
