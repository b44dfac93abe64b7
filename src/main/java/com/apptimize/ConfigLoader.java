/*
 * Loads the stored configuration text from a database session and turns it into an
 * EnrollmentState. loadConfig reads the text through readConfigJson, then hands the parsed object
 * to parseConfig. parseConfig builds the metadata first, then the deploy-key set from parseKeys,
 * then fills the variant and test maps through populateRules. Every failure on this path is logged
 * and ends in a null result rather than an exception.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigLoader {
    private static final String TAG = ConfigLoader.class.getSimpleName();

    private static final String[] STRINGS;

    static {
        final String[] encoded = new String[]{"", "", "", "", "", "", "", "", "", "", "", "", ""};
        STRINGS = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            // Entries are decoded once, at class load, and each keeps its array position, so every
            // STRINGS index used below refers to that fixed slot.
            STRINGS[i] = decode(encoded[i]);
        }
    }

    // XOR-decodes a literal with a repeating five-value key
    private static String decode(String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 59;
                    break;
                case 1:
                    key = 124;
                    break;
                case 2:
                    key = 86;
                    break;
                case 3:
                    key = 3;
                    break;
                default:
                    key = 71;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning lets equal decoded texts share one instance.
        return new String(chars).intern();
    }


    static JSONObject readConfigJson(Database callback) {
        String configText = null;
        // The session is always ended in the finally block, even when the read throws.
        // markSuccessful is reached only after a read that did not throw.
        final StoreSession store = callback.getTransaction();
        try {
            configText = store.getString(STRINGS[12]);
            store.markSuccessful();
        } finally {
            store.end();
        }

        // A missing stored value and text that is not valid JSON both give null, so callers cannot
        // tell the two apart.
        if (null == configText) return null;
        try {
            return new JSONObject(configText);
        } catch (final JSONException ex) {
            Logger.warn(TAG, STRINGS[11]);
            return null;
        }
    }

    public static JSONObject extractNestedObject(JSONObject object) {
        JSONObject nestedObject = null;
        final String nestedKey = STRINGS[1];
        // Returns null when the input is null or when the key is missing or does not hold an
        // object.
        if (object != null) {
            nestedObject = object.optJSONObject(nestedKey);
            if (nestedObject != null) {
                Logger.info(TAG, STRINGS[2]);
            }
        }

        return nestedObject;
    }

    public static EnrollmentState loadConfig(Database callback, AppEnvironment app) {
        final JSONObject configJson = readConfigJson(callback);
        if (null == configJson) {
            Logger.info(TAG, STRINGS[9]);
            return null;
        }
        Logger.info(TAG, STRINGS[10]);
        // This catches any exception from parsing, not just JSON errors: a blank deploy key
        // (ConfigException), a rule whose key mismatches its variant, and runtime errors all
        // become a logged null.
        try {
            return parseConfig(configJson, app);
        } catch (final Exception ex) {
            Logger.warn(TAG, STRINGS[8]);
            return null;
        }
    }

    private static EnrollmentState parseConfig(JSONObject json, AppEnvironment app) throws JSONException, ConfigException {
        // The STRINGS[0] object is required here, since getJSONObject throws when it is absent.
        final MetaMetaData meta = MetaMetaData.fromJson(json.getJSONObject(STRINGS[0]), app);
        // Without an array snapshot there is nothing to enroll in, so parsing stops with null
        // before any keys or rules are read.
        if (!(meta.getSnapshot() instanceof ArrayValue)) {
            return null;
        }

        final Map<String, Variant> variantsByName = new HashMap<>();
        final Map<String, Variant> variantsById = new HashMap<>();
        final Map<String, Long> deployKeyToTestId = new HashMap<>();
        final Set<Long> testIds = new HashSet<>();
        // Deploy keys must be known before the deployments are built from them.
        final Set<String> deployKeys = parseKeys(json, meta);
        final List<ConfigParser> errors = new ArrayList<>();

        final Map<ArrayItem, List<Variant>> deployments = RuleIndex.buildDeployments(meta, deployKeys);
        populateRules(json, variantsByName, deployKeyToTestId, testIds);

        return new EnrollmentState(meta, variantsByName, variantsById, deployKeyToTestId, testIds, deployKeys, errors);
    }

    // populate rules and update results accordingly
    private static void populateRules(
            JSONObject json,
            Map<String, Variant> variantsByName,
            Map<String, Long> deployKeyToTestId,
            Set<Long> testIds) throws JSONException {
        final JSONObject rules = json.optJSONObject(STRINGS[6]);
        // The rules section is optional; when it is missing, the maps and the test-id set stay
        // empty.
        if (rules == null) return;

        for (final Iterator<String> iter = rules.keys(); iter.hasNext(); ) {
            final String variantId = iter.next();
            final Assignment assignment = Assignment.fromJson(rules.getJSONObject(variantId));
            // Each rule's key must equal the variantId inside it. A single mismatch throws and
            // discards the whole configuration, not just that rule.
            if (variantId.equals(assignment.variantId)) {
                testIds.add(assignment.test.getId());
                RuleIndex.register(assignment, variantsByName, deployKeyToTestId);
            } else {
                throw new JSONException(STRINGS[7]);
            }
        }
    }

    private static Set<String> parseKeys(JSONObject json, MetaMetaData meta) throws JSONException, ConfigException {
        final Set<String> keys = new HashSet<>();
        // An explicit key array, when present, takes precedence over keys taken from the snapshot.
        // Duplicates collapse, so ["a","a","b"] yields {a, b}.
        if (json.has(STRINGS[3])) {

            final JSONArray array = json.getJSONArray(STRINGS[3]);
            for (int i = 0; i < array.length(); i++) {
                final String deployKey = array.getString(i);
                // One null or empty entry rejects the whole array instead of being skipped.
                if (deployKey != null && !"".equals(deployKey)) {
                    keys.add(deployKey);
                } else {
                    throw new ConfigException(STRINGS[5]);
                }
            }
        } else {
            final MetadataSnapshot value = meta.getSnapshot();
            if (value instanceof ArrayValue) {
                for (ArrayItem item : ((ArrayValue) value).getItems()) {
                    keys.add(item.getKey());
                }
            }
        }
        return keys;
    }


}
