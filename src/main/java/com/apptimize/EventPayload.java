/*
 * Builds an event from a query builder by copying its count, id set and time-range list, and
 * writes them as extra fields of a JSON object through the writeExtras override. Time ranges are
 * filtered before writing, and the ranges array is left out when nothing passes the filter.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventPayload extends BaseEvent {
    private final int limit;
    private final Set<Long> itemIds;
    private final List<TimeRange> events;

    /**
     * Decoded once when the class loads, and used as the key for the filtered time-range array.
     */
    private static final String eventsKey = decode("");

    public static QueryBuilder<?> newBuilder()
    {
        return new EventPayloadBuilder(EventKind.DEFAULT);
    }

    protected EventPayload(final QueryBuilder<?> builder)
    {
        super(builder);

        this.limit = builder.count;
        // Copying into a new HashSet drops duplicate ids and keeps later changes to the builder's
        // collection out of this event.
        this.itemIds = Collections.unmodifiableSet(new HashSet<Long>(builder.ids));
        this.events = new ArrayList<TimeRange>(builder.filters);
    }

    @Override
    protected void writeExtras(final JSONObject ret) throws JSONException
    {
        ret.put("", this.limit);
        ret.put("", new JSONArray(this.itemIds));
        final JSONArray eventsArray = new JSONArray();
        for (final TimeRange filter : this.events)
        {
            // A range is written only when both its step and its end time differ from -1; a range
            // with end time -1 is skipped.
            if (filter.getStep() != -1L &&
                    filter.getEndTime() != -1L)
            {
                eventsArray.put(filter.toJson());
            }

            // With strictMode set, only the first range is examined, whether or not it was
            // written.
            if (BaseEvent.strictMode)
            {
                break;
            }
        }
        // With no ranges written, the key is left out of the JSON instead of holding an empty
        // array.
        if (eventsArray.length() > 0)
        {
            ret.put(eventsKey, eventsArray);
        }

    }

    // strings are stored XOR-masked with a five-step rolling key
    private static String decode(String masked)
    {
        // Each char is XORed with a mask chosen by its index mod 5, so index 7 uses 7 % 5 = 2 and
        // mask 112; applying decode twice returns the input.
        char[] chars = masked.toCharArray();
        for (int n = 0; n < chars.length; n++)
        {
            int mask;
            switch (n % 5)
            {
                case 0:
                    mask = 9;
                    break;
                case 1:
                    mask = 37;
                    break;
                case 2:
                    mask = 112;
                    break;
                case 3:
                    mask = 95;
                    break;
                default:
                    mask = 29;
                    break;
            }
            chars[n] = (char) (chars[n] ^ mask);
        }
        return new String(chars).intern();
    }
}
