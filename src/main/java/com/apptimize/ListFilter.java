/*
 * Ranges holds a list of bucket ranges, built from a JSON array of pair arrays and written back as
 * one. ListFilter implementers expose theirs through getRange.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/** A node allocated to some of the users: those whose bucket lies in one of its ranges. */
interface ListFilter {
    Ranges getRange();

    /** The ranges of buckets, each from its min (included) to its max (excluded). */
    final class Ranges {
        private final List<Range> ranges;

        Ranges(List<Range> ranges) {
            this.ranges = ranges;
        }

        /** The ranges of a JSON array of [min, max] arrays; other values are skipped. */
        static Ranges fromJson(JSONArray array) throws JSONException {
            List<Range> ranges = new ArrayList<Range>();
            // A null array gives an empty Ranges rather than throwing.
            for (int i = 0; array != null && i < array.length(); i++) {
                // Entries that are not arrays are skipped without error.
                JSONArray pair = array.optJSONArray(i);
                if (pair != null) {
                    try {
                        ranges.add(Range.fromJson(pair));
                    } catch (Exception e) {
                        // A failure in any one pair aborts the whole parse, rethrown as a
                        // JSONException that keeps only the message.
                        throw new JSONException(e.getMessage());
                    }
                }
            }
            return new Ranges(ranges);
        }

        List<Range> getRanges() {
            // Returns the held list itself, not a copy.
            return ranges;
        }

        JSONArray toJson() {
            // An empty Ranges writes an empty array.
            JSONArray array = new JSONArray();
            for (Range range : ranges) {
                array.put(range.toJson());
            }
            return array;
        }
    }
}
