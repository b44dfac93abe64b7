/*
 * An immutable record read once from a Sample at construction: the experiment name, variant name
 * and variant id are taken at that moment, and later reassignment of the sample's fields does not
 * reach listeners.
 */
package com.apptimize;

/** What the app's listeners are told of a test: its name and the variant the user has. */
public class ApptimizeTestInfo {
    private final String testName;
    private final String variantName;
    private final Long variantId;

    ApptimizeTestInfo(Sample variant) {
        testName = variant.getExperimentName();
        variantName = variant.getVariantName();
        variantId = variant.getVariantId();
    }

    public String getTestName() {
        return testName;
    }

    public String getVariantName() {
        return variantName;
    }

    public Long getVariantId() {
        return variantId;
    }
}
