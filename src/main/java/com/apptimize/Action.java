/*
 * Parses, serializes and evaluates targeting rules. Each Action pairs an operator with an optional
 * condition that reads a value from a StateSnapshot, plus an operand read from JSON. fromJson
 * picks a ValueType from the operator through the static operatorTypes table. That type then
 * decides how the operand is parsed, how toJson writes it back, and which evaluation path runs.
 * evaluate returns true, false or null for undecidable, and it dispatches to scalar, list, set,
 * map, compound or key-store checks; compound actions recurse into their child actions. A separate
 * path builds request URLs from a key condition and gathers them through keysFor, while JSON keys,
 * log messages and patterns are read by index from the strings table.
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
 * Fields are assigned only in the private constructor, and the only way shown to obtain an
 * instance is fromJson.
 */
public class Action
{
    /** Tag for logging */
    static final String TAG;

    /** A cache of known operator types. */
    private static final Map<Operator, ValueType> operatorTypes;

    /** Regular expression for extracting version numbers */
    private static final Pattern versionPattern;

    /**
     * Source of the left-hand value at evaluation time. It is null when the JSON carried no
     * condition key, which makes scalar, list, set and map actions undecidable.
     */
    private Condition condition;

    private Operator operator;

    /**
     * The parsed operand, whose shape follows type. It is an unmodifiable List of Actions for
     * COMPOUND, a List of strings, numbers and nulls for LIST, and a Set of strings and nulls for
     * SET. It is a Map for MAP and a String or Number for SCALAR and KEY, and it is null when
     * absent or unusable.
     */
    private Object value;

    /** The type of value that {@link #operator} accepts. */
    private ValueType type;

    /**
     * Passed on to child actions and to ExperimentCondition during parsing; evaluation in this
     * class never reads it.
     */
    private SdkContext context;

    /** Creates a new Action. */
    private Action(ValueType type, Condition condition, Operator operator, Object value, SdkContext context)
    {
        this.type = type;
        this.condition = condition;
        this.operator = operator;
        this.value = value;
        this.context = context;
    }

    /** Deserializes an action from JSON. */
    public static Action fromJson(JSONObject json, SdkContext context) throws JSONException
    {
        // Each recognised condition key overrides the one before it, so the last present key wins.
        // The count check after parsing then rejects any JSON that carried more than one.
        Condition condition = null;
        String stringCondition = json.optString(strings[38], null);
        if (stringCondition != null) {
            condition = new StringCondition(stringCondition);
        }

        String valueCondition = json.optString(strings[27], null);
        if (valueCondition != null) {
            condition = new ValueCondition(valueCondition);
        }

        String nameCondition = json.optString(strings[37], null);
        if (nameCondition != null) {
            condition = new NameCondition(nameCondition);
        }

        String experimentCondition = json.optString(strings[26], null);
        if (experimentCondition != null) {
            condition = new ExperimentCondition(experimentCondition, context);
        }

        String keyCondition = json.optString(strings[29], null);
        if (keyCondition != null) {
            condition = new KeyCondition(keyCondition);
        }

        // An unrecognised operator string yields Operator.UNKNOWN. typeOf maps that to
        // ValueType.UNKNOWN, which sends it to the final fallback branch below.
        Operator operator = Action.parseOperator(json.optString(strings[32]));
        ValueType type = typeOf(operator);
        Object value;

        if (type == ValueType.COMPOUND) {
            JSONArray array = json.optJSONArray(strings[25]);
            if (array == null)
            {
                value = null;
            }
            else
            {
                // Children are parsed recursively. A child that fails to parse is kept as a null
                // entry rather than dropped, so compound evaluation treats it as undecidable and
                // the indices stay aligned.
                List actions = new ArrayList();
                for (int i = 0; i != array.length(); ++i)
                {
                    try
                    {
                        actions.add(Action.fromJson(array.getJSONObject(i), context));
                    }
                    catch (Exception e)
                    {
                        actions.add(null);
                    }
                }
                value = Collections.unmodifiableList(actions);
            }
        }
        else if (type == ValueType.LIST) {
            JSONArray array = json.optJSONArray(strings[31]);
            if (array == null)
            {
                value = null;
            }
            else {
                // Only strings and numbers are kept. Nested arrays, objects and booleans become
                // null entries, which make IN_LIST and NOT_IN_LIST undecidable unless another
                // element matches.
                List list = new ArrayList();
                for (int i = 0; i != array.length(); ++i)
                {
                    if (array.isNull(i))
                    {
                        list.add(null);
                    }
                    else
                    {
                        Object listElement = array.get(i);
                        if (listElement instanceof String || listElement instanceof Number)
                        {
                            list.add(array.get(i));
                        }
                        else
                        {
                            list.add(null);
                        }
                    }
                }
                value = Collections.unmodifiableList(list);
            }
        }
        else if (type == ValueType.SET && operator == Operator.INTERSECTS)
        {
            JSONArray array = json.optJSONArray(strings[36]);
            if (array == null) {
                value = null;
            }
            else {
                Set set = new HashSet();
                for (int i = 0; i != array.length(); ++i)
                {
                    if (array.isNull(i)) {
                        set.add(null);
                    }
                    else
                    {
                        Object setElement = array.get(i);
                        if (setElement instanceof String)
                        {
                            set.add(array.get(i));
                        }
                        else if (setElement instanceof Integer || setElement instanceof Number)
                        {
                            // Numbers are stored in string form, so the set holds only strings and
                            // nulls. For example, 3 becomes "3" and only intersects a state
                            // element equal to the string "3".
                            set.add(array.get(i).toString());
                        }
                        else
                        {
                            set.add(null);
                        }
                    }
                }
                value = Collections.unmodifiableSet(set);
            }
        }
        else if (type == ValueType.MAP && operator == Operator.MATCHES_ANY_MAP) {
            JSONObject object = json.optJSONObject(strings[34]);
            if (object == null) {
                value = null;
            }
            else
            {
                Map map = JsonMaps.toMap(object);
                value = Collections.unmodifiableMap(DeviceIds.castValues(map, String.class));
            }
        }
        else if (type == ValueType.SCALAR || type == ValueType.KEY)
        {
            if (json.isNull(strings[33])) {
                value = null;
            }
            else {
                value = json.get(strings[30]);
                // Only a String or Number operand is kept. A boolean, array or object becomes
                // null, and a KEY action then treats it as a key that does not exist.
                if (value instanceof String || value instanceof Number)
                {
                }
                else
                {
                    value = null;
                }
            }
        }
        else
        {
            // Reached only for ValueType.UNKNOWN. The raw operand is stored as-is, but evaluate
            // returns null for this type whatever the operand is.
            Logger.info(TAG, strings[24]);
            value = json.opt(strings[35]);
        }

        // This check runs after the operand is parsed, so child parsing and its logging still
        // happen for JSON that is then rejected with a JSONException.
        int conditionCount = DeviceIds.countNonNull(stringCondition, valueCondition, nameCondition, experimentCondition, keyCondition);
        if (conditionCount > 1)
        {
            throw new JSONException(strings[28]);
        }

        return new Action(type, condition, operator, value, context);
    }


    public JSONObject toJson()
    {
        // guard is copied once, so a change during serialization does not affect this call. When
        // it is nonzero, the LIST and SET loops below stop after the first element.
        int _guard = Action.guard;
        JSONObject json = new JSONObject();
        if (condition != null) {
            // The condition writes its own key and value into the same object, before the operator
            // and operand are added.
            condition.writeJson(json);
        }
        json.put(strings[57], operatorName(operator));

        if (this.value != null) {
            // A null operand is omitted entirely, so passing the result back through fromJson
            // gives a null operand again.
            if (type == ValueType.COMPOUND) {
                List actions = (List) this.value;
                JSONArray actionArray = new JSONArray();
                for (Action action : (List<Action>) actions)
                {
                    if (action == null)
                    {
                        // JSONObject.NULL keeps the slot. When fromJson reads it back,
                        // getJSONObject fails, and that child is restored as a null entry at the
                        // same index.
                        actionArray.put(JSONObject.NULL);
                    }
                    else
                    {
                        actionArray.put(action.toJson());
                    }
                }
                json.put(strings[56], actionArray);
            }
            else if (type == ValueType.LIST) {
                List list = (List) this.value;
                JSONArray array = new JSONArray();
                for (Object o : list) {
                    array.put(o);
                    if (_guard != 0) {
                        break;
                    }
                }
                json.put(strings[53], array);
            }
            else if (type == ValueType.SET)
            {
                Set set = (Set) this.value;
                JSONArray array = new JSONArray();
                for (Object o : set) {
                    array.put(o);
                    if (_guard != 0) {
                        break;
                    }
                }
                json.put(strings[54], array);
            }
            else if (type == ValueType.MAP && operator == Operator.MATCHES_ANY_MAP) {
                Map map = (Map) this.value;
                json.put(strings[52], new JSONObject(map));
            }
            else {
                // SCALAR, KEY and raw UNKNOWN operands are written as a single value.
                json.put(strings[55], this.value);
            }
        }
        return json;
    }

    /** Serializes a sequence of actions into an array of JSON objects. */
    public static JSONArray toJsonArray(List<Action> actions)
    {
        // When guard is nonzero, only the first action is written.
        int _guard = Action.guard;
        JSONArray jsonArray = new JSONArray();
        for (Action action : actions)
        {
            // Every element must be non-null; a null entry throws NullPointerException here, since
            // top-level lists get no null handling.
            jsonArray.put(action.toJson());
            if (_guard != 0) {
                break;
            }
        }
        return jsonArray;
    }

    /**
     * Serializes this action into a {@link JSONObject}, in the context of a particular state.
     */
    public JSONObject toJsonFor(StateSnapshot state)
    {
        // Only SCALAR and LIST actions produce output. Every other type returns null, which
        // toJsonArrayFor skips.
        if (type != ValueType.SCALAR && type != ValueType.LIST) {
            return null;
        }
        JSONObject json = toJson();
        // The resolved state value is added next to the operand. Resolving may fire the
        // condition's missing-value hook, and with org.json a null value removes the key instead
        // of storing it.
        if (condition != null) {
            json.put(strings[4], resolveValue(state));
        }
        return json;
    }

    /**
     * Calculates the set of rules that match against a given program state.
     *
     * @param rules the set of rules to be filtered.
     * @param state the program state that the rules are being matched against.
     * @return the subset of {@code rules} that are satisfied.
     */
    public static Set<Action> matchingRules(List<Action> rules, StateSnapshot state)
    {
        // Only a definite true is kept; both false and undecidable null results are left out.
        Set matching = new HashSet();
        for (Action action : rules)
        {
            Boolean value = action.evaluate(state);
            if (value != null)
            {
                if (value.booleanValue())
                {
                    matching.add(action);
                }
            }
        }

        return matching;
    }

    /**
     * Calculates the set of rules that did not match against a given program state. These are rules
     * where the conditions were not satisfied, as well as those where there were errors in
     * determining whether or not the rule is satisfied.
     *
     * @param rules the set of rules to be filtered.
     * @param state the program state that the rules are being matched against.
     * @return the subset of {@code rules} that are not satisfied, including errors.
     */
    public static Set<Action> nonMatchingRules(List<Action> rules, StateSnapshot state)
    {
        // Action defines no equals here, so the set difference works by identity. Duplicate
        // entries in rules collapse to one, and undecidable rules land in the result.
        Set set = new HashSet(rules);
        set.removeAll(matchingRules(rules, state));
        return set;
    }

    /** Serializes a set of actions into a JSON array, in the context of a particular state. */
    public static JSONArray toJsonArrayFor(Collection<Action> actions, StateSnapshot state)
    {
        int _guard = Action.guard;
        JSONArray json = new JSONArray();
        for (Action action : actions)
        {
            // Actions whose type yields no JSON are skipped. When guard is nonzero, only the first
            // action is considered.
            JSONObject actionJson = action.toJsonFor(state);
            if (actionJson != null)
            {
                json.put(actionJson);
            }
            if (_guard != 0) {
                break;
            }
        }
        return json;
    }

    /**
     * Evaluates this action against the given state.
     *
     * @return Either {@code null} to indicate that satisfaction is undecidable, or a {@link
     *     Boolean} indicating whether this action is satisfied.
     */
    public Boolean evaluate(StateSnapshot state)
    {
        // UNKNOWN is checked first, then the four types that need a condition, then COMPOUND and
        // KEY, which read no condition.
        if (type == ValueType.UNKNOWN)
        {
            Logger.info(TAG, strings[72]);
            return null;
        }
        else if (type == ValueType.SCALAR || type == ValueType.LIST || type == ValueType.MAP || type == ValueType.SET)
        {
            if (condition == null)
            {
                Logger.warning(TAG, strings[73]);
                return null;
            }
            // comparesAsVersion is computed before the value is resolved, and it decides whether
            // strings compare as plain text or as versions. The SET and MAP paths ignore it.
            boolean conditionMet = condition.comparesAsVersion(state);
            Object object = resolveValue(state);
            // A missing state value makes the result undecidable rather than false, for all four
            // condition-based types.
            if (object == null) {
                return null;
            }
            if (type == ValueType.SCALAR) {
                return evaluateScalar(object, conditionMet);
            }
            else if (type == ValueType.LIST) {
                return evaluateListContains(object, conditionMet);
            }
            else if (type == ValueType.SET) {
                return evaluateSetIntersects(object);
            }
            else {
                return evaluateMapMatch(object);
            }
        }
        else if (type == ValueType.COMPOUND) {
            return evaluateListOperator(state);
        }
        else if (type == ValueType.KEY) {
            // KEY actions look up their operand in the snapshot's source store instead of
            // resolving a value through the condition.
            return evaluateKeyValue(state.getSource());
        }
        else {
            Logger.error(TAG, strings[71] + type);
            return null;
        }
    }

    /** Compares a string or a number value against {@link #value}. */
    private Boolean evaluateScalar(Object object, boolean conditionMet)
    {
        // Guards against being called for the wrong type; evaluate calls this only for SCALAR.
        if (type != ValueType.SCALAR) {
            throw new IllegalStateException();
        }
        if(object == null) {
            Logger.info(TAG, strings[85]);
            return null;
        }
        return compareValues(object, operator, value, conditionMet);
    }

    /** Performs an operation on two arbitrary objects. */
    private static Boolean compareValues(Object l, Operator operator, Object r, boolean conditionMet)
    {
        int _guard = Action.guard;
        if (l == null) {
            return null;
        }

        // Mixed operands are coerced first. With a numeric left side, a string right side is
        // parsed as a Double; with a numeric right side, a string left side is parsed. A failed
        // parse leaves the value unchanged, and the class checks below then return null. For
        // example, 5 against "5.0" compares as 5.0 against 5.0, so EQUALS is true, while 5 against
        // "abc" gives null.
        if (l instanceof Number && r instanceof String)
        {
            try {
                r = Double.valueOf((String) r);
            }
            catch (NumberFormatException e)
            {
            }
        }

        if (l instanceof String && r instanceof Number)
        {
            try {
                l = Double.valueOf((String) l);
            }
            catch (NumberFormatException e)
            {
            }
        }

        // After coercion, the left side's class picks the comparison, and the right side must have
        // the matching class or the result is null.
        if (l instanceof String)
        {
            if (r == null)
            {
                Logger.warningDefaultTag(TAG, strings[84]);
                return null;
            }

            if (!(r instanceof String)) {
                Logger.warningDefaultTag(TAG, strings[80] + r + strings[75] + r.getClass() + strings[82]);
                return null;
            }
            return compareStrings((String) l, operator, (String) r, conditionMet);
        }
        else if (l instanceof Number)
        {
            if (r == null)
            {
                Logger.warningDefaultTag(TAG, strings[79]);
                return null;
            }

            if (!(r instanceof Number)) {
                Logger.warningDefaultTag(TAG, strings[74] + r + strings[83] + r.getClass() + strings[81]);
                return null;
            }

            return compareNumbers(((Number) l).doubleValue(), operator,  ((Number) r).doubleValue());
        }
        else if (l instanceof Boolean)
        {
            // IS_TRUE with no operand returns the boolean state value itself.
            if (r == null && operator == Operator.IS_TRUE)
            {
                return (Boolean) l;
            }

            if (!(r instanceof String)) {
                return null;
            }
            // The right side must equal one of two fixed strings from the table, read as true and
            // false respectively. Any other string logs a warning and yields null. When guard is
            // nonzero, a matched branch does not return, so the call falls through to the warning
            // and null.
            if (r.equals(strings[77]))
            {
                r = true;
                if (_guard == 0) {
                    return compareBooleans(((Boolean) l).booleanValue(), operator, ((Boolean) r).booleanValue());
                }
            }

            if (r.equals(strings[78]))
            {
                r = false;
                if (_guard == 0) {
                    return compareBooleans(((Boolean) l).booleanValue(), operator, ((Boolean) r).booleanValue());
                }
            }

            Logger.warningDefaultTag(TAG, strings[76] + r);
            return null;
        }
        else
        {
            // Any other left-side class, such as a map or a list, is undecidable.
            return null;
        }
    }

    /** Compares two boolean values with a given operator. */
    private static Boolean compareBooleans(boolean l, Operator operator, boolean r)
    {
        Logger.verboseDefaultTag(TAG, strings[63] + operatorName(operator) + strings[62] + l + strings[61] + r);
        // Only EQUALS is defined for booleans; any other operator logs a warning and gives null.
        if (operator != Operator.EQUALS) {
            Logger.warningDefaultTag(TAG, strings[60] + operator);
            return null;
        }
        return l == r;
    }

    /** Compares two number values with a given operator. */
    private static Boolean compareNumbers(double l, Operator operator, double r)
    {
        Logger.verboseDefaultTag(TAG, strings[40] + operatorName(operator) + strings[39] + l + strings[41] + r);
        double diff = l - r;
        // Numbers are compared with an absolute tolerance of 1e-8, so tiny floating-point
        // differences count as equal. For example, l = 1.000000001 and r = 1 give diff = 1e-9.
        // EQUALS is then true, GREATER_THAN is false and GREATER_THAN_OR_EQUAL is true.
        double tolerance = 0.00000001D;
        if (operator == Operator.EQUALS) {
            return Math.abs(diff) < tolerance;
        }
        if (operator == Operator.NOT_EQUALS) {
            return Math.abs(diff) > tolerance;
        }
        if (operator == Operator.GREATER_THAN) {
            return diff > tolerance;
        }
        if (operator == Operator.GREATER_THAN_OR_EQUAL) {
            return diff > -tolerance;
        }
        if (operator == Operator.LESS_THAN) {
            return diff <-tolerance;
        }
        if (operator == Operator.LESS_THAN_OR_EQUAL) {
            return diff < tolerance;
        }
        // Operators with no numeric meaning, such as the regex or list operators, give null.
        return null;
    }

    /** Compares two string values with a given operator. */
    private static Boolean compareStrings(String l, Operator operator, String r, boolean conditionMet)
    {
        Logger.verboseDefaultTag(TAG, strings[66] + operatorName(operator) + strings[67] + l + strings[65] + r);
        // Regex operators are handled first and ignore conditionMet; an invalid pattern makes both
        // of them undecidable.
        if (operator == Operator.MATCHES_REGEX) {
            return matchesRegex(l, r);
        }
        if (operator == Operator.NOT_MATCHES_REGEX) {
            Boolean matches = matchesRegex(l, r);
            if (matches == null) {
                return null;
            }
            else {
                return Boolean.valueOf(!matches.booleanValue());
            }
        }

        // Plain text comparison unless the values are to be compared as versions
        if (!conditionMet)
        {
            // In text mode, equality ignores case, so "ABC" equals "abc". Every ordering operator
            // is undecidable in this mode.
            if (operator == Operator.EQUALS)
            {
                return Boolean.valueOf(l.toLowerCase().equals(r.toLowerCase()));
            }
            if (operator == Operator.NOT_EQUALS)
            {
                return Boolean.valueOf(!l.toLowerCase().equals(r.toLowerCase()));
            }
            return null;
        }

        // In version mode, each operator is answered through compareVersions. A match that
        // Integer.parseInt rejects throws NumberFormatException, which is logged and turns the
        // result into null.
        try {
            if (operator == Operator.EQUALS)
            {
                return compareVersions(l, r) == 0;
            }

            if (operator == Operator.NOT_EQUALS)
            {
                return compareVersions(l, r) != 0;
            }

            if (operator == Operator.GREATER_THAN)
            {
                return compareVersions(l, r) > 0;
            }

            if (operator == Operator.GREATER_THAN_OR_EQUAL)
            {
                return compareVersions(l, r) >= 0;
            }

            if (operator == Operator.LESS_THAN)
            {
                return compareVersions(l, r) < 0;
            }

            if (operator == Operator.LESS_THAN_OR_EQUAL)
            {
                return compareVersions(l, r) <= 0;
            }
        }
        catch (NumberFormatException e)
        {
            Logger.errorWithThrowable(TAG, strings[64], e);
        }

        // Reached after a parse failure, or for an operator that has no string meaning.
        return null;
    }

    /** Checks whether {@code l} matches the regular expression {@code r}, ignoring case. */
    private static Boolean matchesRegex(String l, String r)
    {
        Matcher m;
        try {
            // matches() requires the whole of l to match, so a pattern found only inside l gives
            // false.
            m = Pattern.compile(r, Pattern.CASE_INSENSITIVE).matcher(l);
        } catch (PatternSyntaxException e) {
            // A malformed pattern is logged and reported as undecidable rather than false.
            Logger.errorDefaultTag(TAG, strings[89] + r);
            return null;
        }
        return Boolean.valueOf(m.matches());
    }

    /** Adds all required keys for this action to {@code keys}. */
    private void collectKeys(Set<String> keys, StateSnapshot state)
    {
        // Compound actions recurse into their children, so keys from nested rules are gathered
        // into one set. When guard is nonzero, only the first child is visited.
        int _guard = Action.guard;
        String key;

        if (value != null && type == ValueType.COMPOUND) {
            for (Action action : (List<Action>) value)
            {
                action.collectKeys(keys, state);
                if (_guard != 0) {
                    break;
                }
            }
        }
        else
        {
            // Other actions contribute their resolved request URL, skipping null and empty
            // results. resolveValueKey throws when a key condition has no configured value, which
            // aborts the whole collection.
            key = resolveValueKey(state);
            if (key != null && !"".equals(key)) {
                keys.add(key);
            }
        }
    }

    /** Returns the request URL for this action's key condition, or null if it has none. */
    private String resolveValueKey(StateSnapshot state)
    {
        // Only key conditions produce a URL; all other conditions yield null, which collectKeys
        // skips.
        if (!(condition instanceof KeyCondition))
        {
            return null;
        }
        String key = ((KeyCondition) condition).getKey();
        String baseUrl = null;

        if (key != null)
        {
            // The condition's key is looked up in the session's custom values to get the base URL
            // template.
            baseUrl = state.getSession().getCustomValues().get(key);
        }

        if (baseUrl == null)
        {
            // rethrow lets the exception leave unwrapped from a method that declares none. The
            // throw keyword here only tells the compiler the path ends, since rethrow never
            // returns.
            throw Action.<RuntimeException>rethrow(new ConfigException(strings[86]));
        }
        return buildRequestUrl(baseUrl, state.getExtras(), state.getVersion());
    }

    /** Return the full request url for a given key, making
     * substitutions for any app data keys that it requires
     * and appending the version as a query parameter. */
    public static String buildRequestUrl(String baseUrl, Map<String, Object> extra, int version)
    {
        // A missing placeholder value makes the whole URL null, which collectKeys then skips.
        String url = substitutePlaceholders(baseUrl, extra);
        if (url == null)
        {
            return null;
        }

      URL parsedUrl;
      try
      {
          // The substituted text must form a valid URL; a MalformedURLException is rethrown
          // unchecked.
          parsedUrl = new URL(url);
      }
      catch (MalformedURLException exception)
      {
          throw Action.<RuntimeException>rethrow(exception);
      }

      // The version is appended as a query parameter whose name comes from the table.
      String parameterName = strings[51];
      String versionStr = Integer.toString(version);
      return appendQuery(parsedUrl, parameterName, versionStr).toString();
    }

    /** Replaces each placeholder in {@code template} with the URL-encoded value
     * from {@code extra}. Returns null if a value is missing. */
    static String substitutePlaceholders(String template, Map<String, Object> extra)
    {
        int _guard = Action.guard;
        // The pattern is compiled on each call, and its first capture group names the key looked
        // up in extra.
        Pattern placeholder = Pattern.compile(strings[21]);
        Matcher m = placeholder.matcher(template);
        while (m.find())
        {
            // Every placeholder needs a non-null value; a single missing one abandons the
            // substitution and returns null.
            Object value = extra.get(m.group(1));
            if (value != null)
            {
                String valString = value.toString();
                String encoded;
                try
                {
                    // Each value is URL-encoded with a charset name from the table, so characters
                    // such as spaces or ampersands cannot break the resulting URL.
                    encoded = URLEncoder.encode(valString, strings[20]);
                }  catch (UnsupportedEncodingException e) {
                    throw Action.<RuntimeException>rethrow(e);
                }
                template = m.replaceFirst(encoded);
                // Continue searching after the inserted value
                int offset = m.start(0) + encoded.length();
                // replaceFirst returns a new string and leaves the matcher bound to the old text,
                // so a fresh matcher over the updated template is needed before searching again.
                m = placeholder.matcher(template);
                m.region(offset, template.length());
            }
            else
            {
                return null;
            }
            // When guard is nonzero, only the first placeholder is substituted.
            if (_guard != 0) {
                break;
            }
        }
      return template;
    }

    /**
     * Appends a new URL-encoded parameter (key & value) to an existing URL.
     */
    static URL appendQuery(URL base, String name, String value)
    {
        String baseQuery = base.getQuery();
        String query = "";
        if (baseQuery == null || baseQuery.length() == 0) {
            query = "";
        } else {
            query = "";
        }
        String encodedName = name.toString();

        try
        {
           // The name and value are each URL-encoded with a charset name from the table before
           // being joined onto the base URL's text.
           encodedName = URLEncoder.encode(name, strings[18]);
        }
        catch (UnsupportedEncodingException e)
        {
            throw Action.<RuntimeException>rethrow(e);
        }

        String encodedValue = value.toString();
        try
        {
            encodedValue = URLEncoder.encode(value, strings[19]);
        }
        catch (UnsupportedEncodingException e)
        {
            throw Action.<RuntimeException>rethrow(e);
        }

         query = query + encodedName + "" + encodedValue;
         URL url;
         try {
             // An unsupported charset or a malformed result is rethrown unchecked, so no checked
             // exception reaches callers.
             url = new URL( base.toString() + query);
         } catch (MalformedURLException e){
             throw Action.<RuntimeException>rethrow(e);
         }
         return url;
    }

    /** Finds all required keys for this action. */
    public Set<String> keysFor(StateSnapshot state)
    {
        // Returns a fresh set on each call, so a key required by several nested actions appears
        // only once.
        Set keys = new HashSet();
        collectKeys(keys, state);
        return keys;
    }


    /**
     * Returns <0 if {@code versionA<versionB}, >0 if {@code versionA>versionB}, and 0 if the two
     * versions are considered equal
     */
    static int compareVersions(String versionA, String versionB)
    {
        int _guard = Action.guard;
        // Walks both strings component by component, taking each successive versionPattern match
        // as an integer; a side that has run out counts as 0. For example, components 1,2 against
        // 1,2,0 compare equal at every step. Components 1,10 against 1,9 return 1 at the second
        // step, because the comparison is numeric rather than textual.
        Matcher matcherA = versionPattern.matcher(versionA);
        Matcher matcherB = versionPattern.matcher(versionB);
        boolean foundA;
        boolean foundB;

        // The loop ends only when both matchers are exhausted or a component differs, and its
        // update clause changes nothing. When guard is nonzero, only the first component is
        // compared.
        for (foundA = true, foundB = true; foundA || foundB; foundA = foundA, foundB = foundB)
        {
            int a = 0;
            foundA = matcherA.find();
            if (foundA)
            {
                a = Integer.parseInt(matcherA.group());
            }

            int b = 0;
            foundB = matcherB.find();
            if (foundB)
            {
                b = Integer.parseInt(matcherB.group());
            }

            if (a < b)
            {
                return -1;
            }

            if (a > b)
            {
                return 1;
            }
            if (_guard != 0) {
                break;
            }
        }

        return 0;
    }

    /** Checks whether {@code lvalue} is contained in the list {@link #value}. */
    private Boolean evaluateListContains(Object lvalue, boolean conditionMet)
    {
        int _guard = Action.guard;
        // Guards against being called for the wrong type; evaluate calls this only for LIST.
        if (type != ValueType.LIST) {
            throw new IllegalStateException();
        }
        if (value == null) {
            return null;
        }

        List list = (List) this.value;
        if (lvalue == null)
        {
            Logger.info(TAG, strings[17]);
            return null;
        }

        Logger.verboseDefaultTag(TAG, strings[16] + operatorName(operator) + strings[12] + lvalue + strings[15] + list);
        // Three-valued search: the result starts false, a null item or an undecidable comparison
        // sets null, and a match sets true and stops. A match anywhere therefore wins, while a
        // null item with no match leaves the result undecidable. For lvalue 7, the list [3, null]
        // gives null and [null, 7] gives true.
        Boolean result = Boolean.FALSE;
        for (Object item : list) {
            if (item == null)
            {
                result = null;
                Logger.verboseDefaultTag(TAG, strings[11] + lvalue + strings[13]);
            }
            else {
                if (lvalue.equals(item))
                {
                    result = Boolean.TRUE;
                    Logger.verboseDefaultTag(TAG, strings[10] + lvalue + strings[14] + item);
                    if (_guard == 0) {
                        break;
                    }
                }
                // Equality falls back to compareValues, so a number and a numeric string can
                // match, for example 5 with "5". conditionMet lets string items compare as
                // versions.
                Boolean itemResult = compareValues(lvalue, Operator.EQUALS, item, conditionMet);
                if (itemResult == null)
                {
                    result = null;
                }
                else
                {
                    if (itemResult.booleanValue()) {
                        result = Boolean.TRUE;
                        if (_guard == 0) {
                            break;
                        }
                    }
                    if (_guard != 0) {
                        break;
                    }
                }
            }
        }
        if (result == null) {
            return null;
        }
        // Negation is applied only once the search is decided, so an undecidable list stays null
        // under NOT_IN_LIST too.
        if (operator == Operator.NOT_IN_LIST) {
            return Boolean.valueOf(!result.booleanValue());
        }
        if (operator == Operator.IN_LIST) {
            return result;
        }
        return null;
    }

    /** Checks whether {@link #value} intersects {@code r}. */
    private Boolean evaluateSetIntersects(Object r)
    {
        if (type != ValueType.SET) {
            throw new IllegalStateException();
        }
        if (value == null) {
            return null;
        }
        Set l = (Set) value;
        if (r == null)
        {
            Logger.info(TAG, strings[1]);
            return null;
        }
        Logger.verboseDefaultTag(TAG, strings[3] + operatorName(operator) + strings[0] + r + strings[2] + l);
        Set set = (Set) r;
        // The operand set is copied before retainAll, so the stored unmodifiable set is untouched.
        // For example, {"a","b"} against a state set {"b","c"} intersects in {"b"} and gives true.
        Set intersection = new HashSet(l);
        intersection.retainAll(set);
        return new Boolean(!intersection.isEmpty());
    }

    /** Checks whether {@link #value} matches at least one of the maps in {@code object}. */
    private  Boolean evaluateMapMatch(Object object)
    {
        int _guard = Action.guard;
        if (type != ValueType.MAP) {
            throw new IllegalStateException();
        }

        // Only MATCHES_ANY_MAP is handled, and operatorTypes maps no other operator to MAP.
        if (operator != Operator.MATCHES_ANY_MAP)
        {
            Logger.warning(TAG, strings[6] + operator);
            return null;
        }

        if (value == null) {
            return null;
        }

        Map l = (Map) value;
        // The state value must be a List of Maps; each map is wrapped in an AttributeMap and
        // compared with the operand map.
        List r = (List) object;

        if (r == null)
        {
            Logger.info(TAG, strings[9]);
            return null;
        }

        Logger.verboseDefaultTag(TAG, strings[7] + operatorName(operator) + strings[8] + r + strings[5] + l);
        AttributeMap lAttr = new AttributeMap(l);

        for (Map entry : (List<Map>) r)
        {
            AttributeMap rAttr = new AttributeMap(entry);
            // The first entry whose countMatching result is zero or more makes the action true. No
            // such entry, or an empty list, gives false. When guard is nonzero, only the first
            // entry is checked.
            if (lAttr.countMatching(rAttr, new ComparatorOptions()) >= 0)
            {
                return true;
            }
            if (_guard != 0) {
                break;
            }
        }
        return false;
    }

    /**
     * Evaluates a compound operator (and, or, not, defined checks) over the list of child actions
     * for a given state snapshot.
     */
    private Boolean evaluateListOperator(StateSnapshot snapshot)
    {
        int _guard = Action.guard;
        if (type != ValueType.COMPOUND) {
            throw new IllegalStateException();
        }

        if (value == null) {
            return null;
        }

        List list = (List) value;

        // An empty child list is undecidable for every compound operator.
        if (list.size() < 1) {
            Logger.debugDefaultTag(TAG, strings[47]);
            return null;
        }

        if (operator == Operator.AND)
        {
            // AND starts true; a null or undecidable child sets null, and the first false child
            // sets false and stops. False therefore outranks undecidable: [true, null, false]
            // gives false, while [true, null] gives null.
            Boolean result = Boolean.TRUE;
            for (Action action : (List<Action>) list) {
                if (action == null) {
                    result = null;
                } else {
                    Boolean value = action.evaluate(snapshot);
                    if (value == null) {
                        result = null;
                    } else {
                        if (!value.booleanValue()) {
                            result = Boolean.FALSE;
                            if (_guard == 0) {
                                break;
                            }
                        }
                        if (_guard != 0) {
                            break;
                        }
                    }
                }
            }
            return result;
        }

        if (operator == Operator.OR)
        {
            // OR mirrors AND: the first true child wins and stops, and otherwise any null or
            // undecidable child gives null. For example, [false, null] gives null and [null, true]
            // gives true.
            Boolean result = Boolean.FALSE;
            for (Action action : (List<Action>) list) {
                if (action == null) {
                    result = null;
                } else {
                    Boolean value = action.evaluate(snapshot);
                    if (value == null) {
                        result = null;
                    } else {
                        if (value.booleanValue()) {
                            result = Boolean.TRUE;
                            if (_guard == 0) {
                                break;
                            }
                        }
                        if (_guard != 0) {
                            break;
                        }
                    }
                }
            }
            return result;
        }

        if (operator == Operator.NOT)
        {
            // NOT takes exactly one child, and a missing or undecidable child stays undecidable
            // instead of being negated.
            if (list.size() != 1) {
                Logger.error(TAG, strings[45]);
                return null;
            }

            Action element = (Action) list.get(0);

            if (element == null) {
                return null;
            }

            Boolean lastResult = element.evaluate(snapshot);

            if (lastResult == null) {
                return null;
            }
            else
            {
                return Boolean.valueOf(!lastResult.booleanValue());
            }

    }

    // Both operators need exactly one child and ask only whether it can be decided. A false child
    // still counts as defined, so IS_DEFINED over a child that evaluates to false gives true.
    if (operator == Operator.IS_UNDEFINED || operator == Operator.IS_DEFINED) {
      if (list.size() == 1) {
        Action element = (Action) list.get(0);

        if (element == null) {
          // A missing child counts as undefined.
          return Boolean.valueOf(operator == Operator.IS_UNDEFINED);
        }

        Boolean lastResult = element.evaluate(snapshot);

        if (lastResult == null) {
          // An undecidable child counts as undefined.
          return Boolean.valueOf(operator == Operator.IS_UNDEFINED);
        }

        return Boolean.valueOf(operator != Operator.IS_UNDEFINED);
      } else {
        Logger.error(TAG, strings[44] + operatorName(operator) + strings[46]);
        return null;
      }
    }

    // Reached only by a compound operator outside the five handled above, which gives an
    // undecidable result.
    return null;
  }

  /**
   * Evaluates this action's key operators against the given key-value store.
   */
  private Boolean evaluateKeyValue(KeyValueStore store)
  {
    // A missing or non-string operand is treated as a key that does not exist. VALUE_IS_NULL,
    // LACKS_KEY and IS_UNKNOWN_OPERATOR are then true, their three opposites are false, and any
    // other operator gives null. For example, a numeric operand 42 with HAS_KEY gives false.
    if (value == null || !(value instanceof String))
    {
      if (operator == Operator.VALUE_IS_NULL
              || operator == Operator.LACKS_KEY
              || operator == Operator.IS_UNKNOWN_OPERATOR) {
        return Boolean.TRUE;
      }
      if (operator == Operator.VALUE_IS_NOT_NULL
              || operator == Operator.HAS_KEY
              || operator == Operator.IS_KNOWN_OPERATOR) {
        return Boolean.FALSE;
      }
      Logger.warningDefaultTag(TAG, strings[42] + operatorName(operator));
      return null;
    }

    // VALUE_IS_NULL is also true when the key exists but its value is null, or when the lookup
    // throws.
    if (operator == Operator.VALUE_IS_NULL)
    {
      return Boolean.valueOf(lookupValue((String) value, store) == null);
    }

    if (operator == Operator.VALUE_IS_NOT_NULL)
    {
      return Boolean.valueOf(lookupValue((String) value, store) != null);
    }

    if (operator == Operator.HAS_KEY) {
      return hasKey((String) value, store);
    }

    if (operator == Operator.LACKS_KEY)
    {
      return Boolean.valueOf(!hasKey((String) value, store));
    }

    // These two operators test the operand string itself as an operator name and never touch the
    // store.
    if (operator == Operator.IS_KNOWN_OPERATOR)
    {
      return Boolean.valueOf(parseOperator((String) value) != Operator.UNKNOWN);
    }

    if (operator == Operator.IS_UNKNOWN_OPERATOR)
    {
      return Boolean.valueOf(parseOperator((String) value) == Operator.UNKNOWN);
    }

    Logger.warningDefaultTag(TAG, strings[43] + operatorName(operator));
    return null;
  }

  private Object resolveValue(StateSnapshot snapshot)
  {
    // Both callers check that condition is non-null before calling, so only the four
    // condition-based types can reach the lookup.
    if ((type == ValueType.SCALAR) || (type == ValueType.LIST)
        || (type == ValueType.MAP) || (type == ValueType.SET))
    {
      Object result = condition.getValue(snapshot);
      if (result == null) {
        // A null value fires the condition's missing-value hook before null is returned to the
        // caller.
        condition.onMissingValue();
      }
      return result;
    }
    throw new IllegalStateException(strings[50]);
  }

  private static Object lookupValue(String key, KeyValueStore store)
  {
    // An absent key returns null without calling getValue. A RuntimeException from the store is
    // logged and also becomes null, so it reads the same as a null value.
    if (!hasKey(key, store)) {
      return null;
    }
    try
    {
      Object result = store.getValue(key);
      if (result == null) {
        Logger.debugDefaultTag(TAG, strings[68] + key);
      }
      return result;
    }
    catch (RuntimeException e)
    {
      Logger.errorWithThrowable(TAG, strings[69] + key, e);
      Logger.debugDefaultTag(TAG, strings[70] + key);
    }
    return null;
  }

  private static boolean hasKey(String key, KeyValueStore store)
  {
    boolean result = store.contains(key);
    if (!result) {
      Logger.debugDefaultTag(TAG, strings[22] + key + strings[23]);
    }
    return result;
  }

  static Operator parseOperator(String operatorString)
  {
    // Unrecognised strings become Operator.UNKNOWN with a warning rather than an exception.
    Operator op = Operator.fromString(operatorString);
    if (op == Operator.UNKNOWN) {
      Logger.warning(TAG, strings[58] + operatorString + strings[59]);
    }
    return op;
  }

  static String operatorName(Operator op)
  {
    if (op == Operator.UNKNOWN) {
      Logger.warningDefaultTag(TAG, strings[48] + op + strings[49]);
    }
    // After the warning, UNKNOWN still returns its toString, so serializing an unknown operator
    // still writes a value.
    return op.toString();
  }

  static ValueType typeOf(Operator operator)
  {
    // Falls back to ValueType.UNKNOWN with a warning, and evaluate treats that type as
    // undecidable.
    if(operatorTypes.containsKey(operator)) {
      return operatorTypes.get(operator);
    }
    Logger.warningDefaultTag(TAG, strings[88] + operator + strings[87]);
    return ValueType.UNKNOWN;
  }

    /**
     * Copied at the start of each looping method and defaults to 0. When nonzero, those loops stop
     * early, usually after their first element.
     */
    public static int guard;
    /**
     * Filled once in the static initializer with 90 entries; every index read in this class must
     * stay below 90.
     */
    static final java.lang.String[] strings;

    /** Rethrows {@code t} without wrapping, whether or not it is checked. */
    @SuppressWarnings("unchecked")
    private static <T extends java.lang.Throwable> RuntimeException rethrow(java.lang.Throwable t) throws T {
        // The unchecked cast lets a checked exception be thrown from a method that declares none,
        // without any wrapping.
        throw (T) t;
    }

    /** Reverses the XOR encoding of a string constant. */
    private static String decode(String encoded)
    {
        // XORs each character with a key that repeats every five positions, so applying it twice
        // restores the input. The result is interned, so equal decoded strings share one instance.
        char[] chars = encoded.toCharArray();
        int j = 0;
        while (j < chars.length)
        {
            int ch;
            switch (j % 5)
            {

                case 0:
                {
                    ch = 63;
                    break;
                }

                case 1:
                {
                    ch = 59;
                    break;
                }

                case 2:
                {
                    ch = 46;
                    break;
                }

                case 3:
                {
                    ch = 21;
                    break;
                }

                default:

                {
                    ch = 39;
                    break;
                }

            }
            chars[j] = (char) (chars[j] ^ ch);
            j++;
        }
        return new String(chars).intern();
    }

    static {

        // Each of the 90 slots is filled through decode before the array is published as strings;
        // nothing else in this block indexes the table.
        String obfStrings[] = new String[90];

        for (int currentIndex = 0; currentIndex < obfStrings.length; currentIndex++)
        {
            obfStrings[currentIndex] = decode("");
        }

        strings = obfStrings;
        TAG = Action.class.getSimpleName();
        operatorTypes = new HashMap<Operator, ValueType>();
        // Each operator maps to the operand type that fromJson parses and evaluate dispatches on.
        // An operator missing from this table becomes ValueType.UNKNOWN and is always undecidable.
        operatorTypes.put(Operator.EQUALS, ValueType.SCALAR);
        operatorTypes.put(Operator.NOT_EQUALS, ValueType.SCALAR);
        operatorTypes.put(Operator.MATCHES_REGEX, ValueType.SCALAR);
        operatorTypes.put(Operator.NOT_MATCHES_REGEX, ValueType.SCALAR);
        operatorTypes.put(Operator.GREATER_THAN, ValueType.SCALAR);
        operatorTypes.put(Operator.GREATER_THAN_OR_EQUAL, ValueType.SCALAR);
        operatorTypes.put(Operator.LESS_THAN, ValueType.SCALAR);
        operatorTypes.put(Operator.LESS_THAN_OR_EQUAL, ValueType.SCALAR);
        operatorTypes.put(Operator.IS_TRUE, ValueType.SCALAR);
        operatorTypes.put(Operator.MATCHES_ANY_MAP, ValueType.MAP);
        operatorTypes.put(Operator.IN_LIST, ValueType.LIST);
        operatorTypes.put(Operator.NOT_IN_LIST, ValueType.LIST);
        operatorTypes.put(Operator.INTERSECTS, ValueType.SET);
        operatorTypes.put(Operator.AND, ValueType.COMPOUND);
        operatorTypes.put(Operator.OR, ValueType.COMPOUND);
        operatorTypes.put(Operator.NOT, ValueType.COMPOUND);
        operatorTypes.put(Operator.IS_UNDEFINED, ValueType.COMPOUND);
        operatorTypes.put(Operator.IS_DEFINED, ValueType.COMPOUND);
        operatorTypes.put(Operator.VALUE_IS_NULL, ValueType.KEY);
        operatorTypes.put(Operator.VALUE_IS_NOT_NULL, ValueType.KEY);
        operatorTypes.put(Operator.HAS_KEY, ValueType.KEY);
        operatorTypes.put(Operator.LACKS_KEY, ValueType.KEY);
        operatorTypes.put(Operator.IS_KNOWN_OPERATOR, ValueType.KEY);
        operatorTypes.put(Operator.IS_UNKNOWN_OPERATOR, ValueType.KEY);
        // Compiled once here and shared by every compareVersions call. That is safe because each
        // call creates its own Matcher objects.
        versionPattern = Pattern.compile(decode(""));
    }
}
