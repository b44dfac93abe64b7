/*
 * A record with final fields that pairs a metadata snapshot with the user, application, version,
 * build and install ids, the forced variant ids, a tag and an applied flag, so that all of it can
 * be stored and read back. toJson writes each field and the snapshot: a MetadataTree as its own
 * JSON object, and any other snapshot as an array of ArrayValue item keys. fromJson reverses this
 * and picks the snapshot type by whether the snapshot slot holds an array. MetaMetaDataManager is
 * the class shown here that stores this JSON.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A metadata snapshot with the facts it was received under: user, app, versions, forced ids and the process tag. */
public class MetaMetaData {
    private static final String key = "";

    private final String userId;
    private final String applicationId;
    private final String versionId;
    private final String buildId;
    private final String installId;
    private final MetadataSnapshot snapshot;
    private final Set<Long> ids;
    private final String tag;
    private final boolean applied;

    public MetaMetaData(String userId, String applicationId, String versionId, String buildId, String installId,
                        MetadataSnapshot snapshot, Set<Long> ids, String tag, boolean applied) {
        this.userId = userId;
        this.applicationId = applicationId;
        this.versionId = versionId;
        this.buildId = buildId;
        this.installId = installId;
        this.snapshot = snapshot;
        // The ids are copied, so later changes to the caller's set don't reach this record; null
        // becomes an empty set.
        this.ids = ids != null ? new HashSet<Long>(ids) : new HashSet<Long>();
        this.tag = tag;
        this.applied = applied;
    }

    public MetadataSnapshot getSnapshot() {
        return snapshot;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getVersionId() {
        return versionId;
    }

    /** The forced variant ids: metadata received with other ones must be evaluated anew. */
    public Object getForcedIds() {
        // Returns the held set itself, typed as Object, not a copy.
        return ids;
    }

    public String getTag() {
        return tag;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(key, userId);
        json.put(key, applicationId);
        json.put(key, versionId);
        json.put(key, buildId);
        json.put(key, installId);
        // Any snapshot that is not a MetadataTree is cast to ArrayValue in itemsJson, so it must
        // be one.
        json.put(key, snapshot instanceof MetadataTree ? ((MetadataTree) snapshot).toJson() : itemsJson());
        // new JSONArray(Collection) writes the ids as JSON numbers.
        json.put(key, new JSONArray(ids));
        json.put(key, tag);
        json.put(key, applied);
        return json;
    }

    private JSONArray itemsJson() {
        JSONArray array = new JSONArray();
        // Only the item keys are written; nothing else the ArrayValue holds is kept.
        for (ArrayItem item : ((ArrayValue) snapshot).getItems()) {
            array.put(item.getKey());
        }
        return array;
    }

    /** Reads what toJson wrote; a list of keys there is an ArrayValue snapshot, an object a MetadataTree. */
    public static MetaMetaData fromJson(JSONObject json, AppEnvironment app) throws JSONException {
        Set<Long> ids = new HashSet<Long>();
        JSONArray array = json.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) {
            // Entries that are not numbers are skipped, and a number of any type is taken as its
            // long value, so 7.9 becomes 7.
            if (array.opt(i) instanceof Number) {
                ids.add(((Number) array.opt(i)).longValue());
            }
        }
        MetadataSnapshot snapshot;
        JSONArray items = json.optJSONArray(key);
        // An array in the snapshot slot rebuilds an ArrayValue from its keys; otherwise the slot
        // must hold an object, or getJSONObject throws JSONException.
        if (items != null) {
            List<ArrayItem> list = new ArrayList<ArrayItem>();
            for (int i = 0; i < items.length(); i++) {
                list.add(new ArrayItem(items.optString(i)));
            }
            snapshot = new ArrayValue(0, list);
        } else {
            // The environment must be a ClientConfig, or the cast throws ClassCastException.
            snapshot = MetadataTree.fromJson(json.getJSONObject(key), (ClientConfig) app);
        }
        // Missing text fields read as empty strings rather than null, and a missing flag reads as
        // false.
        return new MetaMetaData(json.optString(key), json.optString(key), json.optString(key), json.optString(key),
                json.optString(key), snapshot, ids, json.optString(key), json.optBoolean(key));
    }
}
