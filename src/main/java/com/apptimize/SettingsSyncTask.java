/*
 * Stored setting that syncs a boolean-flag store as JSON. getPayload serializes the current store
 * of SettingsSync, and handleResponse replaces that store with flags parsed from the reply. Both
 * methods share the one store field, so an accepted response becomes the source of the next
 * payload.
 */
package com.apptimize;

import org.json.JSONObject;

class SettingsSyncTask extends StoredSetting<JSONObject> {

    final SettingsSync settingsSync;
    private final static String[] keys;
    static {
        // Index 0 is the setting key returned by getKey; index 1 is the message logged for a null
        // response.
        keys = new String[]{decode(""), decode("")};
    }

    // Strings are stored XOR-masked and decoded on class load
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0: mask = 71; break;
                case 1: mask = 34; break;
                case 2: mask = 120; break;
                case 3: mask = 19; break;
                default: mask = 110; break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    SettingsSyncTask(SettingsSync settingsSync) {
        this.settingsSync = settingsSync;
    }

    @Override
    public String getKey() { return keys[0]; }

    @Override
    public JSONObject getPayload() { return settingsSync.store.toJson(); }

    @Override
    public void handleResponse(JSONObject response) {
        // A null response is logged, and unless BaseEvent.strictMode is set, the current store is
        // kept.
        if (response == null) {
            Logger.error(SettingsSync.TAG, keys[1]);
            if (!BaseEvent.strictMode) return;
        }
        this.settingsSync.store = BooleanFlags.fromJson(response);
    }

}
