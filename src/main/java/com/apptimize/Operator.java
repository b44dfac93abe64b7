/*
 * Closed set of rule operators, each carrying the name it has in rule JSON, with INVALID as the
 * catch-all that has no name.
 */
package com.apptimize;

/** A rule's operator; toString() is its name in the rules' JSON. */
enum Operator {
    EQUALS(""),
    NOT_EQUALS(""),
    MATCHES_REGEX(""),
    NOT_MATCHES_REGEX(""),
    GREATER_THAN(""),
    GREATER_THAN_OR_EQUAL(""),
    LESS_THAN(""),
    LESS_THAN_OR_EQUAL(""),
    IS_TRUE(""),
    MATCHES_ANY(""),
    IN_LIST(""),
    NOT_IN_LIST(""),
    INTERSECTS(""),
    AND(""),
    OR(""),
    NOT(""),
    RESULT_IS_NULL(""),
    RESULT_IS_NOT_NULL(""),
    ATTRIBUTE_IS_NULL(""),
    ATTRIBUTE_IS_NOT_NULL(""),
    HAS_ATTRIBUTE(""),
    MISSING_ATTRIBUTE(""),
    OPERATOR_SUPPORTED(""),
    OPERATOR_UNSUPPORTED(""),
    /**
     * INVALID has a null name, so fromString never reaches it by matching, and its toString
     * returns null.
     */
    INVALID(null);

    private final String name;

    Operator(String name) {
        this.name = name;
    }

    /** The first operator with this name; INVALID if none has it. */
    static Operator fromString(String name) {
        // Linear scan in declaration order, so the earlier constant wins if two share a name; a
        // null name matches nothing and gives INVALID.
        for (Operator operator : values()) {
            if (operator.name != null && operator.name.equals(name)) {
                return operator;
            }
        }
        return INVALID;
    }

    @Override
    public String toString() {
        return name;
    }
}
