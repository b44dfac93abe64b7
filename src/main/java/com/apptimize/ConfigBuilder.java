/*
 * Builds DeviceInfo values from the eleven fields of a starting DeviceInfo. Later DeviceInfo
 * objects can overwrite those fields one by one, and one entry can be added to the property map.
 * create starts from DeviceInfo.current(), merge and withProperty return this for chaining, and
 * build passes the current fields to a new DeviceInfo.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigBuilder {
    private List<String> values;
    private List<String> names;
    private List<String> flags;
    private List<String> keys;
    private List<String> labels;
    private Map<String, String> properties;
    private List<String> tags;
    private Long duration;
    private Long version;
    private Long expiry;
    private Long timestamp;

    /**
     * Key under which withProperty stores its value, computed once by decode when the class loads.
     */
    private static final String propertyKey = decode("");

    /**
     * Assigns references, so the lists and map are shared with the source DeviceInfo rather than
     * copied.
     */
    public ConfigBuilder(DeviceInfo deviceInfo) {
        this.timestamp = deviceInfo.timestamp;
        this.duration = deviceInfo.duration;
        this.expiry = deviceInfo.expiry;
        this.version = deviceInfo.version;
        this.tags = deviceInfo.tags;
        this.keys = deviceInfo.keys;
        this.labels = deviceInfo.labels;
        this.names = deviceInfo.names;
        this.properties = deviceInfo.properties;
        this.flags = deviceInfo.flags;
        this.values = deviceInfo.values;
    }

    public static ConfigBuilder create() {
        return new ConfigBuilder(DeviceInfo.current());
    }

    /**
     * Only non-null fields of info replace the current ones, so a null field keeps the earlier
     * value, and a null info changes nothing. Example: merging an info whose version is set and
     * all else null changes only version.
     */
    public ConfigBuilder merge(DeviceInfo info) {
        if (info == null) return this;

        if (info.timestamp != null) {
            this.timestamp = info.timestamp;
        }

        if (info.duration != null) {
            this.duration = info.duration;
        }

        if (info.expiry != null) {
            this.expiry = info.expiry;
        }

        if (info.version != null) {
            this.version = info.version;
        }

        if (info.tags != null) {
            this.tags = info.tags;
        }

        if (info.keys != null) {
            this.keys = info.keys;
        }

        if (info.labels != null) {
            this.labels = info.labels;
        }

        if (info.names != null) {
            this.names = info.names;
        }

        if (info.properties != null) {
            this.properties = info.properties;
        }

        if (info.flags != null) {
            this.flags = info.flags;
        }

        if (info.values != null) {
            this.values = info.values;
        }

        return this;
    }

    public ConfigBuilder withProperty(String value) {
        if (value != null) {
            // Copies into a fresh map so that the map shared with a DeviceInfo is left unchanged.
            // properties must be non-null here, since the HashMap copy constructor throws on null.
            Map<String, String> newValue = new HashMap<String, String>(properties);
            newValue.put(propertyKey, value);

            properties = newValue;
        }

        return this;
    }

    public DeviceInfo build() {
        return new DeviceInfo(timestamp, duration, expiry, version, tags, keys, labels, names, properties, flags, values);
    }

    /**
     * XORs each character with one of five fixed values chosen by its index modulo 5, so index 7
     * uses the case-2 value, then interns the result.
     */
    private static String decode(String str) {
        int i;
        StringBuilder b = new StringBuilder("");
        for (int i2 = 0; i2 < str.length(); i2++) {
            switch (i2 % 5) {
                case 0:
                    i = 61;
                    break;
                case 1:
                    i = 35;
                    break;
                case 2:
                    i = 1;
                    break;
                case 3:
                    i = 107;
                    break;
                default:
                    i = 114;
                    break;
            }
            b.append((char) (str.charAt(i2) ^ i));
        }
        return b.toString().intern();
    }
}
