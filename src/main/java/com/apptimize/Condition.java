/*
 * Parses a tree of targeting conditions from JSON, evaluates it against an Assignment with a
 * three-valued result (true, false, or null when undetermined), and writes it back to JSON. Each
 * operator maps to a value kind, and that kind decides how parse reads the value, how toJson
 * writes it and which evaluate branch runs. For value-based kinds, a rule object pulls the
 * left-hand value from the assignment, and compare coerces numbers and strings before doing
 * numeric, string, regex, version or boolean comparison. Combinator operators recurse into
 * sub-conditions. keys walks the same tree to build URLs from key attributes, substituted
 * variables and a bucket parameter.
 */
package com.apptimize;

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

public class Condition {

    /**
     * Filled once by the static initializer below and read everywhere by fixed index for JSON keys
     * and log text, so entries must keep their positions.
     */
    static final String[] STRINGS;

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", ""
        };
        // Same length as the source array, so every index lines up one to one with its source
        // entry.
        STRINGS = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            STRINGS[index] = decode(encoded[index]);
        }
    }

    static final String TAG = Condition.class.getSimpleName();

    /**
     * Operator to value-kind table, filled once during class initialization and only read
     * afterwards; an operator missing from it gets UNKNOWN from typeOf.
     */
    private static final Map<Operator, ValueType> TYPES_BY_OPERATOR = new HashMap<>();

    static {
        TYPES_BY_OPERATOR.put(Operator.EQUALS, ValueType.SCALAR);
        TYPES_BY_OPERATOR.put(Operator.NOT_EQUALS, ValueType.SCALAR);
        TYPES_BY_OPERATOR.put(Operator.REGEX_MATCHES, ValueType.SCALAR);
        TYPES_BY_OPERATOR.put(Operator.REGEX_NOT_MATCHES, ValueType.SCALAR);
        TYPES_BY_OPERATOR.put(Operator.GREATER_THAN, ValueType.SCALAR);
        TYPES_BY_OPERATOR.put(Operator.GREATER_THAN_OR_EQUAL, ValueType.SCALAR);
        TYPES_BY_OPERATOR.put(Operator.LESS_THAN, ValueType.SCALAR);
        TYPES_BY_OPERATOR.put(Operator.LESS_THAN_OR_EQUAL, ValueType.SCALAR);
        TYPES_BY_OPERATOR.put(Operator.BOOLEAN, ValueType.SCALAR);

        TYPES_BY_OPERATOR.put(Operator.MAP_CONTAINS, ValueType.MAP);

        TYPES_BY_OPERATOR.put(Operator.IN_LIST, ValueType.VALUES);
        TYPES_BY_OPERATOR.put(Operator.NOT_IN_LIST, ValueType.VALUES);

        TYPES_BY_OPERATOR.put(Operator.SET_INTERSECTS, ValueType.SET);

        TYPES_BY_OPERATOR.put(Operator.ALL, ValueType.CONDITIONS);
        TYPES_BY_OPERATOR.put(Operator.ANY, ValueType.CONDITIONS);
        TYPES_BY_OPERATOR.put(Operator.NOT, ValueType.CONDITIONS);
        TYPES_BY_OPERATOR.put(Operator.IS_NULL, ValueType.CONDITIONS);
        TYPES_BY_OPERATOR.put(Operator.IS_NOT_NULL, ValueType.CONDITIONS);

        TYPES_BY_OPERATOR.put(Operator.MISSING, ValueType.LOOKUP);
        TYPES_BY_OPERATOR.put(Operator.EXISTS, ValueType.LOOKUP);
        TYPES_BY_OPERATOR.put(Operator.VALID, ValueType.LOOKUP);
        TYPES_BY_OPERATOR.put(Operator.INVALID, ValueType.LOOKUP);
        TYPES_BY_OPERATOR.put(Operator.VALID_TYPE, ValueType.LOOKUP);
        TYPES_BY_OPERATOR.put(Operator.INVALID_TYPE, ValueType.LOOKUP);
    }

    private Operator operator;
    /**
     * The shape depends on valueType: List<Condition> for CONDITIONS (null entries mark
     * sub-conditions that failed to parse), List<Object> of String, Number or null for VALUES,
     * Set<String> for SET, Map<String,String> for MAP, and a String, Number or null for SCALAR and
     * LOOKUP.
     */
    private Object value;
    private ValueType valueType;

    /**
     * Resolves the left-hand value from an assignment; parse builds it from at most one descriptor
     * key and rejects JSON that carries more than one.
     */
    private ResponseHandler rule;
    private ConfigProvider context;
    /**
     * Starts empty and is filled by parse after construction; getEvents hands out this same
     * mutable list.
     */
    private List<BaseEvent> events = new ArrayList<BaseEvent>();
    private BaseEvent primaryEvent;

    /**
     * compareVersions passes each match of this pattern to Integer.parseInt, so a match that is
     * not a decimal int raises NumberFormatException, which compareString catches.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile(decode(""));

    /**
     * Only parse creates instances, and it sets events and primaryEvent after this constructor
     * returns.
     */
    private Condition(ValueType valueType, ResponseHandler rule, Operator operator, Object value, ConfigProvider context) {
        this.valueType = valueType;
        this.rule = rule;
        this.operator = operator;
        this.value = value;
        this.context = context;
    }

    /**
     * Reverses the XOR obfuscation applied to the string table.
     */
    private static String decode(String encoded) {
        // Each character is XORed with a key picked from a cycle of five by its position; for
        // example, index 7 gives 7 % 5 = 2 and so key 61. XOR undoes itself, so applying the same
        // cycle twice returns the input.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 22;
                    break;
                case 1:
                    key = 59;
                    break;
                case 2:
                    key = 61;
                    break;
                case 3:
                    key = 80;
                    break;
                default:
                    key = 62;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

    /**
     * Creates a Condition from JSON.
     *
     * @param obj the JSON representation
     * @return the condition
     * @throws JSONException for invalid conditions
     */
    public static Condition parse(JSONObject obj, ConfigProvider context) {
        // Every failure, including checked JSONException, is rethrown unchecked through
        // sneakyThrow, so callers see the original exception type without a throws clause.
        try {
            // The descriptors are checked in a fixed order, and a later one would overwrite an
            // earlier rule; the count check further down rejects the object whenever more than one
            // is present.
            ResponseHandler rule = null;

            String stringDesc = obj.optString(STRINGS[64], null);
            if (stringDesc != null) {
                rule = new StringRule(stringDesc);
            }
            String regexDesc = obj.optString(STRINGS[67], null);
            if (regexDesc != null) {
                rule = new RegexRule(regexDesc);
            }
            String expressionDesc = obj.optString(STRINGS[65], null);
            if (expressionDesc != null) {
                rule = new ExpressionRule(expressionDesc);
            }
            String contextDesc = obj.optString(STRINGS[69], null);
            if (contextDesc != null) {
                rule = new ContextRule(contextDesc, context);
            }
            String keyDesc = obj.optString(STRINGS[61], null);
            if (keyDesc != null) {
                rule = new KeyRule(keyDesc);
            }

            Object value = null;
            // optString without a default yields an empty string for a missing key; parseOperator
            // maps any unrecognised name to UNKNOWN, which typeOf then maps to ValueType.UNKNOWN.
            Operator operator = parseOperator(obj.optString(STRINGS[70]));
            ValueType guide = typeOf(operator);

            if (guide == ValueType.CONDITIONS) {
                JSONArray sub = obj.optJSONArray(STRINGS[68]);
                if (sub != null) {
                    List<Condition> subConds = new ArrayList<Condition>();
                    // Each sub-condition is parsed recursively, and a failure stores a null
                    // placeholder so count and order are kept. For example, [valid, broken]
                    // becomes [cond, null], and ALL over it yields null unless cond is false.
                    for (int ii = 0; ii != sub.length(); ++ii) {
                        try {
                            subConds.add(parse(sub.getJSONObject(ii), context));
                        } catch (Exception ie) {
                            subConds.add(null);
                        }
                    }
                    // Wrapped unmodifiable so the parsed tree cannot change after construction.
                    value = Collections.unmodifiableList(subConds);
                }
            } else if (guide == ValueType.VALUES) {
                JSONArray sub = obj.optJSONArray(STRINGS[62]);
                if (sub != null) {
                    List<Object> values = new ArrayList<Object>();
                    for (int ii = 0; ii != sub.length(); ++ii) {
                        // JSON null entries and entries that are neither String nor Number (a
                        // boolean, an object) both become null, which later makes an unmatched
                        // IN_LIST undetermined rather than false.
                        if (sub.isNull(ii)) {
                            values.add(null);
                        } else {
                            Object j = sub.get(ii);
                            if (j instanceof String)
                                values.add(sub.get(ii));
                            else if (j instanceof Number)
                                values.add(sub.get(ii));
                            else
                                values.add(null);
                        }
                    }
                    value = Collections.unmodifiableList(values);
                }
            } else if (guide == ValueType.SET && operator == Operator.SET_INTERSECTS) {
                JSONArray sub = obj.optJSONArray(STRINGS[66]);
                if (sub != null) {
                    // Numbers are stored as their toString form, so 3 becomes "3" and 2.5 becomes
                    // "2.5"; a resolved set must hold those exact strings to intersect.
                    Set<String> values = new HashSet<String>();
                    for (int ii = 0; ii != sub.length(); ++ii) {
                        if (sub.isNull(ii)) {
                            values.add(null);
                        } else {
                            Object j = sub.get(ii);
                            if (j instanceof String)
                                values.add((String)sub.get(ii));
                            else if (j instanceof Integer)
                                values.add(sub.get(ii).toString());
                            else if (j instanceof Number)
                                values.add(sub.get(ii).toString());
                            else
                                values.add(null);
                        }
                    }
                    value = Collections.unmodifiableSet(values);
                }
            } else if (guide == ValueType.MAP && operator == Operator.MAP_CONTAINS) {
                JSONObject sub = obj.optJSONObject(STRINGS[63]);
                value = (sub == null) ? null : Collections.unmodifiableMap(DeviceIds.convert(JsonMapper.toMap(sub), String.class));
            } else if (guide == ValueType.SCALAR || guide == ValueType.LOOKUP) {
                // Only String and Number values are kept; a boolean or nested JSON value becomes
                // null, which compare treats as a missing value.
                if (obj.isNull(STRINGS[57])) {
                    value = null;
                } else {
                    value = obj.get(STRINGS[58]);
                    if (!(value instanceof String) && !(value instanceof Number)) {
                        value = null;
                    }
                }
            } else {
                // Given the table above, only the UNKNOWN kind reaches this branch, and the raw
                // value of any JSON type, or null, is kept as is.
                AppLog.info(TAG, STRINGS[56]);
                value = obj.opt(STRINGS[59]);
            }

            // The check runs only after the value has been parsed, so a malformed value can fail
            // first and take precedence over this error.
            if (DeviceIds.countNonNull(stringDesc, regexDesc, expressionDesc, contextDesc, keyDesc) > 1) {
                throw new JSONException(STRINGS[60]);
            }

            Condition condition = new Condition(guide, rule, operator, value, context);
            // Events are added after the Condition exists because the list is created by the field
            // initializer, not passed to the constructor.
            JSONArray eventArray = obj.optJSONArray("events");
            for (int ii = 0; eventArray != null && ii != eventArray.length(); ++ii) {
                condition.events.add(BaseEvent.fromJson(eventArray.getJSONObject(ii), context));
            }
            JSONObject primary = obj.optJSONObject("primaryEvent");
            condition.primaryEvent = primary == null ? null : BaseEvent.fromJson(primary, context);
            return condition;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Converts this condition to JSON.  The inverse of parse.
     * If value is null only the rule and the operator are set.
     * This means we have to omit the value if it isn't set so we have
     * to handle the ValueTypes in here as well.
     *
     * @return the JSON
     */

    public JSONObject toJson() {
        // Failures from JSONObject.put are rethrown unchecked through sneakyThrow, as in parse.
        try {
        JSONObject json = new JSONObject();
        // The rule writes its own descriptor key, which mirrors the key parse read it from.
        if (rule != null) {
            rule.applyJson(json);
        }
        json.put(STRINGS[38], operatorName(operator));

        // A null value leaves out the value key entirely, so parsing the result gives null again.
        if (value == null) {
            // do nothing, it means we already set the operator
        } else if (valueType == ValueType.CONDITIONS) {
            List<Condition> subConds = (List<Condition>)value;
            JSONArray subArray = new JSONArray();
            for (Condition cond : subConds) {
                // Null placeholders from failed sub-parses are written as JSON null, keeping list
                // positions stable across a round trip.
                if(cond == null) {
                    subArray.put(JSONObject.NULL);
                } else {
                    subArray.put(cond.toJson());
                }
            }
            json.put(STRINGS[37], subArray);
        } else if (valueType == ValueType.VALUES) {
            List<Object> values = (List<Object>) value;
            JSONArray subArray = new JSONArray();
            for (Object str : values) {
                subArray.put(str);
            }
            json.put(STRINGS[36], subArray);
        } else if (valueType == ValueType.SET) {
            Set<Object> values = (Set<Object>)value;
            JSONArray subArray = new JSONArray();
            // Order follows HashSet iteration, not the order the values had in the input JSON.
            for (Object str : values) {
                subArray.put(str);
            }
            json.put(STRINGS[34], subArray);
        } else if (valueType == ValueType.MAP && operator == Operator.MAP_CONTAINS) {
            Map<String,String> map = (Map<String,String>)value;
            json.put(STRINGS[39], new JSONObject(map));
        } else {
            // SCALAR, LOOKUP and UNKNOWN values are written as they were stored.
            json.put(STRINGS[35], value);
        }
        return json;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /** The events (BaseEvent) the condition carries, as parsed from "events". */
    public List<BaseEvent> getEvents() {
        return events;
    }

    /** The condition's primary event, as parsed from "primaryEvent", or null. */
    public BaseEvent getPrimaryEvent() {
        return primaryEvent;
    }

    /** The name of the user attribute the condition reads, or null when its rule reads none. */
    public String getAttributeName() {
        // KeyRule is checked first; the StringRule name is used only when the rule is not a
        // KeyRule.
        if (rule instanceof KeyRule) {
            return ((KeyRule) rule).getKeyName();
        }
        return rule instanceof StringRule ? ((StringRule) rule).getName() : null;
    }

    /**
     * Each list entry must be non-null; a null entry throws NullPointerException at toJson.
     */
    public static JSONArray toJsonArray(List<Condition> conds) {
        JSONArray conditions = new JSONArray();
        for (Condition condition : conds) {
            conditions.put(condition.toJson());
        }
        return conditions;
    }

    /**
     * Only SCALAR and VALUES conditions get a description; other kinds return null, which
     * describeAll skips. The resolved value is added to the serialized condition, and it stays
     * null when there is no rule, because resolveValue dereferences the rule.
     */
    public JSONObject describe(Assignment assignment) {
        if (valueType == ValueType.SCALAR ||
                valueType == ValueType.VALUES) {
            JSONObject condition = toJson();
            Object value = rule == null ? null : resolveValue(assignment);
            try {
                condition.put(STRINGS[89], value);
            } catch (JSONException e) {
                throw sneakyThrow(e);
            }
            return condition;
        }
        return null;
    }

    /**
     * Only a strict true counts as matching; false and null are both left out. Condition declares
     * no equals or hashCode here, so the set compares by identity and one instance listed twice
     * appears once.
     */
    public static Set<Condition> filterMatching(List<Condition> conds, Assignment assignment) {
        Set<Condition> matchingConditions = new HashSet<Condition>();
        for (Condition condition : conds) {
            Boolean result = condition.evaluate(assignment);
            if (result != null && result) {
                matchingConditions.add(condition);
            }
        }
        return matchingConditions;
    }

    public static Set<Condition> filterNonMatching(List<Condition> conds, Assignment assignment) {
        // Everything filterMatching leaves out, so conditions that evaluate to false and those
        // that evaluate to null both land here.
        Set<Condition> nonMatching = new HashSet<Condition>(conds);
        Set<Condition> matching = filterMatching(conds, assignment);
        nonMatching.removeAll(matching);
        return nonMatching;
    }

    public static JSONArray describeAll(Collection<Condition> conds, Assignment assignment) {
        JSONArray descriptions = new JSONArray();
        for (Condition condition : conds) {
            JSONObject description = condition.describe(assignment);
            if (description != null) {
                descriptions.put(description);
            }
        }
        return descriptions;
    }

    /**
     * Evaluates this condition.
     *
     * @return true if it matches, false if not, null if it could not be determined
     */
    public Boolean evaluate(Assignment assignment) {
        // An operator the table did not know makes every evaluation undetermined.
        if (valueType == ValueType.UNKNOWN) {
            AppLog.info(TAG, STRINGS[7]);
            return null;
        }

        if (valueType == ValueType.SCALAR ||
            valueType == ValueType.VALUES ||
            valueType == ValueType.MAP ||
            valueType == ValueType.SET) {
            if (rule == null) {
                AppLog.warningForced(TAG, STRINGS[9]);
                return null;
            } else {
                // The version flag is used only by the scalar and list comparisons; the set and
                // map checks ignore it.
                boolean compareAsVersions = rule.canHandle(assignment);
                Object resolved = resolveValue(assignment);
                // A rule that resolves nothing makes all four value-based kinds undetermined.
                if (resolved == null) {
                    return null;
                } else if (valueType == ValueType.SCALAR) {
                    return evaluateValue(resolved, compareAsVersions);
                } else if (valueType == ValueType.VALUES) {
                    return evaluateList(resolved, compareAsVersions);
                } else if (valueType == ValueType.SET) {
                    return evaluateSetIntersect(resolved);
                } else {
                    return evaluateMapContains(resolved);
                }
            }
        } else if (valueType == ValueType.CONDITIONS) {
            return evaluateListOp(assignment);
        } else if (valueType == ValueType.LOOKUP) {
            return evaluateLookup(assignment.getAccessor());
        } else {
            AppLog.error(TAG, STRINGS[8] + valueType);
            return null;
        }
    }

    private Boolean evaluateValue(Object resolved, boolean compareAsVersions) {
        if (valueType != ValueType.SCALAR)
            throw new IllegalStateException();

        if (resolved == null) {
            AppLog.info(TAG, STRINGS[72]);
            return null;
        }

        return compare(resolved, operator, value, compareAsVersions);
    }

    private static Boolean compare(Object resolved, Operator operator, Object value, boolean compareAsVersions) {

        if (resolved == null) {
            return null;
        }
        // Cross-type coercion: with resolved 3 and value "3.0", the value becomes 3.0 and EQUALS
        // gives true. An unparsable string stays a String and falls into the type-mismatch null
        // below.
        if (resolved instanceof Number && value instanceof String) {
            try {
                value = Double.valueOf((String)value);
            } catch (NumberFormatException ignored) {
                // value will be an unparsable string and we'll handle this below
            }
        }
        // Mirror of the coercion above, converting the resolved string when the stored value is
        // numeric.
        if (resolved instanceof String && value instanceof Number) {
            try {
                resolved = Double.valueOf((String)resolved);
            } catch (NumberFormatException ignored) {
                // resolved will be an unparsable string and we'll handle this below
            }
        }
        if (resolved instanceof String) {
            if (value == null) {
                // return null when the value is missing
                AppLog.warning(TAG, STRINGS[50]);
                return null;
            } else if (!(value instanceof String)) {
                AppLog.warning(TAG, STRINGS[40] + value + STRINGS[46] + value.getClass() + STRINGS[41]);
                return null;
            }
            return compareString((String)resolved, operator, (String)value, compareAsVersions);
        } else if (resolved instanceof Number) {
            if (value == null) {
                // return null when the value is missing
                AppLog.warning(TAG, STRINGS[42]);
                return null;
            } else if (!(value instanceof Number)) {
                AppLog.warning(TAG, STRINGS[45] + value + STRINGS[48] + value.getClass() + STRINGS[47]);
                return null;
            }
            return compareDouble(((Number)resolved).doubleValue(),
                                 operator,
                                 ((Number)value).doubleValue());
        } else if (resolved instanceof Boolean && value == null && operator == Operator.BOOLEAN) {
            return (Boolean)resolved;
        } else if (!(resolved instanceof Boolean)) {
            return null;
        } else if (!(value instanceof String)) {
            return null;
        } else {
            // The string value is matched against two table entries to become true or false; any
            // other string is undetermined.
            if (value.equals(STRINGS[49])) {
                value = true;
            } else if (value.equals(STRINGS[43])) {
                value = false;
            } else {
                AppLog.warning(TAG, STRINGS[44] + value);
                return null;
            }
            return compareBoolean((Boolean)resolved, operator, (Boolean)value);
        }
    }

    private static Boolean compareBoolean(boolean resolved, Operator operator, boolean rule) {
        AppLog.verboseForced(TAG, STRINGS[20] + operatorName(operator) + STRINGS[19] + resolved + STRINGS[17] + rule);
        // EQUALS is the only operator supported for booleans; every other one yields null.
        if (operator == Operator.EQUALS) {
            return resolved == rule;
        } else {
            AppLog.warning(TAG, STRINGS[18] + operator);
            return null;
        }
    }


    private static Boolean compareDouble(double resolved, Operator operator, double value) {
        AppLog.verboseForced(TAG, STRINGS[33] + operatorName(operator) + STRINGS[32] + resolved + STRINGS[31] + value);
        // Tolerance of 1e-8 absorbs floating-point error: 0.1 + 0.2 against 0.3 differs by about
        // 5.6e-17, so EQUALS is true and GREATER_THAN is false.
        double difference = (resolved - value);
        final double EPSILON = 1e-8;
        if (operator == Operator.EQUALS) {
            return Math.abs(difference) < EPSILON;
        } else if (operator == Operator.NOT_EQUALS) {
            return Math.abs(difference) > EPSILON;
        } else if (operator == Operator.GREATER_THAN) {
            return difference > EPSILON;
        } else if (operator == Operator.GREATER_THAN_OR_EQUAL) {
            return difference > -EPSILON;
        } else if (operator == Operator.LESS_THAN) {
            return difference < -EPSILON;
        } else if (operator == Operator.LESS_THAN_OR_EQUAL) {
            return difference < EPSILON;
        } else {
            return null;
        }
    }

    private static Boolean compareString(String resolved, Operator operator, String rule, boolean compareAsVersions) {
        AppLog.verboseForced(TAG, STRINGS[4] + operatorName(operator) + STRINGS[6] + resolved + STRINGS[3] + rule);

        // Regex operators are handled before the version flag, so they always work on the raw
        // strings.
        if (operator == Operator.REGEX_MATCHES) {
            return matchesRegex(resolved, rule);
        } else if (operator == Operator.REGEX_NOT_MATCHES) {
            Boolean result = matchesRegex(resolved, rule);
            if (result == null) {
                return null;
            }
            return !result;
        }

        // Without version comparison, only equality is supported, case-insensitively, so "ABC"
        // EQUALS "abc" is true. Ordering operators fall through to the final null.
        if (!compareAsVersions) {
            if (operator == Operator.EQUALS) {
                return resolved.toLowerCase().equals(rule.toLowerCase());
            } else if (operator == Operator.NOT_EQUALS) {
                return !resolved.toLowerCase().equals(rule.toLowerCase());
            }
        } else {
            // Version ordering: "1.10" GREATER_THAN "1.2" is true because field 10 > 2. A field
            // too large for an int makes parseInt throw, which is caught below as undetermined.
            try {
                if (operator == Operator.EQUALS) {
                    return compareVersions(resolved, rule) == 0;
                } else if (operator == Operator.NOT_EQUALS) {
                    return compareVersions(resolved, rule) != 0;
                } else if (operator == Operator.GREATER_THAN) {
                    return compareVersions(resolved, rule) > 0;
                } else if (operator == Operator.GREATER_THAN_OR_EQUAL) {
                    return compareVersions(resolved, rule) >= 0;
                } else if (operator == Operator.LESS_THAN) {
                    return compareVersions(resolved, rule) < 0;
                } else if (operator == Operator.LESS_THAN_OR_EQUAL) {
                    return compareVersions(resolved, rule) <= 0;
                }
            } catch (NumberFormatException e) {
                AppLog.error(TAG, STRINGS[5], e);
                return null;
            }
        }
        return null;
    }

    private static Boolean matchesRegex(String s, String regexString) {
        try {
            // The pattern is compiled on every call, is case-insensitive and must match the whole
            // string, so "abc" against "a" is false but against "a.*" is true. A bad pattern
            // yields null, which REGEX_NOT_MATCHES passes through.
            Pattern pattern = Pattern.compile(regexString, Pattern.CASE_INSENSITIVE);
            return pattern.matcher(s).matches();
        } catch (PatternSyntaxException e) {
            AppLog.errorForced(TAG, STRINGS[71] + regexString);
            return null;
        }
    }

    private void collectKeys(Set<String> keys, Assignment assignment) {
        // A CONDITIONS node with a null value is not recursed into; it takes the resolveKey path
        // like a leaf.
        if (value != null && valueType == ValueType.CONDITIONS) {
            List<Condition> subConds = (List<Condition>)value;
            for (Condition condition : subConds) {
                // sub-conditions that failed to parse are stored as null
                if (condition != null) {
                    condition.collectKeys(keys, assignment);
                }
            }
        } else {
            String key = resolveKey(assignment);
            // Null keys, from non-key rules or from a missing substitution variable, are skipped,
            // as are empty ones.
            if (key != null && !"".equals(key)) {
                keys.add(key);
            }
        }
    }

    private String resolveKey(Assignment assignment) {
        try {
            // Only a KeyRule yields a key. The attribute is cast to String, so a non-string
            // attribute throws ClassCastException, and an absent one throws ConfigException; both
            // propagate out of keys.
            if (rule instanceof KeyRule) {
                String keyName = ((KeyRule)rule).getKeyName();
                String attribute = keyName != null ? (String) assignment.getAttributes().getValues().get(keyName) : null;
                if (attribute == null) {
                    throw new ConfigException(STRINGS[12]);
                }
                return buildUrl(attribute, assignment.getVariables(), assignment.getBucket());
            } else {
                return null;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static String buildUrl(String key, Map<String,Object> variables, int bucket) {
        try {
            // A null result from substitute means a referenced variable was missing; it is passed
            // up as null instead of building a URL.
            key = substitute(key, variables);
            if (key == null) {
                return null;
            }
            // new URL throws MalformedURLException for a string that is not a URL, which escapes
            // unchecked.
            URL url = appendParams(new URL(key), STRINGS[73], Integer.toString(bucket));
            return url.toString();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    static String substitute(String key, Map<String,Object> variables) {
        try {
            String pattern = STRINGS[22];

            String substitutedKey = key;
            // Group 1 of each match names the variable to look up.
            Pattern p = Pattern.compile(pattern);
            Matcher m = p.matcher(substitutedKey);
            while (m.find()) {
                String key2 = m.group(1);
                final Object variableValue = variables.get(key2);
                // The first missing variable aborts the whole substitution with null, even if
                // earlier ones were replaced.
                if (variableValue == null) {
                    return null;
                }
                final String encoded = URLEncoder.encode(variableValue.toString(), STRINGS[21]);
                substitutedKey = m.replaceFirst(encoded);
                int startPos = m.start(0) + encoded.length(); // ensure replacement string can't be mistaken for new pattern
                // A fresh matcher is needed because the string changed. Its region starts just
                // past the inserted text, so if a value encoding to 5 characters went in at
                // position 10, the next search begins at 15.
                m = p.matcher(substitutedKey);
                m.region(startPos, substitutedKey.length());
            }

            return substitutedKey;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    static URL appendParams(URL url, String bucketParamName, String bucketParamValue) {
        try {
            final String start = "";
            final String delim = "";
            final String assign = "";
            String query = url.getQuery();
            // The prefix depends on whether the URL already has a non-empty query: start when
            // there is none, delim otherwise. Both name and value are URL-encoded before being
            // joined with assign.
            String encodedParams = (query == null || query.length() == 0 ? start : delim)
                    + URLEncoder.encode(bucketParamName.toString(), STRINGS[11])
                    + assign
                    + URLEncoder.encode(bucketParamValue.toString(), STRINGS[10]);
            // The parameter is appended to the full URL string and re-parsed into a new URL.
            return new URL(url.toString() + encodedParams);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public Set<String> keys(Assignment assignment) {
        Set<String> keys = new HashSet<String>();
        collectKeys(keys, assignment);
        return keys;
    }

    /**
     * Compares two version strings.
     */
    static int compareVersions(String str1, String str2) {
        // Example with fields as described below: "1.2" against "1.10" compares 1 with 1, then 2
        // with 10, and returns -1; "1.0" against "1" compares 1 with 1, then 0 with a missing 0,
        // and returns 0.
        Matcher matcher1 = VERSION_PATTERN.matcher(str1);
        Matcher matcher2 = VERSION_PATTERN.matcher(str2);
        boolean done1 = false;
        boolean done2 = false;
        // Walk through each string's bits of consecutive digits until both strings are exhausted.
        // Compare corresponding fields, treating missing fields as 0.
        while (!done1 || !done2) {
            int field1 = 0;
            done1 = !matcher1.find();
            if (!done1) {
                field1 = Integer.parseInt(matcher1.group());
            }
            int field2 = 0;
            done2 = !matcher2.find();
            if (!done2) {
                field2 = Integer.parseInt(matcher2.group());
            }
            if (field1 < field2) {
                return -1;
            } else if (field1 > field2) {
                return 1;
            }
        }
        return 0;
    }

    private Boolean evaluateList(Object resolved, boolean compareAsVersions) {
        if (valueType != ValueType.VALUES)
            throw new IllegalStateException();

        if (value == null)
            return null;

        final List<Object> list = (List<Object>)value;

        if (resolved == null) {
            AppLog.info(TAG, STRINGS[26]);
            return null;
        }

        AppLog.verboseForced(TAG, STRINGS[27] + operatorName(operator) +
                STRINGS[30] + resolved + STRINGS[28] + list);

        // Three-valued search that starts at false. A null entry makes the result undetermined but
        // the loop goes on, so a later match still gives true; with list [null, "b"] and resolved
        // "a", the result is null.
        Boolean result = false;
        for (Object key : list) {
            if(key == null) {
                result = null; // result is tribool

                AppLog.verboseForced(TAG, STRINGS[23] +
                        resolved+ STRINGS[24]);

                continue;
            }
            // Quick path for identical values; Integer 3 against Double 3.0 fails here but passes
            // through compare's numeric path.
            if (resolved.equals(key)) {
                result = true;

                AppLog.verboseForced(TAG, STRINGS[25] +
                        resolved+ STRINGS[29] + key);

                break;
            }
            // compare brings coercion and case folding, so resolved "A" matches a list entry "a"
            // when versions are not compared.
            Boolean test = compare(resolved, Operator.EQUALS, key, compareAsVersions);
            if (test == null) {
                result = null; // result is tribool
            } else if (test) {
                result = true;
                break;
            }
        }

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

    private Boolean evaluateSetIntersect(Object resolved) {
        if (valueType != ValueType.SET)
            throw new IllegalStateException();

        if (value == null)
            return null;

        final Set<String> set = (Set<String>)value;

        if (resolved == null) {
            AppLog.info(TAG, STRINGS[77]);
            return null;
        }

        AppLog.verboseForced(TAG, STRINGS[76] + operatorName(operator) +
                STRINGS[75] + resolved + STRINGS[78] + set);

        // The resolved value must be a Set of strings, otherwise the cast throws
        // ClassCastException; an empty stored set always yields false.
        Set<String> resolvedSet = (Set<String>)resolved;
        Set<String> intersection = new HashSet<String>(set);
        intersection.retainAll(resolvedSet);

        return new Boolean(!intersection.isEmpty());
    }

    private Boolean evaluateMapContains(Object resolved) {
        if (valueType != ValueType.MAP)
            throw new IllegalStateException();

        if (operator != Operator.MAP_CONTAINS) {
            AppLog.warningForced(TAG, STRINGS[52] + operator);
            return null;
        } else if (value == null) {
            return null;
        }

        final Map<String,String> attrs = (Map<String,String>)value;

        // The resolved value is treated as a list of string maps, and the condition holds when any
        // one of them scores a count of zero or more against the stored attributes. An empty list
        // gives false.
        final List<Map<String, String>> values = (List<Map<String, String>>) resolved;

        if (resolved == null) {
            AppLog.info(TAG, STRINGS[53]);
            return null;
        }

        AppLog.verboseForced(TAG, STRINGS[55] + operatorName(operator) +
                STRINGS[54] + resolved + STRINGS[51] + attrs);

        AttributeSet attributeSet = new AttributeSet(attrs);

        for (Map<String, String> map: values) {
            AttributeSet mapAttributeSet = new AttributeSet(map);
            if (attributeSet.countMatches(mapAttributeSet, new NullResolver()) >= 0) {
                return true;
            }
        }

        return false;
    }

    private Boolean evaluateListOp(Assignment assignment) {
        if (valueType != ValueType.CONDITIONS)
            throw new IllegalStateException();

        if (value == null)
            return null;

        final List<Condition> conditions = (List<Condition>)value;

        // An empty combinator list is undetermined rather than vacuously true or false.
        if (conditions.size() < 1) {
            AppLog.debugForced(TAG, STRINGS[16]);
            return null;
        }

        // ALL: false wins and stops the loop, and otherwise any null or unparsed child makes the
        // result null. [true, null, false] gives false, while [true, null] gives null.
        if (operator == Operator.ALL) {
            Boolean result = true;
            for (Condition condition : conditions) {
                if(condition == null) {
                    result = null;
                    continue;
                }
                Boolean applies = condition.evaluate(assignment);
                if (applies == null) {
                    result = null;
                } else if (applies == false) {
                    result = false;
                    break;
                }
            }
            return result;
        } else if (operator == Operator.ANY) {
            Boolean result = false;
            for (Condition condition : conditions) {
                if(condition == null) {
                    result = null;
                    continue;
                }
                Boolean applies = condition.evaluate(assignment);
                if (applies == null) {
                    result = null;
                } else if (applies == true) {
                    result = true;
                    break;
                }
            }
            return result;
        } else if (operator == Operator.NOT) {
            // NOT needs exactly one child and negates it; an undetermined or unparsed child stays
            // null.
            if (conditions.size() != 1) {
                AppLog.error(TAG, STRINGS[15]);
                return null;
            } else {
                Condition condition = conditions.get(0);
                if(condition == null) {
                    return null;
                }
                Boolean applies = condition.evaluate(assignment);
                if (applies == null) {
                    return null;
                } else {
                    return !applies;
                }
            }
        } else if (operator == Operator.IS_NULL || operator == Operator.IS_NOT_NULL) {
            // These operators test whether the single child is determined, not its truth: a child
            // evaluating to false makes IS_NULL false and IS_NOT_NULL true, and an unparsed child
            // counts as null.
            if (conditions.size() != 1) {
                AppLog.error(TAG, STRINGS[14] + operatorName(operator) + STRINGS[13]);
                return null;
            } else {
                Condition condition = conditions.get(0);
                if(condition == null) {
                    return operator == Operator.IS_NULL;
                }
                Boolean applies = condition.evaluate(assignment);
                if (applies == null) {
                    return operator == Operator.IS_NULL;
                } else {
                    return operator != Operator.IS_NULL;
                }
            }
        } else {
            return null;
        }
    }

    private Boolean evaluateLookup(Accessor accessor) {
        // The stored value acts as an accessor key for the presence checks. For the type checks it
        // acts as an operator name, and VALID_TYPE is true when parseOperator recognises it.
        if (value != null && value instanceof String) {
            if (operator == Operator.MISSING) {
                return (lookupValue((String)value, accessor) == null);
            } else if (operator == Operator.EXISTS) {
                return (lookupValue((String)value, accessor) != null);
            } else if (operator == Operator.VALID) {
                return isValid((String)value, accessor);
            } else if (operator == Operator.INVALID) {
                return !isValid((String)value, accessor);
            } else if (operator == Operator.VALID_TYPE) {
                return (parseOperator((String)value) != Operator.UNKNOWN);
            } else if (operator == Operator.INVALID_TYPE) {
                return (parseOperator((String)value) == Operator.UNKNOWN);
            } else {
                AppLog.warning(TAG, STRINGS[81] + operatorName(operator));
                return null;
            }
        } else {
            // With no usable string key, the negative checks hold and the positive ones fail.
            if (operator == Operator.MISSING || operator == Operator.INVALID || operator == Operator.INVALID_TYPE) {
                return true;
            } else if (operator == Operator.EXISTS || operator == Operator.VALID || operator == Operator.VALID_TYPE) {
                return false;
            } else {
                AppLog.warning(TAG, STRINGS[82] + operatorName(operator));
                return null;
            }
        }
    }

    private Object resolveValue(Assignment assignment) {
        if (valueType == ValueType.SCALAR ||
            valueType == ValueType.VALUES ||
            valueType == ValueType.MAP ||
            valueType == ValueType.SET) {
            // rule.reset runs only after a null result; a non-null result leaves the rule's state
            // as process left it.
            Object resolved = rule.process(assignment);
            if (resolved == null)
                rule.reset();
            return resolved;
        }
        // evaluate and describe only call this for the four value-based kinds; any other kind
        // reaching here is a programming error.
        throw new IllegalStateException(STRINGS[74]);
    }

    private static Object lookupValue(String key, Accessor accessor) {
        // Keys the accessor reports as absent return null without calling get.
        if (!isValid(key, accessor)) {
            return null;
        }

        try {
            Object value = accessor.get(key);

            if (value == null) {
                AppLog.debugForced(TAG, STRINGS[1] + key);
            }

            return value;
        } catch (RuntimeException e) {
            AppLog.error(TAG, STRINGS[0] + key, e);
            AppLog.debugForced(TAG, STRINGS[2] + key);
            return null;
        }
    }

    private static boolean isValid(String key, Accessor accessor) {
        // Also backs VALID and INVALID directly, logging each absent key at debug level.
        boolean has = accessor.has(key);

        if (!has) {
            AppLog.debugForced(TAG, STRINGS[80] + key + STRINGS[79]);
        }

        return has;
    }

    static Operator parseOperator(String op) {
        // Unknown names still return Operator.UNKNOWN after a forced warning rather than throwing.
        Operator operator = Operator.fromString(op);

        if (operator == Operator.UNKNOWN) {
            AppLog.warningForced(TAG, STRINGS[86] + op + STRINGS[85]);
        }
        return operator;
    }

    static String operatorName(Operator op) {
        // UNKNOWN is logged but still rendered through toString; a null operator would throw
        // NullPointerException.
        if (op == Operator.UNKNOWN) {
            AppLog.warning(TAG, STRINGS[83] + op + STRINGS[84]);
        }

        return op.toString();
    }

    static ValueType typeOf(Operator operator) {
        // A null operator is simply not contained and maps to UNKNOWN with a warning.
        if (TYPES_BY_OPERATOR.containsKey(operator)) {
            return TYPES_BY_OPERATOR.get(operator);
        } else {
            AppLog.warning(TAG, STRINGS[87] +
                operator + STRINGS[88]);
            return ValueType.UNKNOWN;
        }
    }

    /**
     * Rethrows any throwable, checked or not, without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so checked exceptions escape
        // without a throws clause. The return type lets callers write throw sneakyThrow(t) so the
        // compiler sees that branch end, though the method never returns normally.
        throw (T) thrown;
    }

}
