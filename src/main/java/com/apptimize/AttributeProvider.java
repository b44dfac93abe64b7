/*
 * A keyed provider whose value comes from the rule context's attribute source.
 */
package com.apptimize;

/** A rule value read from the app's attributes; what() also names the cohort its targeting key points at. */
class AttributeProvider extends KeyedProvider {
    AttributeProvider(String attribute) {
        super(attribute);
    }

    String what() {
        return key;
    }

    @Override
    Object lookup(RuleContext context) {
        AttributeSource attributes = context.getAttributeSource();
        // A key the source lacks yields null instead of the source's value, so an absent attribute
        // reads as null.
        return attributes.hasKey(key) ? attributes.getValue(key) : null;
    }
}
