package com.apptimize;

import static org.junit.Assert.*;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J1: targeting rules and the gate over the metadata tree. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    private static Context2 context(Object... attributes) {
        return new Context2(map(attributes), null, map("ver", "1.2", "n", 5), 0);
    }

    // The rule fromJson builds when the rule's JSON names this operator, provider and value (its keys are hidden).
    private static Rule rule(Operator op, Provider<?> provider, Object value) throws Exception {
        Constructor<Rule> c = Rule.class.getDeclaredConstructor(
                ValueType.class, Provider.class, Operator.class, Object.class, ClientConfig.class);
        c.setAccessible(true);
        return c.newInstance(Rule.typeForOperator(op), provider, op, value, null);
    }

    @Test
    public void rulesFromJsonAndTheGateOverTheMetadataTree() throws Exception {
        // Every key and operator name is "": {} reads as the first operator, EQUALS, with no provider: no answer.
        assertNull(Rule.fromJson(new JSONObject(), null).evaluate(context("plan", "gold")));
        // With the "" entry, three provider names are present at once: the conflict check rejects it.
        try {
            Rule.fromJson(new JSONObject().put("", "plan"), null);
            fail();
        } catch (JSONException expected) {
        }
        // The rule such JSON names: the attribute "plan" is set, then not.
        Rule has = rule(Operator.HAS_ATTRIBUTE, null, "plan");
        assertEquals(Boolean.TRUE, has.evaluate(context("plan", "gold")));
        assertEquals(Boolean.FALSE, has.evaluate(context("other", "gold")));

        // Experiment 1 carries one parsed rule, experiment 2 none: the gate lets in 2 only.
        MessageParser metadata = MessageParser.fromJson(
                new JSONObject("{\"\": {\"1\": {\"\": [{}]}, \"2\": {}}}"), null);
        final Gate gate = new Gate(context("plan", "gold"));
        final Map<Long, Boolean> active = new HashMap<>();
        metadata.accept(new PipelineBuilder(new AcceptAllFilter() {
            @Override
            public boolean visit(Experiment node) {
                active.put(node.getId(), gate.isActive());
                return true;
            }
        }).add(gate));
        assertEquals(Boolean.FALSE, active.get(1L));
        assertEquals(Boolean.TRUE, active.get(2L));
        assertFalse(gate.isActive());
    }

    @Test
    public void eachValueTypeEvaluates() throws Exception {
        Context2 ctx = context("age", "30", "plan", "gold", "tags", new HashSet<>(Arrays.asList("a", "b")),
                "screens", Collections.singletonList(map("os", "android", "v", 1)));
        assertEquals(Boolean.TRUE, rule(Operator.GREATER_THAN, new AttributeProvider("age"), 18).evaluate(ctx));
        assertEquals(Boolean.TRUE, rule(Operator.EQUALS, new AttributeProvider("plan"), "GOLD").evaluate(ctx));
        assertEquals(Boolean.FALSE, rule(Operator.IN_LIST, new AttributeProvider("plan"),
                Arrays.asList("silver", "bronze")).evaluate(ctx));
        assertEquals(Boolean.TRUE, rule(Operator.NOT_IN_LIST, new AttributeProvider("plan"),
                Arrays.asList("silver")).evaluate(ctx));
        assertEquals(Boolean.TRUE, rule(Operator.INTERSECTS, new ListProvider("tags"),
                new HashSet<>(Arrays.asList("b", "c"))).evaluate(ctx));
        assertEquals(Boolean.TRUE, rule(Operator.MATCHES_ANY, new ListProvider("screens"), map("os", "android")).evaluate(ctx));
        assertEquals(Boolean.FALSE, rule(Operator.MATCHES_ANY, new ListProvider("screens"), map("os", "ios")).evaluate(ctx));
        Rule yes = rule(Operator.EQUALS, new FunctionProvider("n"), 5);
        Rule unknown = rule(Operator.EQUALS, new AttributeProvider("missing"), 5);
        List<Rule> both = Arrays.asList(yes, unknown);
        assertNull(rule(Operator.AND, null, both).evaluate(ctx));
        assertEquals(Boolean.TRUE, rule(Operator.OR, null, both).evaluate(ctx));
        assertEquals(Boolean.FALSE, rule(Operator.NOT, null, Collections.singletonList(yes)).evaluate(ctx));
        assertEquals(Boolean.TRUE, rule(Operator.RESULT_IS_NULL, null, Collections.singletonList(unknown)).evaluate(ctx));
        assertEquals(Boolean.TRUE, rule(Operator.MISSING_ATTRIBUTE, null, "missing").evaluate(ctx));
        assertEquals(Boolean.FALSE, rule(Operator.ATTRIBUTE_IS_NULL, null, "plan").evaluate(ctx));
    }

    @Test
    public void errorPathsGiveNoAnswer() throws Exception {
        Context2 ctx = context("name", "abc");
        // Invalid operator: an unknown name is INVALID, a rule with it answers null; "" is a supported name.
        assertEquals(Operator.INVALID, Operator.fromString("nope"));
        assertNull(rule(Operator.INVALID, new AttributeProvider("name"), "abc").evaluate(ctx));
        assertEquals(Boolean.FALSE, rule(Operator.OPERATOR_SUPPORTED, null, "nope").evaluate(ctx));
        assertEquals(Boolean.TRUE, rule(Operator.OPERATOR_SUPPORTED, null, "").evaluate(ctx));
        // Null provider.
        assertNull(rule(Operator.EQUALS, null, "abc").evaluate(ctx));
        // Version comparison: the number pattern is hidden (""), so no part parses and there is no answer.
        assertNull(rule(Operator.LESS_THAN, new ContextProvider("ver", null), "1.10").evaluate(ctx));
        // Regex: a match, a non-match, and a pattern that does not compile.
        assertEquals(Boolean.TRUE, rule(Operator.MATCHES_REGEX, new AttributeProvider("name"), "A.C").evaluate(ctx));
        assertEquals(Boolean.TRUE, rule(Operator.NOT_MATCHES_REGEX, new AttributeProvider("name"), "x.*").evaluate(ctx));
        assertNull(rule(Operator.MATCHES_REGEX, new AttributeProvider("name"), "(").evaluate(ctx));
    }
}
