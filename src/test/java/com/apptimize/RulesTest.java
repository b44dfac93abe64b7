/*
 * Tests targeting rules: parsing them from metadata JSON, evaluating each operator against a
 * RuleContext, the Gate that decides whether a filtered node is visible, and how attributes set
 * after setup reach later evaluations. Evaluation has three outcomes: true, false, or null when
 * there is no answer, and the combining operators carry null through. Most rules are built by
 * reflection through Rule's private constructor, with the value type taken from
 * Rule.typeForOperator, so each operator can be paired with any provider.
 */
package com.apptimize;

import static org.junit.Assert.*;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Targeting rules, parsed from the metadata and evaluated by the start's state sync; each operator kind. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Builds a map from alternating keys and values; an odd count throws on the last key, and a
     * repeated key keeps its last value.
     */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    /**
     * Attributes fill the first map, and the third holds ver and n, which the function and context
     * providers below read; the other arguments are null and 0.
     */
    static RuleContext context(Object... attributes) {
        return new RuleContext(map(attributes), null, map("ver", "1.2", "n", 5), 0);
    }

    // With the hidden keys no JSON parses to a rule with a provider or another operator (see the first test), so
    // the operators' answers use the rule fromJson builds for the real keys, made by its own private constructor.
    static Rule rule(Operator op, Provider<?> provider, Object value) throws Exception {
        // The fifth constructor argument, a ClientConfig, is passed null by rule().
        Constructor<Rule> c = Rule.class.getDeclaredConstructor(
                ValueType.class, Provider.class, Operator.class, Object.class, ClientConfig.class);
        c.setAccessible(true);
        return c.newInstance(Rule.typeForOperator(op), provider, op, value, null);
    }

    @Test
    public void parsedRulesGateTheEnrollmentOfTheStart() throws Exception {
        // EnrollmentTest.start sets up the library, so Apptimize.config and Apptimize.context
        // exist.
        EnrollmentTest.start();
        // {} reads as the first operator (every name is ""), EQUALS, with no provider: no answer.
        assertNull(Rule.fromJson(new JSONObject(), Apptimize.config).evaluate(Apptimize.context));
        try { // with a "" entry three providers are named at once: refused
            Rule.fromJson(new JSONObject().put("", "plan"), Apptimize.config);
            fail();
        } catch (JSONException expected) {
        }
        // Variants 11 and 21 both take every bucket; 21 also carries a parsed rule, so its gate keeps it out.
        EnrollmentTest.submit("{'':{'1':{'':{'11':{'':[[0,100]]}}},'2':{'':{'21':{'':[[0,100],{}]}}}}}", "a", null);
        // Only 11 is enrolled: 21's rule gives no answer, which does not let it in.
        assertEquals(Collections.singleton(11L), Apptimize.stateSync.getState().getEnrolledIds());
    }

    @Test
    public void eachValueTypeEvaluatesAndTheGateFollows() throws Exception {
        RuleContext ctx = context("age", "30", "plan", "gold", "tags", new HashSet<>(Arrays.asList("a", "b")),
                "screens", Collections.singletonList(map("os", "android", "v", 1)));
        assertEquals(true, rule(Operator.GREATER_THAN, new AttributeProvider("age"), 18).evaluate(ctx));
        // EQUALS on strings ignores case here: gold matches GOLD.
        assertEquals(true, rule(Operator.EQUALS, new AttributeProvider("plan"), "GOLD").evaluate(ctx));
        assertEquals(false, rule(Operator.IN_LIST, new AttributeProvider("plan"), Arrays.asList("x", "y")).evaluate(ctx));
        assertEquals(true, rule(Operator.NOT_IN_LIST, new ConstantProvider("z"), Arrays.asList("x")).evaluate(ctx));
        // True because the attribute set and the value share b.
        assertEquals(true, rule(Operator.INTERSECTS, new ListProvider("tags"),
                new HashSet<>(Arrays.asList("b", "c"))).evaluate(ctx));
        // MATCHES_ANY asks whether any listed map holds the given pairs; the screen's extra v key
        // does not stop the match.
        assertEquals(true, rule(Operator.MATCHES_ANY, new ListProvider("screens"), map("os", "android")).evaluate(ctx));
        assertEquals(false, rule(Operator.MATCHES_ANY, new ListProvider("screens"), map("os", "ios")).evaluate(ctx));
        Rule yes = rule(Operator.EQUALS, new FunctionProvider("n"), 5);
        Rule no = rule(Operator.HAS_ATTRIBUTE, null, "missing");
        Rule unknown = rule(Operator.EQUALS, new AttributeProvider("missing"), 5);
        List<Rule> both = Arrays.asList(yes, unknown);
        // AND of a true rule and a null one is null, while OR is true because one true operand is
        // enough.
        assertNull(rule(Operator.AND, null, both).evaluate(ctx));
        assertEquals(true, rule(Operator.OR, null, both).evaluate(ctx));
        assertEquals(false, rule(Operator.NOT, null, Collections.singletonList(yes)).evaluate(ctx));
        // RESULT_IS_NULL turns the missing attribute's null into true.
        assertEquals(true, rule(Operator.RESULT_IS_NULL, null, Collections.singletonList(unknown)).evaluate(ctx));
        // HAS_ATTRIBUTE for an absent name answers false, not null.
        assertEquals(false, no.evaluate(ctx));
        // plan has a value, so ATTRIBUTE_IS_NULL is false.
        assertEquals(false, rule(Operator.ATTRIBUTE_IS_NULL, null, "plan").evaluate(ctx));

        // The gate: a node one of whose any-rules matches is visible and active; one whose rules fail is neither.
        Filter in = new Filter(new JSONObject(), null), out = new Filter(new JSONObject(), null);
        in.getAnyRules().add(yes);
        out.getAllRules().add(no);
        Gate gate = new Gate(ctx);
        gate.push(in);
        assertTrue(gate.isVisible() && gate.isActive() && !gate.isPreferred());
        gate.push(out);
        // After push(out) all three flags follow the failing node, preferred included.
        assertTrue(!gate.isVisible() && !gate.isActive() && gate.isPreferred());
    }

    @Test
    public void attributesSetAfterTheStartAreInTheNextEvaluationsContext() throws Exception {
        EnrollmentTest.start();
        Rule gold = rule(Operator.EQUALS, new AttributeProvider("plan"), "gold");
        // Before setAttributes the attribute is absent, so there is no answer.
        assertNull(gold.evaluate(Apptimize.context));
        Apptimize.setAttributes(map("plan", "gold"));
        // Apptimize.context is read at evaluation time, so the attribute just set is seen without
        // rebuilding the rule.
        assertEquals(true, gold.evaluate(Apptimize.context));
        // a load (or the older store's) replaces the values' map: the next evaluation reads the new one
        new Register(Apptimize.values).handleResponse(new JSONObject().put("plan", "silver"));
        assertEquals(false, gold.evaluate(Apptimize.context));
        // a set of tags saved and loaded again is a JSON array, read back as a list: the set rule still answers
        new Register(Apptimize.values).handleResponse(new JSONObject().put("tags", new JSONArray().put("a")));
        assertEquals(true, rule(Operator.INTERSECTS, new ListProvider("tags"), Collections.singleton("a"))
                .evaluate(Apptimize.context));
    }

    @Test
    public void errorPathsGiveNoAnswer() throws Exception {
        RuleContext ctx = context("name", "abc");
        // Invalid operator: an unknown name is INVALID, a rule with it answers null; "" is a supported name.
        assertEquals(Operator.INVALID, Operator.fromString("nope"));
        assertNull(rule(Operator.INVALID, new AttributeProvider("name"), "abc").evaluate(ctx));
        // OPERATOR_SUPPORTED answers false for a name that fromString maps to INVALID.
        assertEquals(false, rule(Operator.OPERATOR_SUPPORTED, null, "nope").evaluate(ctx));
        assertEquals(true, rule(Operator.OPERATOR_SUPPORTED, null, "").evaluate(ctx));
        assertNull(rule(Operator.EQUALS, null, "abc").evaluate(ctx)); // no provider
        // Version comparison (a context value): the number pattern is hidden (""), no part parses: no answer;
        // the same text from a function compares as a string.
        assertNull(rule(Operator.EQUALS, new ContextProvider("ver", null), "1.2").evaluate(ctx));
        // FunctionProvider yields the same 1.2 text and compares it as a string, so it matches.
        assertEquals(true, rule(Operator.EQUALS, new FunctionProvider("ver"), "1.2").evaluate(ctx));
        // Regex: a match, a non-match, and a pattern that does not compile.
        assertEquals(true, rule(Operator.MATCHES_REGEX, new AttributeProvider("name"), "A.C").evaluate(ctx));
        // NOT_MATCHES_REGEX is true when the pattern does not match.
        assertEquals(true, rule(Operator.NOT_MATCHES_REGEX, new AttributeProvider("name"), "x.*").evaluate(ctx));
        // A pattern that fails to compile gives null rather than false or an exception.
        assertNull(rule(Operator.MATCHES_REGEX, new AttributeProvider("name"), "(").evaluate(ctx));
    }
}
