/*
 * Parses targeting rules from JSON, writes them back, and evaluates them against a RuleContext to
 * a three-valued result: true, false, or null for unknown. fromJson picks a provider from
 * whichever source key is present, looks up the operator's ValueType in operatorTypes, and parses
 * the value into the shape that type needs. evaluate dispatches on the same ValueType: it asks the
 * provider for the local value and compares it with the stored value, or combines child rules for
 * compound operators. getKeys walks the same rule tree to collect URLs built from targeting key
 * templates. All static tables are built once, when the class loads.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field is assigned only in the private constructor, so rules are made through fromJson, and
 * a rule's provider, operator, type and value stay as parsed.
 */
public class Rule {

    // Message and key texts, stored encoded and indexed by position
    private static final String[] strings = {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode("")
    };
    /**
     * Filled by the static block at the end of the class; any operator missing from this map gets
     * ValueType.INVALID from typeForOperator, and such rules evaluate to null.
     */
    private static final Map<Operator,ValueType> operatorTypes;
    /**
     * compareVersions uses this to pull the numeric parts out of each version string; each match
     * is passed to Integer.parseInt, and compareStrings turns a NumberFormatException from that
     * into a null result.
     */
    private static final Pattern numberPattern = Pattern.compile(decode(""));

    /**
     * Null when the JSON had none of the source keys; SINGLE, LIST, MAP and SET rules then
     * evaluate to null.
     */
    private Provider provider;
    private Operator operator;
    private ValueType valueType;
    /**
     * Its shape follows valueType: COMPOUND holds an unmodifiable List of child rules, which may
     * contain nulls; LIST holds Strings, Numbers or nulls; SET holds Strings or nulls; MAP holds a
     * map with String keys; SINGLE and CUSTOM hold a String, a Number or null.
     */
    private Object value;
    /**
     * Stored with the rule and also handed to ContextProvider when fromJson builds one.
     */
    private ClientConfig context;

    static final String TAG = Rule.class.getSimpleName();

    private Rule(ValueType valueType, Provider provider, Operator operator, Object value, ClientConfig context) {
        this.valueType = valueType;
        this.provider = provider;
        this.operator = operator;
        this.value = value;
        this.context = context;
    }

    /**
     * Checks the five source keys in order, so a later key would replace an earlier provider, but
     * the count check below rejects JSON that sets more than one. The operator then decides which
     * key the value is read from and how it is parsed. Unsupported entries inside the value become
     * nulls rather than failing the whole rule.
     */
    public static Rule fromJson(JSONObject json, ClientConfig context) throws JSONException {
        Provider provider = null;
        String eventKey = json.optString(strings[35], null);
        if (eventKey != null) {
            provider = new ConstantProvider(eventKey);
        }
        String function = json.optString(strings[39], null);
        if (function != null) {
            provider = new FunctionProvider(function);
        }
        String attribute = json.optString(strings[31], null);
        if (attribute != null) {
            provider = new ListProvider(attribute);
        }
        String targetFrom = json.optString(strings[29], null);
        if (targetFrom != null) {
            provider = new ContextProvider(targetFrom, context);
        }
        String targetKey = json.optString(strings[34], null);
        if (targetKey != null) {
            provider = new AttributeProvider(targetKey);
        }
        Operator operator = parseOperator(json.optString(strings[36]));
        ValueType valueType = typeForOperator(operator);
        Object evaluatedValue = null;
        if (valueType == ValueType.COMPOUND) {
            JSONArray rulesJson = json.optJSONArray(strings[26]);
            List<Rule> rules = null;
            if (rulesJson != null) {
                rules = new ArrayList<Rule>();
                // A child that fails to parse is kept as a null entry, so the list keeps its
                // length and order; evaluateCompound treats that entry as unknown.
                for (int i = 0; i != rulesJson.length(); i++) {
                    Rule rule;
                    try {
                        rule = fromJson(rulesJson.getJSONObject(i), context);
                    } catch (Exception e) {
                        rule = null;
                    }
                    rules.add(rule);
                }
                rules = Collections.unmodifiableList(rules);
            }
            evaluatedValue = rules;
        } else if (valueType == ValueType.LIST) {
            JSONArray jsonArray = json.optJSONArray(strings[32]);
            List<Object> items = null;
            if (jsonArray != null) {
                items = new ArrayList<Object>();
                for (int i = 0; i != jsonArray.length(); i++) {
                    // Only Strings and Numbers are kept; JSON null and any other entry type become
                    // null, and evaluateInList then returns null unless a later entry matches.
                    if (jsonArray.isNull(i)) {
                        items.add(null);
                    } else {
                        Object entry = jsonArray.get(i);
                        if (entry instanceof String || entry instanceof Number) {
                            items.add(jsonArray.get(i));
                        } else {
                            items.add(null);
                        }
                    }
                }
                items = Collections.unmodifiableList(items);
            }
            evaluatedValue = items;
        } else if (valueType == ValueType.SET && operator == Operator.INTERSECTS) {
            JSONArray jsonArray = json.optJSONArray(strings[33]);
            Set<String> items = null;
            if (jsonArray != null) {
                items = new HashSet<String>();
                for (int i = 0; i != jsonArray.length(); i++) {
                    if (jsonArray.isNull(i)) {
                        items.add(null);
                    } else {
                        Object entry = jsonArray.get(i);
                        if (entry instanceof String) {
                            items.add((String) jsonArray.get(i));
                        } else if (entry instanceof Integer || entry instanceof Number) {
                            items.add(jsonArray.get(i).toString());
                        } else {
                            items.add(null);
                        }
                    }
                }
                items = Collections.unmodifiableSet(items);
            }
            evaluatedValue = items;
        } else if (valueType == ValueType.MAP && operator == Operator.MATCHES_ANY) {
            JSONObject map = json.optJSONObject(strings[38]);
            Map<String,?> evaluated = null;
            if (map != null) {
                // Entries whose keys are not Strings are dropped before the map is wrapped as
                // unmodifiable.
                evaluated = Collections.unmodifiableMap(
                        MiscUtils.filterByKeyType(JsonParser.parse(map), String.class));
            }
            evaluatedValue = evaluated;
        } else if (valueType == ValueType.SINGLE || valueType == ValueType.CUSTOM) {
            // JSONObject.isNull is also true when the key is absent, so a missing key leaves the
            // value null instead of making get throw.
            if (json.isNull(strings[27])) {
                evaluatedValue = null;
            } else {
                evaluatedValue = json.get(strings[28]);
                // Booleans, arrays and objects are not accepted as single values and are replaced
                // by null.
                if (!(evaluatedValue instanceof String || evaluatedValue instanceof Number)) {
                    evaluatedValue = null;
                }
            }
        } else {
            // Reached for INVALID, or for SET or MAP under an operator other than INTERSECTS or
            // MATCHES_ANY; the raw JSON value is kept as it is.
            Logger.warn(TAG, strings[30]);
            evaluatedValue = json.opt(strings[25]);
        }
        // Runs only after the value has been parsed, so a value parse error is reported before a
        // duplicate-source error.
        int populatedKeys = MiscUtils.countNonNull(eventKey, function, attribute, targetFrom, targetKey);
        if (populatedKeys > 1) {
            throw new JSONException(strings[37]);
        }
        return new Rule(valueType, provider, operator, evaluatedValue, context);
    }

    /**
     * The provider writes its own source key, then the operator name is written, and the value
     * goes under a key chosen by valueType. A null value writes no value key at all.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        if (provider != null) {
            provider.addTo(json);
        }
        json.put(strings[61], operatorName(operator));
        if (value == null) {
            // Nothing more to write without a value
        } else if (valueType == ValueType.COMPOUND) {
            // Null children are written as JSON null; when fromJson reads one back, getJSONObject
            // fails, and the child is restored as null.
            List<Rule> list = (List<Rule>)value;
            JSONArray array = new JSONArray();
            for (Rule rule : list) {
                if (rule == null) {
                    array.put(JSONObject.NULL);
                } else {
                    array.put(rule.toJson());
                }
            }
            json.put(strings[60], array);
        } else if (valueType == ValueType.LIST) {
            List<?> list = (List<?>)value;
            JSONArray array = new JSONArray();
            for (Object value : list) {
                array.put(value);
            }
            json.put(strings[58], array);
        } else if (valueType == ValueType.SET) {
            Set<?> set = (Set<?>)value;
            JSONArray array = new JSONArray();
            for (Object value : set) {
                array.put(value);
            }
            json.put(strings[59], array);
        } else if (valueType == ValueType.MAP && operator == Operator.MATCHES_ANY) {
            Map<?,?> map = (Map<?,?>)value;
            json.put(strings[63], new JSONObject(map));
        } else {
            json.put(strings[62], value);
        }
        return json;
    }

    /**
     * Serializes each rule in list order with toJson, so nested compound rules come out as nested
     * JSON.
     */
    public static JSONArray toJsonArray(List<Rule> rules) throws JSONException {
        JSONArray result = new JSONArray();
        for (Rule rule : rules) {
            result.put(rule.toJson());
        }
        return result;
    }

    /**
     * Only SINGLE and LIST rules produce output: their plain JSON plus the value the provider
     * resolves now, under an extra key. Every other type returns null, and evaluateAllToJson skips
     * those.
     */
    public JSONObject toEvaluatedJson(RuleContext context) throws JSONException {
        if (valueType != ValueType.SINGLE && valueType != ValueType.LIST) {
            return null;
        }
        JSONObject json = toJson();
        json.put(strings[12], resolveValue(context));
        return json;
    }




    /**
     * Only rules that evaluate to Boolean.TRUE are kept; false and null (unknown) both leave a
     * rule out. Rule does not override equals, so membership is by identity.
     */
    public static Set<Rule> selectMatching(List<Rule> list, RuleContext ruleContext) {
        Set<Rule> matching = new HashSet<Rule>();

        for (Rule rule : list) {
            Boolean result = rule.evaluate(ruleContext);
            if (result != null && result) {
                matching.add(rule);
            }
        }

        return matching;
    }

    /**
     * The complement of selectMatching: rules whose result is false or null. The same Rule
     * instance listed twice appears once.
     */
    public static Set<Rule> selectNotMatching(List<Rule> list, RuleContext ruleContext) {
        Set<Rule> notMatching = new HashSet<Rule>(list);
        notMatching.removeAll(selectMatching(list, ruleContext));
        return notMatching;
    }

    /**
     * Keeps the iteration order of the collection and drops the rules for which toEvaluatedJson
     * returns null.
     */
    public static JSONArray evaluateAllToJson(Collection<Rule> rules, RuleContext context) throws JSONException {
        JSONArray result = new JSONArray();
        for (Rule rule : rules) {
            JSONObject json = rule.toEvaluatedJson(context);
            if (json != null) {
                result.put(json);
            }
        }
        return result;
    }




    /**
     * Returns null rather than false whenever the answer cannot be known: an invalid operator, a
     * missing provider, a local value that resolves to null, or a type mismatch during comparison.
     */
    public Boolean evaluate(RuleContext context) {
        if (valueType == ValueType.INVALID) {
            Logger.warn(TAG, strings[72]);
            return null;
        }

        if (valueType == ValueType.SINGLE ||
                valueType == ValueType.LIST ||
                valueType == ValueType.MAP ||
                valueType == ValueType.SET) {
            if (provider == null) {
                Logger.alert(TAG, strings[73]);
                return null;
            }
            // Computed before the value is resolved, and passed on as the compareAsVersions flag
            // for SINGLE and LIST rules, so it switches string comparison to version ordering.
            boolean targetKeyPresent = provider.matches(context);
            Object tempValue = resolveValue(context);
            // resolveValue has already reset the provider in this case, so a later evaluation
            // starts fresh.
            if (tempValue == null) {
                return null;
            }

            if (valueType == ValueType.SINGLE) {
                return evaluateSingle(tempValue, targetKeyPresent);
            } else if (valueType == ValueType.LIST) {
                return evaluateInList(tempValue, targetKeyPresent);
            } else if (valueType == ValueType.SET) {
                // SET and MAP comparisons do not use the version flag.
                return evaluateSetIntersects(tempValue);
            } else {
                // Otherwise it is a multi map test
                return evaluateAnyMatch(tempValue);
            }
        } else if (valueType == ValueType.COMPOUND) {
            return evaluateCompound(context);
        } else if (valueType == ValueType.CUSTOM) {
            // Custom rules ignore the provider and query the context's attribute source directly.
            return evaluateCustom(context.getAttributeSource());
        }

        // Reached only for a ValueType that none of the branches above handles.
        Logger.debug(TAG, strings[71] + valueType);
        return null;
    }

    private Boolean evaluateSingle(Object tempValue, boolean targetKeyPresent) {
        if (valueType != ValueType.SINGLE) {
            throw new IllegalStateException();
        }
        if (tempValue == null) {
            Logger.warn(TAG, strings[51]);
            return null;
        }

        return compareValues(tempValue, operator, value, targetKeyPresent);
    }

    /**
     * Before comparing, it tries to bring both sides to a common type. A Number against a String
     * parses the String as a Double, and a String against a Number parses the String side. For
     * example, 5 against "5.0" compares as doubles and EQUALS gives true. If parsing fails, the
     * original values are kept and the type check below returns null.
     */
    private static Boolean compareValues(Object value1,
                                         Operator operator,
                                         Object value2,
                                         boolean compareAsVersions) {
        if (value1 == null) {
            return null;
        }

        // Special case to attempt to understand string representations of numbers
        try {
            if (value1 instanceof Number && value2 instanceof String) {
                value2 = Double.valueOf((String) value2);
            }
        } catch (NumberFormatException nfe) {
            // Ignore
        }
        try {
            if (value1 instanceof String && value2 instanceof Number) {
                value1 = Double.valueOf((String) value1);
            }
        } catch (NumberFormatException nfe) {
            // Ignore
        }

        if (value1 instanceof String) {
            if (value2 == null) {
                Logger.notice(TAG, strings[80]);
                return null;
            }
            if (!(value2 instanceof String)) {
                Logger.notice(TAG, strings[74] + value2 + strings[79] + value2.getClass() + strings[77]);
                return null;
            }
            return compareStrings((String) value1, operator, (String) value2, compareAsVersions);
        } else if (value1 instanceof Number) {
            if (value2 == null) {
                Logger.notice(TAG, strings[76]);
                return null;
            }
            if (!(value2 instanceof Number)) {
                Logger.notice(TAG, strings[81] + value2 + strings[78] + value2.getClass() + strings[82]);
                return null;
            }
            return compareDoubles(((Number)value1).doubleValue(), operator, ((Number)value2).doubleValue());
        } else if (value1 instanceof Boolean && value2 == null &&
                   operator == Operator.IS_TRUE) {
            // IS_TRUE has no stored value, so a Boolean local value is returned as the result.
            return (Boolean)value1;
        }

        // Special case to attempt to understand string representations of booleans
        if (!(value1 instanceof Boolean && value2 instanceof String)) {
            // The only case left that can be compared is a Boolean local value against String
            // text; every other pairing of types is unknown.
            return null;
        }
        // Only two fixed texts are recognized as boolean values; any other text is logged and
        // gives null.
        if (value2.equals(strings[83])) {
            value2 = true;
        } else if (value2.equals(strings[84])) {
            value2 = false;
        } else {
            Logger.notice(TAG, strings[75] + value2);
            return null;
        }

        return compareBooleans((Boolean) value1, operator, (Boolean)value2);
    }




    /**
     * Booleans support EQUALS only; every other operator returns null.
     */
    private static Boolean compareBooleans(boolean v1, Operator operator, boolean v2) {
        Logger.verbose(TAG, strings[57] + operatorName(operator) + strings[56] + v1 + strings[55] + v2);
        if (operator == Operator.EQUALS) {
            return v1 == v2;
        } else {
            Logger.notice(TAG, strings[54] + operator);
            return null;
        }
    }

    private static Boolean compareDoubles(double v1, Operator operator, double v2) {
        Logger.verbose(TAG, strings[68] + operatorName(operator) + strings[70] + v1 + strings[69] + v2);
        // Differences smaller than DELTA count as equal. For example, v1 = 1.0 and v2 =
        // 1.000000005 give diff = -5e-9, so EQUALS is true, LESS_THAN is false (diff is not below
        // -DELTA), and LESS_THAN_OR_EQUAL is true.
        double DELTA = 0.00000001;
        double diff = v1 - v2;
        if (operator == Operator.EQUALS) {
            return Math.abs(diff) < DELTA;
        } else if (operator == Operator.NOT_EQUALS) {
            return Math.abs(diff) > DELTA;
        } else if (operator == Operator.GREATER_THAN) {
            return diff > DELTA;
        } else if (operator == Operator.GREATER_THAN_OR_EQUAL) {
            return diff > -DELTA;
        } else if (operator == Operator.LESS_THAN) {
            return diff < -DELTA;
        } else if (operator == Operator.LESS_THAN_OR_EQUAL) {
            return diff < DELTA;
        }
        return null;
    }

    /**
     * The regex operators are checked first and ignore compareAsVersions; the other operators
     * depend on the flag.
     */
    private static Boolean compareStrings(String value1, Operator operator, String value2, boolean compareAsVersions) {
        Logger.verbose(TAG, strings[5] + operatorName(operator) + strings[3] + value1 + strings[6] + value2);
        if (operator == Operator.MATCHES_REGEX) {
            return matchesRegex(value1, value2);
        }
        if (operator == Operator.NOT_MATCHES_REGEX) {
            Boolean matches = matchesRegex(value1, value2);
            if (matches == null) {
                return null;
            }
            return (!(matches));
        }

        // Plain strings support only case-insensitive equality. Ordering operators return null
        // here, so "b" GREATER_THAN "a" is unknown unless the version flag is set.
        if (!compareAsVersions) {
            if (operator == Operator.EQUALS) {
                return (value1.toLowerCase()).equals(value2.toLowerCase());
            } else if (operator == Operator.NOT_EQUALS) {
                return !(value1.toLowerCase()).equals(value2.toLowerCase());
            } else {
                return null;
            }
        }

        // Version mode compares numeric parts rather than text, so, depending on what
        // numberPattern finds, "1.10" and "1.9" can compare by their parts 10 and 9 instead of
        // character by character.
        try {
            if (operator == Operator.EQUALS) {
                return Rule.compareVersions(value1, value2) == 0;
            } else if (operator == Operator.NOT_EQUALS) {
                return Rule.compareVersions(value1, value2) != 0;
            } else if (operator == Operator.GREATER_THAN) {
                return compareVersions(value1, value2) > 0;
            } else if (operator == Operator.GREATER_THAN_OR_EQUAL) {
                return compareVersions(value1, value2) >= 0;
            } else if (operator == Operator.LESS_THAN) {
                return compareVersions(value1, value2) < 0;
            } else if (operator == Operator.LESS_THAN_OR_EQUAL) {
                return compareVersions(value1, value2) <= 0;
            } else {
                return null;
            }
        } catch (NumberFormatException nfe) {
            // A numeric part too large for an int ends up here, and the comparison is unknown.
            Logger.error(TAG, strings[4], nfe);
            return null;
        }
    }

    /**
     * Uses matches(), so the pattern must cover the whole value, ignoring case; the pattern is
     * compiled on each call. An invalid pattern gives null, and NOT_MATCHES_REGEX passes that null
     * through instead of negating it.
     */
    private static Boolean matchesRegex(String value, String regex) {
        try {
            return Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(value).matches();
        } catch (PatternSyntaxException pse) {
            Logger.critical(TAG, strings[40] + regex);
            return null;
        }
    }

    /**
     * Recurses through compound children, skipping null entries; for any other rule, it adds the
     * resolved target URL when that URL is neither null nor empty.
     */
    private void collectKeys(Set<String> keys, RuleContext ruleContext)
            throws ConfigFailure, MalformedURLException, UnsupportedEncodingException {
        if (value != null && valueType == ValueType.COMPOUND) {
            List<Rule> list = (List<Rule>)value;
            for(Rule rule : list) {
                if (rule != null) {
                    rule.collectKeys(keys, ruleContext);
                }
            }
        } else {
            String targetKey = resolveTargetKey(ruleContext);
            if (targetKey != null && "".compareTo(targetKey) != 0) {
                keys.add(targetKey);
            }
        }
    }

    /**
     * Only attribute-provider rules have a target key. The provider's attribute name is looked up
     * in the targeting key map; a missing name or missing entry raises ConfigFailure, so one
     * unknown attribute fails the whole getKeys call.
     */
    private String resolveTargetKey(RuleContext ruleContext)
            throws ConfigFailure, MalformedURLException, UnsupportedEncodingException {
        if (!(provider instanceof AttributeProvider)) {
            return null;
        }
        String attributeName = ((AttributeProvider) provider).what();
        String targetKey = null;
        if (attributeName != null) {
            targetKey = (String)ruleContext.getTargeting().getTargetingKeys().get(attributeName);
        }
        if (targetKey == null) {
            throw new ConfigFailure(strings[67]);
        }
        return buildUrl(targetKey, ruleContext.getDataMap(), ruleContext.getAppIndex());
    }

    // Targeting

    public static String buildUrl(String url,
                                  Map<String, Object> dataMap,
                                  int appIndex) throws MalformedURLException, UnsupportedEncodingException {
        // If any placeholder lacks a value in dataMap, the whole URL is dropped as null. Otherwise
        // the app index is appended as a query parameter, and new URL rejects a malformed result.
        String resolved = replacePlaceholders(url, dataMap);
        if (resolved == null) {
            return null;
        }
        URL urlWithQuery = new URL(resolved);
        urlWithQuery = appendQuery(urlWithQuery, strings[7], Integer.toString(appIndex));
        return urlWithQuery.toString();
    }

    /**
     * Each match of the placeholder pattern has its group 1 looked up in dataMap, URL-encoded, and
     * substituted. For example, a value "a b" is inserted as "a+b". Any key missing from dataMap
     * makes the result null.
     */
    static String replacePlaceholders(String template, Map<String, Object> dataMap)
            throws UnsupportedEncodingException {
        String result = template;
        Pattern pattern = Pattern.compile(strings[52]);
        Matcher matcher = pattern.matcher(result);
        while (matcher.find()) {
            String key = matcher.group(1);
            Object val = dataMap.get(key);
            if (val == null) {
                return null;
            }
            String encodedValue = URLEncoder.encode(val.toString(), strings[53]);
            // replaceFirst gives a new string, so the matcher is rebuilt on it, and its region
            // starts just after the inserted text, so encoded values are never searched for
            // placeholders.
            result = matcher.replaceFirst(encodedValue);
            int start = matcher.start(0) + encodedValue.length();
            matcher = pattern.matcher(result);
            matcher.region(start, result.length());
        }
        return result;
    }

    /**
     * The separator placed before the new pair depends on whether the URL already has a query; the
     * key and value are URL-encoded separately.
     */
    static URL appendQuery(URL url, String key, String value)
            throws UnsupportedEncodingException, MalformedURLException {
        String query = url.getQuery();
        String prefix = "";
        if (query != null && query.length() != 0) {
            prefix = "";
        } else {
            prefix = "";
        }
        String appendedQuery = prefix +
                URLEncoder.encode(key, strings[50]) +
                "" +
                URLEncoder.encode(value, strings[49]);
        // The pair is appended to the full URL text, so the URL is rebuilt from a string rather
        // than edited part by part.
        return new URL(url.toString() + appendedQuery);
    }

    /**
     * Returns a fresh set, so repeated target URLs from different rules in the tree collapse into
     * one entry.
     */
    public Set<String> getKeys(RuleContext ruleContext)
            throws ConfigFailure, MalformedURLException, UnsupportedEncodingException {
        HashSet<String> set = new HashSet<String>();
        collectKeys(set, ruleContext);
        return set;
    }

    /**
     * Compares two strings part by part, using the integers that numberPattern
     * finds in each of them in order; a missing part counts as zero.
     *
     * @return -1, 0 or 1 as str1 is less than, equal to or greater than str2
     */
    static int compareVersions(String str1, String str2) {
        Matcher m1 = numberPattern.matcher(str1);
        Matcher m2 = numberPattern.matcher(str2);
        boolean m1Has = true, m2Has = true;
        // The loop runs until both strings run out of parts. For example, parts [1,2] against
        // [1,2,0]: 1=1, 2=2, then 0 (missing) = 0, and both are exhausted, so the result is 0.
        // Parts [1,10] against [1,9] return 1 at the second step.
        while (m1Has || m2Has) {
            int comp1 = 0, comp2 = 0;
            m1Has = m1.find();
            if (m1Has) {
                comp1 = Integer.parseInt(m1.group());
            }
            m2Has = m2.find();
            if (m2Has) {
                comp2 = Integer.parseInt(m2.group());
            }

            if (comp1 < comp2) {
                return -1;
            } else if (comp1 > comp2) {
                return 1;
            }
        }
        return 0;
    }



    /**
     * Looks for any list entry equal to the local value, first with equals and then through
     * compareValues, so "5" can match the number 5. A null entry or an uncomparable entry makes
     * the result unknown unless a later entry matches.
     */
    private Boolean evaluateInList(Object tempValue, boolean targetKeyPresent) {
        if (valueType != ValueType.LIST) {
            throw new IllegalStateException();
        }
        if (value == null) {
            return null;
        }
        @SuppressWarnings("unchecked")
        List<Object> list = (List<Object>)value;

        if (tempValue == null) {
            Logger.warn(TAG, strings[17]);
            return null;
        }

        Logger.verbose(TAG, strings[24] + operatorName(this.operator) + strings[22] + tempValue + strings[19] + list);

        Boolean result = false;
        // Order matters. For list [null, "a"] with local value "a", the result is first null and
        // then true, so IN_LIST gives true. For ["b", null] with "a", it stays false after "b",
        // then becomes null.
        for (Object entry : list) {
            if (entry == null) {
                result = null;
                Logger.verbose(TAG, strings[18] + tempValue + strings[21]);
            } else if (tempValue.equals(entry)) {
                result = true;
                Logger.verbose(TAG, strings[23] + tempValue + strings[20] + entry);
                break;
            } else {

                Boolean comparisonResult = compareValues(tempValue, Operator.EQUALS, entry, targetKeyPresent);
                if (comparisonResult == null) {
                    result = null;
                } else if (comparisonResult) {
                    result = true;
                    break;
                }
            }
        }

        // An unknown result stays unknown for both operators; NOT_IN_LIST negates only a definite
        // result.
        if (result == null) {
            return null;
        } else if (operator == Operator.NOT_IN_LIST) {
            return !result;
        } else if (operator == Operator.IN_LIST) {
            return result;
        } else {
            return null;
        }
    }

    /**
     * True when the local collection shares at least one element with the stored set; an empty
     * local collection gives false. The local value is cast to a Collection, and elements are
     * compared with equals.
     */
    private Boolean evaluateSetIntersects(Object tempValue) {
        if (valueType != ValueType.SET) {
            throw new IllegalStateException();
        }
        if (value == null) {
            return null;
        }
        Set<?> valueSet = (Set<?>) value;

        if (tempValue == null) {
            Logger.warn(TAG, strings[13]);
            return null;
        }

        Logger.verbose(TAG, strings[15] + operatorName(operator) + strings[14] + tempValue + strings[16] + valueSet);

        @SuppressWarnings("unchecked")
        Collection<?> localValue = (Collection<?>)tempValue;

        // Works on a copy, so the unmodifiable stored set is never changed.
        Set<?> commonValues = new HashSet<Object>(valueSet);
        commonValues.retainAll(localValue);
        return new Boolean(!commonValues.isEmpty());
    }


    /**
     * The stored map is a filter, and the local value is a list of maps. The rule is true as soon
     * as one entry compares to the filter with a non-negative result, and false for an empty list
     * or when no entry does.
     */
    private Boolean evaluateAnyMatch(Object tempValue) {
        if (valueType != ValueType.MAP) {
            throw new IllegalStateException();
        }

        if (operator != Operator.MATCHES_ANY) {
            Logger.alert(TAG, strings[89] + operator);
            return null;
        }

        if (value == null) {
            return null;
        }

        Map filter = (Map)value;

        @SuppressWarnings("unchecked")
        List<Map> values = (List<Map>) tempValue;

        if (tempValue == null) {
            Logger.warn(TAG, strings[86]);
            return null;
        }

        Logger.verbose(TAG, strings[87] + operatorName(operator) + strings[85] + tempValue + strings[88] + filter);

        Component filterComponent = new Component(filter);

        // Stops at the first entry that counts as a match.
        for (Map entry : values) {
            Component entryMap = new Component(entry);
            int comp = filterComponent.compare(entryMap, new CompareOptions());
            if (comp >= 0) {
                return true;
            }
        }

        return false;
    }




    /**
     * Combines child results with three-valued logic, and a null child counts as unknown. An empty
     * child list is unknown. NOT, RESULT_IS_NULL and RESULT_IS_NOT_NULL need exactly one child.
     */
    private Boolean evaluateCompound(RuleContext ruleContext) {
        if (valueType != ValueType.COMPOUND) {
            throw new IllegalStateException();
        }
        if (value == null) {
            return null;
        }
        List<Rule> rules = (List<Rule>) value;

        if (rules.size() < 1) {
            Logger.info(TAG, strings[42]);
            return null;
        }

        if (operator == Operator.AND) {
            // AND: any false child wins at once; otherwise any unknown child makes the result
            // null. For example, [true, null, false] gives false, and [true, null] gives null.
            Boolean result = true;
            for (Rule rule : rules) {
                if (rule == null) {
                    result = null;
                    continue;
                }

                Boolean ruleResult = rule.evaluate(ruleContext);
                if (ruleResult == null) {
                    result = null;
                } else if (!ruleResult) {
                    result = false;
                    break;
                }
            }

            return result;
        } else if (operator == Operator.OR) {
            // OR mirrors AND: any true child wins at once; otherwise any unknown child gives null.
            // For example, [false, null] gives null.
            Boolean result = false;
            for (Rule rule : rules) {
                if (rule == null) {
                    result = null;
                    continue;
                }

                Boolean ruleResult = rule.evaluate(ruleContext);
                if (ruleResult == null) {
                    result = null;
                } else if (ruleResult) {
                    result = true;
                    break;
                }
            }

            return result;
        } else if (operator == Operator.NOT) {
            if (rules.size() != 1) {
                Logger.debug(TAG, strings[41]);
                return null;
            }
            Rule rule = rules.get(0);
            if (rule == null) {
                return null;
            }
            Boolean evalResult = rule.evaluate(ruleContext);
            if (evalResult == null) {
                return null;
            }
            return !evalResult;
        } else if (operator == Operator.RESULT_IS_NULL || operator == Operator.RESULT_IS_NOT_NULL) {
            // These operators test whether the child's result is known. An unparsed child, or one
            // that evaluates to null, counts as null. For example, RESULT_IS_NULL on a child that
            // returns false gives false.
            if (rules.size() != 1) {
                Logger.debug(TAG, strings[43] + operatorName(operator) + strings[44]);
                return null;
            }
            Rule rule = rules.get(0);
            if (rule == null) {
                return (operator == Operator.RESULT_IS_NULL);
            }
            Boolean evalResult =  rule.evaluate(ruleContext);
            if (evalResult == null) {
                return (operator == Operator.RESULT_IS_NULL);
            }
            return (!(operator == Operator.RESULT_IS_NULL));
        } else {
            return null;
        }

    }

    /**
     * The stored value names an attribute or an operator. Without a String value, the "absent"
     * style operators are true and the "present" style ones are false. Otherwise the attribute
     * source is queried, or the name is checked with parseOperator.
     */
    private Boolean evaluateCustom(AttributeSource attributes) {

        if (value == null || !(value instanceof String)) {
            if (operator == Operator.ATTRIBUTE_IS_NULL ||
                    operator == Operator.MISSING_ATTRIBUTE ||
                    operator == Operator.OPERATOR_UNSUPPORTED) {
                return Boolean.TRUE;
            }
            if (operator == Operator.ATTRIBUTE_IS_NOT_NULL ||
                    operator == Operator.HAS_ATTRIBUTE ||
                    operator == Operator.OPERATOR_SUPPORTED) {
                return Boolean.FALSE;
            }
            Logger.notice(TAG, strings[45] + operatorName(operator));
            return null;
        } else if (operator == Operator.ATTRIBUTE_IS_NULL) {
            return (lookupValue((String)value, attributes) == null);
        } else if (operator == Operator.ATTRIBUTE_IS_NOT_NULL) {
            return (lookupValue((String)value, attributes) != null);
        } else if (operator == Operator.HAS_ATTRIBUTE) {
            return hasKey((String)value, attributes);
        } else if (operator == Operator.MISSING_ATTRIBUTE) {
            return (!hasKey((String)value, attributes));
        } else if (operator == Operator.OPERATOR_SUPPORTED) {
            return (parseOperator((String)value) != Operator.INVALID);
        } else if (operator == Operator.OPERATOR_UNSUPPORTED) {
            return (parseOperator((String)value) == Operator.INVALID);
        }

        Logger.notice(TAG, strings[46] + operatorName(operator));
        return null;
    }

    /**
     * Only provider-backed types may resolve a value; other types throw here. When the provider
     * resolves to null, it is reset before null is returned.
     */
    private Object resolveValue(RuleContext context) {
        if (valueType == ValueType.SINGLE ||
                valueType == ValueType.LIST ||
                valueType == ValueType.MAP ||
                valueType == ValueType.SET) {
        } else {
            throw new IllegalStateException(strings[0]);
        }
        Object val = provider.resolve(context);
        if (val == null) {
            provider.reset();
        }
        return val;
    }

    /**
     * Checks hasKey first, so a missing key and a key whose value is null both give null. A
     * RuntimeException from the source is logged, and the lookup also gives null.
     */
    private static Object lookupValue(String key, AttributeSource attributes) {
        if (!hasKey(key, attributes)) {
            return null;
        }
        try {
            Object ret = attributes.getValue(key);
            if (ret == null) {
                Logger.info(TAG, strings[65] + key);
            }
            return ret;
        } catch (RuntimeException exception) {
            Logger.error(TAG, strings[66] + key, exception);
        }

        Logger.info(TAG, strings[64] + key);
        return null;
    }

    /**
     * Logs each missing key, so evaluateCustom on a missing attribute leaves a log entry as well
     * as returning its result.
     */
    private static boolean hasKey(String key, AttributeSource attributes) {
        boolean hasKey = attributes.hasKey(key);
        if (!hasKey) {
            Logger.info(TAG, strings[11] + key + strings[10]);
        }
        return hasKey;
    }

    // Parsing

    static Operator parseOperator(String name) {
        // Unknown names come back as Operator.INVALID, which maps to ValueType.INVALID, so the
        // rule evaluates to null instead of failing to parse.
        Operator operator = Operator.fromString(name);
        if (operator == Operator.INVALID) {
            Logger.alert(TAG, strings[47] + name + strings[48]);
        }
        return operator;
    }

    /**
     * An INVALID operator is logged but still named, so toJson and the log messages keep working.
     */
    static String operatorName(Operator operator) {
        if (operator == Operator.INVALID) {
            Logger.notice(TAG, strings[8] + operator + strings[9]);
        }
        return operator.toString();
    }

    /**
     * Operators not in operatorTypes are logged and typed INVALID.
     */
    static ValueType typeForOperator(Operator op) {
        ValueType type = ValueType.INVALID;
        if (operatorTypes.containsKey(op)) {
            type = operatorTypes.get(op);
        } else {
            Logger.notice(TAG, strings[2] + op + strings[1]);
        }
        return type;
    }

    static {
        // Groups the operators by the value shape they need: single values, lists, sets, maps,
        // child rules, or custom attribute checks.
        operatorTypes = new HashMap<Operator, ValueType>();

        operatorTypes.put(Operator.EQUALS,ValueType.SINGLE);
        operatorTypes.put(Operator.NOT_EQUALS,ValueType.SINGLE);
        operatorTypes.put(Operator.MATCHES_REGEX,ValueType.SINGLE);
        operatorTypes.put(Operator.NOT_MATCHES_REGEX,ValueType.SINGLE);
        operatorTypes.put(Operator.GREATER_THAN,ValueType.SINGLE);
        operatorTypes.put(Operator.GREATER_THAN_OR_EQUAL,ValueType.SINGLE);
        operatorTypes.put(Operator.LESS_THAN,ValueType.SINGLE);
        operatorTypes.put(Operator.LESS_THAN_OR_EQUAL,ValueType.SINGLE);
        operatorTypes.put(Operator.IS_TRUE,ValueType.SINGLE);
        operatorTypes.put(Operator.MATCHES_ANY,ValueType.MAP);


        operatorTypes.put(Operator.IN_LIST,ValueType.LIST);
        operatorTypes.put(Operator.NOT_IN_LIST,ValueType.LIST);
        operatorTypes.put(Operator.INTERSECTS,ValueType.SET);


        operatorTypes.put(Operator.AND,ValueType.COMPOUND);
        operatorTypes.put(Operator.OR,ValueType.COMPOUND);
        operatorTypes.put(Operator.NOT,ValueType.COMPOUND);
        operatorTypes.put(Operator.RESULT_IS_NULL,ValueType.COMPOUND);
        operatorTypes.put(Operator.RESULT_IS_NOT_NULL,ValueType.COMPOUND);




        operatorTypes.put(Operator.ATTRIBUTE_IS_NULL,ValueType.CUSTOM);
        operatorTypes.put(Operator.ATTRIBUTE_IS_NOT_NULL,ValueType.CUSTOM);
        operatorTypes.put(Operator.HAS_ATTRIBUTE,ValueType.CUSTOM);
        operatorTypes.put(Operator.MISSING_ATTRIBUTE,ValueType.CUSTOM);
        operatorTypes.put(Operator.OPERATOR_SUPPORTED,ValueType.CUSTOM);
        operatorTypes.put(Operator.OPERATOR_UNSUPPORTED,ValueType.CUSTOM);
    }

    public static boolean debug = false;

    // Strings are stored XOR-ed with a repeating five-value key
    private static String decode(String encoded) {
        // Each character is combined with the key entry for its position modulo five, so the same
        // function both encodes and decodes.
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 125;
                    break;
                case 1:
                    key = 125;
                    break;
                case 2:
                    key = 52;
                    break;
                case 3:
                    key = 39;
                    break;
                default:
                    key = 78;
                    break;
            }
            chars[index] ^= key;
            index++;
        }
        // The result is interned, so equal texts share one String instance.
        return new String(chars).intern();
    }
}
