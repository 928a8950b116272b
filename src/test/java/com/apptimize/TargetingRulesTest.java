/*
 * Checks how Action rules evaluate over one fixed StateSnapshot to TRUE, FALSE or null, where null
 * means undecided. rule builds each Action through its declared constructor by reflection, taking
 * the value type from the operator. Compound operators take a null condition and a list of child
 * Actions as their value. Further tests cover scalar, list, set and record operators, key
 * operators that read the static Apptimize.storedValues, and equality of snapshots, configs and
 * attribute maps. The last test treats SessionRangeFilter and VariantFilter as stacks, pushing and
 * popping config nodes, with Request as a minimal node.
 */
package com.apptimize;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.*;

/**
 * Targeting rules (Action) over a StateSnapshot. Every JSON key of a rule is hidden (""), so a
 * rule with an operator can't be read from JSON; the rules here are built with Action's own
 * constructor and the Condition classes.
 */
@RunWith(RobolectricTestRunner.class)
public class TargetingRulesTest {

    /**
     * setAccessible lets the test call the constructor whatever its access. The ValueType comes
     * from Action.typeOf(operator), and the SdkContext is left null.
     */
    static Action rule(Condition condition, Operator operator, Object value) throws Exception {
        Constructor<Action> c = Action.class.getDeclaredConstructor(ValueType.class, Condition.class, Operator.class, Object.class, SdkContext.class);
        c.setAccessible(true);
        return c.newInstance(Action.typeOf(operator), condition, operator, value, null);
    }

    /**
     * The same data backs every test. plan is Gold with a capital G, age is the int 30, the beta
     * flag is true, segments is {a, b}, and there is one record with city Oslo.
     */
    static StateSnapshot snapshot() {
        Map<String, Object> extras = new HashMap<>();
        extras.put("plan", "Gold");
        extras.put("age", 30);
        Map<String, Object> values = new HashMap<>();
        values.put("osVersion", "14.2");
        Map<String, Boolean> flags = Collections.singletonMap("beta", true);
        Map<String, Set<String>> groups = Collections.singletonMap("segments", new HashSet<>(Arrays.asList("a", "b")));
        Map<String, Object> record = new HashMap<>();
        record.put("city", "Oslo");
        List<Map<String, Object>> records = Collections.singletonList(record);
        return new StateSnapshot(new Apptimize.StoredValues(), values, extras, flags, records, groups, SdkConfig.DEFAULT, 3);
    }

    @Test
    public void compoundRuleOverTheSnapshotIsTrueFalseOrUndecided() throws Exception {
        StateSnapshot state = snapshot();
        Action gold = rule(new StringCondition("plan"), Operator.EQUALS, "gold");
        Action beta = rule(new ExperimentCondition("beta", null), Operator.IS_TRUE, null);
        Action young = rule(new StringCondition("age"), Operator.LESS_THAN, 18);
        Action missing = rule(new StringCondition("nope"), Operator.EQUALS, "x");
        // EQUALS ignores case, so gold matches Gold. With beta also true, the AND is TRUE.
        assertEquals(Boolean.TRUE, rule(null, Operator.AND, Arrays.asList(gold, beta)).evaluate(state));
        assertEquals(Boolean.FALSE, rule(null, Operator.AND, Arrays.asList(gold, young)).evaluate(state));
        // The key nope is absent, so missing is undecided, and an AND of TRUE with undecided stays
        // undecided.
        assertNull(rule(null, Operator.AND, Arrays.asList(gold, missing)).evaluate(state));
        // Only rules that evaluate to TRUE are kept: young is FALSE at age 30, and missing is
        // null.
        assertEquals(Collections.singleton(gold), Action.matchingRules(Arrays.asList(gold, young, missing), state));
        // A rule read from JSON: with every key hidden only the empty rule parses, and it is undecided.
        assertNull(Action.fromJson(new JSONObject(), null).evaluate(state));
    }

    @Test
    public void scalarsCompareNumbersWithToleranceStringsIgnoringCaseAndRegexes() throws Exception {
        StateSnapshot state = snapshot();
        Condition age = new StringCondition("age");
        // 30.000000001 counts as equal to 30 within the tolerance, and the string "30" is compared
        // as a number.
        assertEquals(Boolean.TRUE, rule(age, Operator.EQUALS, 30.000000001).evaluate(state));
        assertEquals(Boolean.TRUE, rule(age, Operator.GREATER_THAN_OR_EQUAL, "30").evaluate(state));
        assertEquals(Boolean.FALSE, rule(age, Operator.GREATER_THAN, 30).evaluate(state));
        Condition plan = new StringCondition("plan");
        // NOT_EQUALS also ignores case, so Gold against GOLD gives FALSE.
        assertEquals(Boolean.FALSE, rule(plan, Operator.NOT_EQUALS, "GOLD").evaluate(state));
        // Ordering operators on strings give undecided, not a comparison.
        assertNull(rule(plan, Operator.LESS_THAN, "silver").evaluate(state));
        // g.l. matches Gold only when case is ignored, as it is for the other string operators
        // here.
        assertEquals(Boolean.TRUE, rule(plan, Operator.MATCHES_REGEX, "g.l.").evaluate(state));
        assertEquals(Boolean.TRUE, rule(plan, Operator.NOT_MATCHES_REGEX, "s.*").evaluate(state));
        // An invalid pattern gives undecided rather than an exception.
        assertNull(rule(plan, Operator.MATCHES_REGEX, "(").evaluate(state));
        // A boolean flag compared with GREATER_THAN is undecided.
        assertNull(rule(new ExperimentCondition("beta", null), Operator.GREATER_THAN, "true").evaluate(state));
        // with no condition a scalar rule is undecided, and is written out with no value
        Action bare = rule(null, Operator.EQUALS, "x");
        assertNull(bare.evaluate(state));
        assertEquals(bare.toJson().toString(), bare.toJsonFor(state).toString());
    }

    @Test
    public void snapshotsParametersAndAttributesDifferingInOneFieldAreNotEqual() throws Exception {
        StateSnapshot state = snapshot();
        // A copy with the same version equals the original, while one with its groups emptied does
        // not.
        assertEquals(state, state.withVersion(3));
        assertNotEquals(state, state.withGroups(Collections.<String, Set<String>>emptyMap()));
        List<String> none = new ArrayList<>();
        assertNotEquals(SdkConfig.DEFAULT, new SdkConfig(600000L, 86400000L, 120000L, 7200000L, SdkConfig.DEFAULT_INCLUDED,
                none, SdkConfig.DEFAULT_FEATURE_KEYS, SdkConfig.DEFAULT_VARIANT_KEYS, SdkConfig.DEFAULT_CUSTOM_VALUES, none));
        // A null last list must also make the configs unequal.
        assertNotEquals(SdkConfig.DEFAULT, new SdkConfig(600000L, 86400000L, 120000L, 7200000L, SdkConfig.DEFAULT_INCLUDED,
                SdkConfig.DEFAULT_EXCLUDED, SdkConfig.DEFAULT_FEATURE_KEYS, SdkConfig.DEFAULT_VARIANT_KEYS, SdkConfig.DEFAULT_CUSTOM_VALUES, null));
        Map<String, Object> button = Collections.<String, Object>singletonMap("class", "Button");
        // Two AttributeMaps over the same values collapse to one set entry, so their equals and
        // hashCode agree.
        assertEquals(1, new HashSet<>(Arrays.asList(new AttributeMap(button), new AttributeMap(button))).size());
    }

    @Test
    public void listsSetsAndMapsMatchMembersIntersectionsAndRecords() throws Exception {
        StateSnapshot state = snapshot();
        Condition plan = new StringCondition("plan");
        // List membership ignores case, so GOLD in the list matches Gold.
        assertEquals(Boolean.TRUE, rule(plan, Operator.IN_LIST, Arrays.asList("silver", "GOLD")).evaluate(state));
        assertEquals(Boolean.TRUE, rule(plan, Operator.NOT_IN_LIST, Arrays.asList("silver")).evaluate(state));
        // Gold is not in the list, and the null member makes the result undecided instead of
        // FALSE.
        assertNull(rule(plan, Operator.IN_LIST, Arrays.asList("silver", null)).evaluate(state));
        Condition segments = new NameCondition("segments");
        // {a, b} and {b, c} share b, so the result is TRUE. {a, b} and {c} share nothing, so it is
        // FALSE.
        assertEquals(Boolean.TRUE, rule(segments, Operator.INTERSECTS, new HashSet<>(Arrays.asList("b", "c"))).evaluate(state));
        assertEquals(Boolean.FALSE, rule(segments, Operator.INTERSECTS, Collections.singleton("c")).evaluate(state));
        Condition records = new KeyCondition("places");
        // TRUE when one record holds every entry of the value map: city Oslo matches the
        // snapshot's record, and Rome does not.
        assertEquals(Boolean.TRUE, rule(records, Operator.MATCHES_ANY_MAP, Collections.singletonMap("city", "Oslo")).evaluate(state));
        assertEquals(Boolean.FALSE, rule(records, Operator.MATCHES_ANY_MAP, Collections.singletonMap("city", "Rome")).evaluate(state));
    }

    @Test
    public void notAndDefinedChecksTreatMissingOrUndecidedChildrenAsUndefined() throws Exception {
        StateSnapshot state = snapshot();
        Action gold = rule(new StringCondition("plan"), Operator.EQUALS, "gold");
        Action missing = rule(new StringCondition("nope"), Operator.EQUALS, "x");
        // NOT flips a decided child. An undecided child, or more than one child, gives undecided.
        assertEquals(Boolean.FALSE, rule(null, Operator.NOT, Collections.singletonList(gold)).evaluate(state));
        assertNull(rule(null, Operator.NOT, Collections.singletonList(missing)).evaluate(state));
        assertNull(rule(null, Operator.NOT, Arrays.asList(gold, gold)).evaluate(state));
        // OR is TRUE once any child is TRUE, despite an undecided one. An undecided child and a
        // null child together give undecided.
        assertEquals(Boolean.TRUE, rule(null, Operator.OR, Arrays.asList(missing, gold)).evaluate(state));
        assertNull(rule(null, Operator.OR, Arrays.asList(missing, null)).evaluate(state));
        // Both an undecided child and a null child count as undefined, and a decided child counts
        // as defined.
        assertEquals(Boolean.TRUE, rule(null, Operator.IS_UNDEFINED, Collections.singletonList(missing)).evaluate(state));
        assertEquals(Boolean.TRUE, rule(null, Operator.IS_DEFINED, Collections.singletonList(gold)).evaluate(state));
        assertEquals(Boolean.TRUE, rule(null, Operator.IS_UNDEFINED, Collections.singletonList(null)).evaluate(state));
    }

    @Test
    public void keyRulesReadTheKeyValueStore() throws Exception {
        StateSnapshot state = snapshot();
        // The map is static and shared, so it is filled under its own lock and cleared again at
        // the end of the test.
        synchronized (Apptimize.storedValues) {
            Apptimize.storedValues.clear();
            // seen is present with a null value, so both HAS_KEY and VALUE_IS_NULL are TRUE for
            // it.
            Apptimize.storedValues.put("seen", null);
            Apptimize.storedValues.put("level", 2);
        }
        assertEquals(Boolean.TRUE, rule(null, Operator.HAS_KEY, "seen").evaluate(state));
        assertEquals(Boolean.TRUE, rule(null, Operator.VALUE_IS_NULL, "seen").evaluate(state));
        assertEquals(Boolean.TRUE, rule(null, Operator.VALUE_IS_NOT_NULL, "level").evaluate(state));
        assertEquals(Boolean.TRUE, rule(null, Operator.LACKS_KEY, "other").evaluate(state));
        assertEquals(Boolean.TRUE, rule(null, Operator.IS_KNOWN_OPERATOR, "AND").evaluate(state));
        // A null key gives TRUE for VALUE_IS_NULL but FALSE for HAS_KEY.
        assertEquals(Boolean.TRUE, rule(null, Operator.VALUE_IS_NULL, null).evaluate(state));
        assertEquals(Boolean.FALSE, rule(null, Operator.HAS_KEY, null).evaluate(state));
        Apptimize.storedValues.clear();
    }

    /** A config node carrying override (any-of) and targeting (all-of) conditions. */
    static final class Request implements VariantRequest, Node {
        /**
         * Returned by getVariables; getEvents returns allOf. The node has no children, and accept
         * reports false.
         */
        final List<Action> anyOf;
        final List<Action> allOf;

        Request(List<Action> anyOf, List<Action> allOf) {
            this.anyOf = anyOf;
            this.allOf = allOf;
        }

        public List<Action> getVariables() {
            return anyOf;
        }

        public List<Action> getEvents() {
            return allOf;
        }

        public boolean accept(Visitor visitor) {
            return false;
        }

        public List<Node> getChildren() {
            return Collections.emptyList();
        }
    }

    @Test
    public void sessionRangeAndVariantFiltersGateTheNodesInside() throws Exception {
        SessionRangeFilter ranges = new SessionRangeFilter();
        SessionRangeFilter.setSession(ranges, new SessionBucketVisitor("app", "user", new CompositeHandler()));
        Rule current = Rule.fromJson(new JSONObject("{\"0\":[[3,4],[0,2]]}"), null);
        Rule later = Rule.fromJson(new JSONObject("{\"0\":[[1,5]]}"), null);
        // peek reflects every rule on the stack: pushing later turns it false, and popping later
        // makes it true again.
        ranges.push(current);
        assertTrue(ranges.peek());
        ranges.push(later);
        assertFalse(ranges.peek());
        ranges.pop(later);
        assertTrue(ranges.peek());

        VariantFilter variants = new VariantFilter(snapshot());
        Action gold = rule(new StringCondition("plan"), Operator.EQUALS, "gold");
        Action silver = rule(new StringCondition("plan"), Operator.EQUALS, "silver");
        // The any-of list holds silver and gold, and gold alone is enough to make the node active.
        Request overridden = new Request(Arrays.asList(silver, gold), Collections.<Action>emptyList());
        variants.push(overridden);
        assertTrue(variants.isActive());
        // Popped before the next push, so the second check sees only the new node.
        variants.pop(overridden);
        // Neither any-of nor all-of holds, since silver is false, so the node is neither active
        // nor visible.
        variants.push(new Request(Collections.singletonList(silver), Arrays.asList(gold, silver)));
        assertFalse(variants.isActive() || variants.isVisible());
    }
}
