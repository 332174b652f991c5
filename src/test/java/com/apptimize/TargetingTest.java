/*
 * Tests Condition and FeatureFlag evaluation in isolation, then flags served through the engine.
 * condition builds a Condition by reflection, and user builds an Assignment with at most one
 * attribute. Scalar, list and combining operators are checked for true, false and the undecided
 * null case. The last test reuses MetadataFetchTest's serve and kept to push a document with
 * featureFlags and reads the flags back from the engine.
 */
package com.apptimize;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/**
 * Targeting: Condition's three-valued evaluation (true, false, or null when undecided) over the user's
 * attributes, and feature flags built on it. Condition.parse cannot express a rule (its JSON keys are
 * hidden), so rule conditions are built with Condition's own constructor.
 */
@RunWith(RobolectricTestRunner.class)
public class TargetingTest {
    /**
     * The constructor is private. The value type is derived from the operator through typeOf, and
     * the ConfigProvider is passed as null.
     */
    static Condition condition(Operator operator, ResponseHandler rule, Object value) throws Exception {
        Constructor<Condition> constructor = Condition.class.getDeclaredConstructor(ValueType.class,
                ResponseHandler.class, Operator.class, Object.class, ConfigProvider.class);
        constructor.setAccessible(true);
        return constructor.newInstance(Condition.typeOf(operator), rule, operator, value, null);
    }

    static Assignment user(String key, Object value) {
        Map<String, Object> attributes = new HashMap<String, Object>();
        if (key != null) {
            attributes.put(key, value);
        }
        // Every other Assignment field is null or 0, since these conditions read only the
        // attributes.
        return new Assignment(null, attributes, null, null, null, null, null, 0);
    }

    @Test
    public void scalarComparisonsAreTrueFalseOrUndecided() throws Exception {
        // "GOLD" matches "gold", so the test expects the comparison to ignore case.
        Condition gold = condition(Operator.EQUALS, new StringRule("plan"), "GOLD");
        assertEquals(Boolean.TRUE, gold.evaluate(user("plan", "gold")));
        assertEquals(Boolean.FALSE, gold.evaluate(user("plan", "silver")));
        // A missing attribute gives null, not false.
        assertNull(gold.evaluate(user(null, null)));
        Condition adult = condition(Operator.GREATER_THAN_OR_EQUAL, new StringRule("age"), "18");
        // "18" is compared numerically, so 18 passes and 17.5 fails; a boolean cannot be compared
        // and gives null.
        assertEquals(Boolean.TRUE, adult.evaluate(user("age", 18)));
        assertEquals(Boolean.FALSE, adult.evaluate(user("age", 17.5)));
        assertNull(adult.evaluate(user("age", true)));
        // With no rule the result is undecided, yet describe still returns text.
        assertNull(condition(Operator.EQUALS, null, "x").evaluate(user("plan", "gold")));
        assertNotNull(condition(Operator.EQUALS, null, "x").describe(user("plan", "gold")));
        assertNull(condition(Operator.UNKNOWN, new StringRule("plan"), "gold").evaluate(user("plan", "gold")));
    }

    @Test
    public void listsAndCombinationsKeepTheUndecidedCase() throws Exception {
        // "gold" is found, so the result is true. "silver" is not found, but the null entry makes
        // it undecided rather than false.
        Condition inList = condition(Operator.IN_LIST, new StringRule("plan"), Arrays.asList("gold", null));
        assertEquals(Boolean.TRUE, inList.evaluate(user("plan", "gold")));
        assertNull(inList.evaluate(user("plan", "silver")));
        Condition notIn = condition(Operator.NOT_IN_LIST, new StringRule("plan"), Arrays.asList("gold", "silver"));
        assertEquals(Boolean.TRUE, notIn.evaluate(user("plan", "bronze")));
        Condition no = condition(Operator.EQUALS, new StringRule("plan"), "none");
        Condition unknown = condition(Operator.EQUALS, new StringRule("missing"), "x");
        Assignment goldUser = user("plan", "gold");
        // ALL is false as soon as one part is false, even when another part is undecided.
        // Undecided plus true (bronze is not in the list) stays undecided.
        assertEquals(Boolean.FALSE, condition(Operator.ALL, null, Arrays.asList(unknown, no)).evaluate(goldUser));
        assertNull(condition(Operator.ALL, null, Arrays.asList(unknown, notIn)).evaluate(user("plan", "bronze")));
        // ANY over undecided and false is undecided.
        assertNull(condition(Operator.ANY, null, Arrays.asList(unknown, no)).evaluate(goldUser));
        // NOT inverts a decided result and keeps null as null.
        assertEquals(Boolean.TRUE, condition(Operator.NOT, null, Collections.singletonList(no)).evaluate(goldUser));
        assertNull(condition(Operator.NOT, null, Collections.singletonList(unknown)).evaluate(goldUser));
        // IS_NULL is true when its inner condition is undecided.
        assertEquals(Boolean.TRUE, condition(Operator.IS_NULL, null, Collections.singletonList(unknown)).evaluate(goldUser));
        // EXISTS and MISSING test whether the named attribute is present.
        assertEquals(Boolean.TRUE, condition(Operator.EXISTS, null, "plan").evaluate(goldUser));
        assertEquals(Boolean.TRUE, condition(Operator.MISSING, null, "age").evaluate(goldUser));
    }

    @Test
    public void flagIsOnOnlyWhenItsConditionsHoldAndStickyFlagsStayOn() throws Exception {
        Condition gold = condition(Operator.EQUALS, new StringRule("plan"), "gold");
        // The third argument is the sticky setting; this flag is not sticky.
        FeatureFlag flag = new FeatureFlag("f", Collections.singletonList(gold), false);
        Map<String, Boolean> none = Collections.emptyMap();
        assertTrue(flag.isEnabled(flag.evaluate(user("plan", "gold"), none)));
        // An undecided flag evaluates to null, and isEnabled treats null as off.
        assertFalse(flag.isEnabled(flag.evaluate(user(null, null), none)));
        assertNull(flag.evaluate(user(null, null), none));
        FeatureFlag sticky = new FeatureFlag("f", Collections.singletonList(gold), true);
        // A sticky flag that was on in the previous map stays on even though "silver" fails its
        // condition.
        assertEquals(Boolean.TRUE, sticky.evaluate(user("plan", "silver"), Collections.singletonMap("f", true)));
    }

    @Test
    public void servedFlagsAreEvaluatedWhenTheDocumentIsApplied() throws Exception {
        Apptimize.activeInstance = null;
        Apptimize.setup(TestSupport.debugApp(), "test-key");
        TestSupport.singleProcess(Apptimize.activeInstance.getEngine());
        // Adds two flags: 'on' has no conditions and must come out true, while 'undecided' has one
        // empty condition and must come out null in the engine's map.
        MetadataFetchTest.serve(MetadataFetchTest.DOC.replace("'experiments'",
                "'featureFlags':[{'name':'on'},{'name':'undecided','conditions':[{}]}],'experiments'"), "e1");
        MetadataFetchTest.kept();
        Map<String, Boolean> expected = new HashMap<String, Boolean>();
        expected.put("on", true);
        expected.put("undecided", null);
        assertEquals(expected, Apptimize.activeInstance.getEngine().getFeatureFlags());
    }
}
