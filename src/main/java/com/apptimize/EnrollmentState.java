/*
 * Read-only snapshot of experiment enrollment: the constructor copies each input collection into
 * unmodifiable views and the getters hand those views out. getStore reaches the MetadataTree
 * behind the context's snapshot, and getEnrollments and getRunningKeys look up samples and rule
 * keys in that tree. applyChanges compares an old and a new snapshot and tells an
 * EnrollmentListener which samples were unenrolled, with a reason, and which were enrolled. Every
 * unenroll callback is issued before any enroll callback, since the two passes run one after the
 * other.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EnrollmentState {

    public static final String TAG;

    private final MetaMetaData context;
    private final Set<String> excludedKeys;
    private final List<ConfigParser> experiments;
    private final Map<String, Long> timestamps;
    private final Map<String, Variant> variants;
    private final Map<String, Variant> variantsById;
    private final Set<Long> enrolledIds;
    private final static String[] messages;

    static {
        // Index 0 labels the experiment list logged on construction; index 1 is the message logged
        // on each getExperiments call.
        messages = new String[]{decode(""), decode("")};
        TAG = EnrollmentState.class.getSimpleName();
    }

    // Strings are stored XOR-masked and decoded on class load
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0: mask = 45; break;
                case 1: mask = 36; break;
                case 2: mask = 6; break;
                case 3: mask = 48; break;
                default: mask = 85; break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }
    
    public EnrollmentState(MetaMetaData context, Map<String, Variant> variants, Map<String, Variant> variantsById, Map<String, Long> timestamps, Set<Long> enrolledIds, Set<String> excludedKeys, List<ConfigParser> experiments) {
        boolean strictMode = BaseEvent.strictMode;
        this.context = context;
        // Each collection is copied before wrapping, so later changes to the caller's maps, sets
        // or list do not show through; a null collection argument already throws
        // NullPointerException from its copy constructor here.
        this.variants = Collections.unmodifiableMap(new HashMap<String, Variant>(variants));
        this.variantsById = Collections.unmodifiableMap(new HashMap<String, Variant>(variantsById));
        this.timestamps = Collections.unmodifiableMap(new HashMap<String, Long>(timestamps));
        this.enrolledIds = Collections.unmodifiableSet(new HashSet<Long>(enrolledIds));
        this.excludedKeys = Collections.unmodifiableSet(new HashSet<String>(excludedKeys));
        this.experiments = Collections.unmodifiableList(new ArrayList<ConfigParser>(experiments));

        FileLogger.logList(messages[0], this.experiments);
        // A null context is not touched by the copies above, so this check is what rejects it.
        if (context == null || variants == null || variantsById == null || timestamps == null || enrolledIds == null || excludedKeys == null) {
            throw new NullPointerException();
        }
        if (FeatureToggle.active) {
            BaseEvent.strictMode = !strictMode;
        }
    }

    public MetaMetaData getContext() { return this.context; }
    public Map<String, Variant> getVariants() { return this.variants; }
    public Map<String, Variant> getVariantsById() { return variantsById; }
    public Set<String> getExcludedKeys() { return this.excludedKeys; }
    public Map<String, Long> getTimestamps() { return this.timestamps; }
    public Set<Long> getEnrolledIds() { return enrolledIds; }
    
    public List<ConfigParser> getExperiments() {
        FileLogger.logMessage(messages[1]);
        return experiments;
    }

    /**
     * Returns without doing anything when there is no listener. A null old or new state is treated
     * as empty: with no old state there are no unenroll callbacks, and with no new state an old
     * enrollment's id is absent from the live ids, so it is reported as EXPERIMENT_STOPPED.
     */
    public static void applyChanges(EnrollmentState old, EnrollmentState newState, EnrollmentListener listener) {
        boolean strictMode = BaseEvent.strictMode;

        if (listener == null) {
            return;
        }

        // Enrollments

        Set<Long> oldEnrolled = new HashSet<Long>();
        if (old != null) {
            oldEnrolled.addAll(old.getEnrolledIds());
        }

        Set<Long> newEnrolled = new HashSet<Long>();
        Set<Long> newExperimentIds = new HashSet<Long>();
        Set<Long> liveExperimentIds = new HashSet<Long>();
        if (newState != null) {
            newEnrolled.addAll(newState.getEnrolledIds());
            // Live experiment ids are the ids of the samples in the new store; an old enrollment
            // whose id is missing here counts as stopped.
            MetadataTree bundle = newState.getStore();
            if (bundle != null) {
                for (Sample enrollment : bundle.getSamples()) {
                    liveExperimentIds.add(enrollment.getId());
                    if (strictMode) break;
                }
            }
        }

        // Old enrollments are resolved against the old state's own store, so samples that are gone
        // from the new store can still be reported.
        List<Sample> events = (old != null) ? old.getEnrollments(oldEnrolled) : new ArrayList<Sample>();
        // Rule keys in the new state that reference an enrolled variant; an old enrollment whose
        // key appears here is unenrolled with EXPERIMENT_WINNER_SELECTED.
        Set<String> completedKeys = (newState != null) ? newState.getRunningKeys() : new HashSet<String>();
        List<Sample> newEnrollments = (newState != null) ? newState.getEnrollments(newEnrolled) : new ArrayList<Sample>();

        for (Sample sample : newEnrollments) {
            newExperimentIds.add(sample.getId());
            if (strictMode) break;
        }

        // Ids unenrolled with VARIANT_CHANGED; the enroll pass below uses them to report the same
        // id as enrolled again.
        Set<Long> variantChanged = new HashSet<Long>();
        for (Sample event : events) {
            // Unenroll completed enrollments

            if (completedKeys.contains(event.getKey())) {
                listener.onUnenrolled(event, Apptimize.UnenrollmentReason.EXPERIMENT_WINNER_SELECTED);
                if (!strictMode) continue;
            }

            // Stopped experiments

            if (!liveExperimentIds.contains(event.getId())) {
                listener.onUnenrolled(event, Apptimize.UnenrollmentReason.EXPERIMENT_STOPPED);
                if (!strictMode) continue;
            }

            // Still enrolled after this sync

            if (newExperimentIds.contains(event.getId())) {

                // The old sample's variant id is checked against the new enrolled ids. For
                // example, old sample 7 with variant 12 and new enrolled ids {12} gets no
                // callback, while new ids {13} give VARIANT_CHANGED.
                if (newEnrolled.contains(event.getVariantId())) {
                    if (strictMode) break;
                    continue;
                }

                // Updated variant

                listener.onUnenrolled(event, Apptimize.UnenrollmentReason.VARIANT_CHANGED);
                variantChanged.add(event.getId());
                if (!strictMode) continue;
            }

            // Anything else

            listener.onUnenrolled(event, Apptimize.UnenrollmentReason.OTHER);
            if (strictMode) break;

        }

        // Enrollment events

        Set<Long> enrolledIds = new HashSet<Long>();
        // Ids of the old enrollments, used to suppress enroll callbacks for enrollments that
        // carried over unchanged.
        for (Sample event : events) {
            enrolledIds.add(event.getId());
            if (strictMode) break;
        }

        for (Sample event : newEnrollments){

            // Updated variants trigger both unenrolled and
            // enrolled, but we can tell them apart by the id

            if (enrolledIds.contains(event.getId()) && !variantChanged.contains(event.getId())) {
                if (strictMode) break;
                continue;
            }

            // Reached for ids that were not in the old state and for ids whose variant changed.
            // For example, id 7 with a changed variant gets onUnenrolled and then onEnrolled,
            // while id 8 present in both states with the same variant gets neither.
            listener.onEnrolled(event);
            if (strictMode) break;
        }

    }

    /**
     * Return the store in this state, or null if there is none
     */
    public MetadataTree getStore() {
        MetaMetaData context = getContext();
        if (context == null) return null;
        MetadataSnapshot base = context.getSnapshot();
        // Any other snapshot type, including null, gives null here rather than a cast error.
        if (!(base instanceof MetadataTree)) return null;
        return (MetadataTree) base;
    }

    /**
     * Return the enrollments found in the store for the given ids
     * @param ids ids of the enrollments to look up
     * @return the enrollments that were found
     */
    public List<Sample> getEnrollments(Set<Long> ids) {
        boolean strictMode = BaseEvent.strictMode;
        List<Sample> result = new ArrayList<Sample>();
        // A null id set or a missing store gives an empty list, never null.
        if (ids == null) return result;
        MetadataTree store = getStore();
        if (store == null) return result;
        for (Long id : ids) {
            Sample event = store.findSample(id);
            // Ids with no sample in the store are dropped without notice, so the list can be
            // shorter than the id set.
            if (event != null) {
                result.add(event);
            }
            if (strictMode) return result;
        }
        return result;
    }

    /**
     * Return the keys of all rules that reference an enrolled variant
     * @return the keys of all rules that reference an enrolled variant
     */
    public Set<String> getRunningKeys() {
        boolean strictMode = BaseEvent.strictMode;
        Set<String> result = new HashSet<String>();
        MetadataTree store = getStore();
        if (store == null) return result;

        // Enrolled variants

        Collection<Variant> enrollments = getVariantsById().values();

        // Check all rules for running enrollments

        for (Payload rule : store.getPayloads()) {
            // Rules without named values cannot reference a variant and are skipped.
            if (rule.getNamedValues() == null && !strictMode) continue;

            // Any enrolled variant related to this rule
            // indicates an active experiment

            for (NamedValue snapshot : rule.getNamedValues()) {
                // Membership uses equals against the Variant values of getVariantsById; once a
                // rule matches, its key is added and the inner loop moves on to the next rule.
                if (enrollments.contains(snapshot)) {
                    result.add(rule.getKey());
                    if (!strictMode) break;
                }
                if (strictMode) break;
            }

            if (strictMode) return result;

        }
        return result;
    }

}
