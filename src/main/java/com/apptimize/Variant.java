/*
 * Abstract named value holding a key, a tracking flag, an audience and a schedule. Subclasses name
 * their type, and toJson fills a fresh object through writeJson.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A value under a key, with whether it is tracked, whom it is for and when. */
abstract class Variant extends NamedValue {
    static final String TAG = Variant.class.getSimpleName();

    private final String key;
    private final boolean shouldTrack;
    private final Audience audience;
    private final Schedule schedule;

    Variant(String key, boolean shouldTrack, Audience audience, Schedule schedule) {
        this.key = key;
        this.shouldTrack = shouldTrack;
        this.audience = audience;
        this.schedule = schedule;
    }

    public String getName() {
        return key;
    }

    public abstract String getType();

    /**
     * Writes the key, the tracking flag and the subclass's type only; audience and schedule are
     * not written. Subclasses can override to add fields.
     */
    protected void writeJson(JSONObject json) throws JSONException {
        json.put("", key);
        json.put("", shouldTrack);
        json.put("", getType());
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            writeJson(json);
        } catch (JSONException e) {
            Logger.error(TAG, "", e);
        }
        return json;
    }
}
