/*
 * JSON object built once from a SessionData: the constructor writes the session state as nested
 * JSON, then the session id and the name, under three fixed keys, and keeps a reference to the
 * session. Building propagates any JSONException from put.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class SessionJson extends JSONObject {

    final SessionData session;
    private final static String[] keys;
    static {
        // Index 2 keys the state, index 1 the session id and index 0 the name.
        keys = new String[]{decode(""), decode(""), decode("")};
    }

    // Strings are stored XOR-masked and decoded on class load
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0: mask = 103; break;
                case 1: mask = 73; break;
                case 2: mask = 18; break;
                case 3: mask = 38; break;
                default: mask = 126; break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    SessionJson(SessionData session) throws JSONException {

        super();

        // The static counter is copied into a local and written back one higher only when
        // FeatureToggle.active is set.
        int counter = SessionData.counter;
        
        this.session = session;

        put(keys[2], session.state.toJson());
        put(keys[1], session.sessionId);
        put(keys[0], session.name);

        if (FeatureToggle.active) {
            counter++;
            SessionData.counter = counter;
        }

    }

}
