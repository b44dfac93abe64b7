/*
 * Public value record of four nullable Long fields plus several string lists and a string map. The
 * factory stamps the current time and fills every collection with a new, empty, mutable instance,
 * so builders can add to them in place. The fields are final, but the collections they point to
 * can still change.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The targeting record built while enrollment is computed (ConfigBuilder) and handed to the DataStore. */
public class DeviceInfo {
    public final Long timestamp;
    public final Long duration;
    public final Long expiry;
    public final Long version;
    public final List<String> tags;
    public final List<String> keys;
    public final List<String> labels;
    public final List<String> names;
    public final Map<String, String> properties;
    public final List<String> flags;
    public final List<String> values;

    /**
     * Stores the given references as they are, with no copying and no null checks.
     */
    public DeviceInfo(Long timestamp, Long duration, Long expiry, Long version, List<String> tags, List<String> keys,
                      List<String> labels, List<String> names, Map<String, String> properties, List<String> flags,
                      List<String> values) {
        this.timestamp = timestamp;
        this.duration = duration;
        this.expiry = expiry;
        this.version = version;
        this.tags = tags;
        this.keys = keys;
        this.labels = labels;
        this.names = names;
        this.properties = properties;
        this.flags = flags;
        this.values = values;
    }

    /** An empty record stamped with the current time. */
    public static DeviceInfo current() {
        // Only timestamp is set; duration, expiry and version stay null, so readers must check
        // them before unboxing.
        return new DeviceInfo(System.currentTimeMillis(), null, null, null, new ArrayList<String>(), new ArrayList<String>(),
                new ArrayList<String>(), new ArrayList<String>(), new HashMap<String, String>(), new ArrayList<String>(),
                new ArrayList<String>());
    }
}
