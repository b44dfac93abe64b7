/*
 * Keeps experiment enrollment state in step between locally computed results and state replayed
 * through a Scheduler built from this object. Incoming metadata goes through the preprocessors and
 * then processResults, which walks a MetadataTree with several visitor pipelines to build
 * variants, overrides, published values, key sets and filters. setState then swaps them into an
 * atomic EnrollmentState, and each change is posted to the main scheduler for listeners.
 * currentStateRef points at either initialState or localState; applyMessage switches to localState
 * and flushPending switches back, and isStateChanged compares that reference. Local changes are
 * recorded on the Scheduler with argument shapes that match the reflected restoreState, reset and
 * applyConfigMap methods.
 */
package com.apptimize;

import android.os.StrictMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.Adler32;

import org.json.JSONException;

public class StateSyncManager implements CacheEntry {
    private final List<Preprocessor> preprocessors;
    private final MessageDispatcher eventHandler;
    private final String appId;
    private final String userId;
    private final ClientConfig config;
    private SessionInfo sessionInfo;
    private final Scheduler mirror;
    private String version;
    private final TimeSource timeSource;
    private final DataStore dataStore;
    private final MetaMetaDataManager localState;
    private final MetaMetaDataManager initialState;
    private final StoreHandle stateLoader;
    /**
     * Latest enrollment snapshot, null until setState, restoreState or applyResults stores one;
     * getAndSet lets the old and new values be passed to listeners together.
     */
    private AtomicReference<EnrollmentState> state = new AtomicReference<EnrollmentState>();

    static final String logTag = StateSyncManager.class.getSimpleName();

    /**
     * Counts onRefChange calls while localState is active; applyMessage resets it to zero.
     */
    private AtomicInteger refCount = new AtomicInteger(0);
    List<ExperimentListener> callbacks = new CopyOnWriteArrayList<ExperimentListener>();
    /**
     * Holds either initialState or localState, and only these two objects; isStateChanged compares
     * by reference, so assigning any other manager here would make it report a change.
     */
    private AtomicReference<MetaMetaDataManager> currentStateRef = new AtomicReference<MetaMetaDataManager>();

    private static final String[] strings;

    static {
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        // Each decoded entry keeps the index of its encoded source, and the rest of the class
        // reads log text and recorded call names by those fixed indexes.
        strings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            strings[index] = decode(encoded[index]);
        }
    }

    // strings are stored XOR-encoded with a repeating five-value key
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int position = 0; position < chars.length; position++) {
            int key;
            // The key repeats with period five, so characters at positions 2 and 7 are XORed with
            // the same value.
            switch (position % 5) {
                case 0:
                    key = 2;
                    break;
                case 1:
                    key = 70;
                    break;
                case 2:
                    key = 3;
                    break;
                case 3:
                    key = 15;
                    break;
                default:
                    key = 88;
                    break;
            }
            chars[position] = (char) (chars[position] ^ key);
        }
        return new String(chars).intern();
    }

    public StateSyncManager(MetaMetaDataManager currentState, StoreHandle stateLoader, StoreHandle localStateLoader,
                            List<Preprocessor> preprocessors, MessageDispatcher eventHandler,
                            DataStore dataStore, TimeSource timeSource,
                            String appId, String version, String userId,
                            ClientConfig config, SessionInfo sessionInfo) {
        // currentStateRef and initialState start as the same object, so isStateChanged is false
        // until a local state is adopted below or by applyMessage.
        currentStateRef.set(currentState);
        initialState = currentState;
        this.stateLoader = stateLoader;
        this.preprocessors = preprocessors;
        this.eventHandler = eventHandler;
        this.dataStore = dataStore;
        this.timeSource = timeSource;
        this.appId = appId;
        this.userId = userId;
        this.config = config;
        this.sessionInfo = sessionInfo;

        setVersion(version);

        Logger.info(logTag, strings[11]);
        localState = new MetaMetaDataManager(localStateLoader, config, true);
        // A locally saved record takes over at startup: currentStateRef switches to localState,
        // which is then saved.
        if (localState.getMetaData() != null) {
            MiscUtils.setAndReturn(currentStateRef, localState).save();
        }

        Scheduler bridge = null;
        try {
            // The Scheduler finds these methods by name through reflection, so renaming
            // restoreState, reset or applyConfigMap, or changing their parameter lists, makes
            // getDeclaredMethod throw; the error is logged as critical and mirror is left null.
            TaskBuilder builder = new TaskBuilder(this).withMethod(strings[10], StateSyncManager.class.getDeclaredMethod("restoreState", Map.class, Map.class, Map.class, Map.class, Set.class, Set.class, List.class)).withMethod(strings[7], StateSyncManager.class.getDeclaredMethod("reset")).withMethod(strings[8], StateSyncManager.class.getDeclaredMethod("applyConfigMap", Map.class));
            bridge = builder.build(config.getSettings());
        } catch (NoSuchMethodException e) {
            Logger.critical(logTag, strings[9], e);
        }
        mirror = bridge;

        setVersion(version);
    }

    @Override
    public synchronized long getChecksum() {
        Set<String> keys = new HashSet<String>();
        Set<Long> ids = new HashSet<Long>();
        EnrollmentState clientState = state.get();
        if (clientState != null) {
            keys = clientState.getExcludedKeys();
            ids = clientState.getEnrolledIds();
        }
        Adler32 checksum = new Adler32();
        Checks.update(checksum, Checks.toBytes(ids));
        Checks.update(checksum, Checks.toBytes(keys));
        return checksum.getValue();
    }

    @Override
    public void refresh() {
    }

    @Override
    public void persist() {
    }

    @Override
    public void onSaved() {
    }

    public synchronized void submit(final MetadataTree messageParser, final String applicationId, final String applicationVersionId, final Results results, final Set<Long> enrolledExperiments, final boolean refresh, final RuleContext context, final Completion completion) {
        // While localState is active, incoming metadata is parked on initialState without running
        // preprocessors or processResults; flushPending later switches back to it. Completion may
        // be null here.
        if (!isStateChanged()) {
            submitInternal(messageParser, applicationId, applicationVersionId, false, results, enrolledExperiments, refresh, context, completion);
        } else {
            MetaMetaData newMetaData = new MetaMetaData(userId, applicationId, applicationVersionId, config.getEnvironment().getBuildId(), config.getEnvironment().getInstallId(), messageParser, enrolledExperiments, MiscUtils.getTag(), false);
            initialState.setMetaData(newMetaData);
            if (completion != null) {
                completion.run();
            }
        }
    }

    public EnrollmentState getState() {
        return state.get();
    }

    /**
     * Reprocesses results against whichever record is current. A tree snapshot goes through the
     * preprocessors and then ApplyFilteredResultsTask. Any other snapshot reloads the state from
     * the stateLoader database and reports it as a LOCAL change. When there is no record, callback
     * must be non-null, because it is run without a null check.
     */
    public synchronized void applyResults(final Results results, final Set<Long> enrolledExperiments, final boolean addIds, final RuleContext context, final Completion callback) {
        final MetaMetaDataManager stateManager = currentStateRef.get();
        final MetaMetaData stateRecord = stateManager.getMetaData();
        if (stateRecord != null) {
            final MetadataSnapshot variant = stateRecord.getSnapshot();
            if (variant instanceof MetadataTree) {
                runPreprocessorsComplete(variant, new ApplyFilteredResultsTask(this, stateManager, variant, results, stateRecord, enrolledExperiments, addIds, context, callback));
            } else {
                // Loading the configuration writes to disk, so StrictMode is relaxed for this
                // thread only and the original policy is restored in finally, even if loading
                // throws.
                StrictMode.ThreadPolicy originalPolicy = StrictMode.allowThreadDiskWrites();
                try {
                    EnrollmentState clientState = ConfigLoader.loadConfig(stateLoader.getDatabase(), config);
                    notifyStateChanged(state.getAndSet(clientState), clientState, ChangeSource.LOCAL);
                } finally {
                    StrictMode.setThreadPolicy(originalPolicy);
                }
                runPreprocessorsComplete(variant, new LogAndCompleteTask(this, callback));
            }
        } else {
            Logger.warn(logTag, strings[13]);
            callback.run();
        }
    }

    /**
     * Processes only when the manager has no record or its snapshot priority is at most the
     * incoming one. For example, current 5 with incoming 5 processes, but current 5 with incoming
     * 4 is skipped. The snapshot must be a MetadataTree, because it is cast.
     */
    synchronized void applyIfNewer(MetaMetaDataManager stateManager, MetadataSnapshot snapshot, Results results, MetaMetaData stateRecord, Set<Long> enrolledExperiments, boolean addIds, RuleContext context) {
        MetaMetaData currentRecord = stateManager.getMetaData();
        if (currentRecord == null || currentRecord.getSnapshot().getPriority() <= snapshot.getPriority()) {
            processResults((MetadataTree) snapshot, results, stateRecord, enrolledExperiments, addIds, context);
        }
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Wraps the preprocessor list and the callback in a task; nothing runs until the returned
     * Completion's run is called, as runPreprocessors does.
     */
    static Completion applyPreprocessors(final MetadataSnapshot snapshot, final ListNode<Preprocessor> preprocessors, final Completion callback) {
        return new ApplyPreprocessorsTask(preprocessors, callback, snapshot);
    }

    static Completion applyPreprocessorsComplete(final MetadataSnapshot snapshot, final ListNode<Preprocessor> preprocessors, final Completion callback) {
        return new ApplyPreprocessorsCompleteTask(preprocessors, callback, snapshot);
    }

    private void runPreprocessors(final MetadataSnapshot snapshot, final Completion callback) {
        // ListNode.fromList turns the list into a linked chain, which the task walks before
        // reaching the callback.
        applyPreprocessors(snapshot, ListNode.<Preprocessor>fromList(preprocessors), callback).run();
    }

    private void runPreprocessorsComplete(final MetadataSnapshot snapshot, final Completion callback) {
        applyPreprocessorsComplete(snapshot, ListNode.<Preprocessor>fromList(preprocessors), callback).run();
    }

    /**
     * Reacts only when sync is enabled and localState has been adopted. The first counted call
     * saves localState, the second calls flushPending to return to initialState, and later calls
     * do nothing until applyMessage resets the count.
     */
    void onRefChange() {
        if (!config.getSettings().isSyncEnabled() || !isStateChanged()) {
            return;
        }

        MetaMetaDataManager currentState = currentStateRef.get();
        if (currentState == localState) {
            int num = refCount.incrementAndGet();
            if (num == 1) {
                localState.save();
            } else {
                if (num == 2) {
                    flushPending();
                }
            }
        }
    }

    /**
     * Adopts localState as current, saves it and invalidates it, then dispatches the message with
     * an empty application id and a null version id. The message is recorded as a single map,
     * matching applyConfigMap's parameter, so replaying it runs the same steps.
     */
    public void applyMessage(MetadataTree messageParser) {
        // The count is reset before switching, so the next two onRefChange calls save and then
        // flush again.
        refCount.set(0);

        MetaMetaDataManager currentState = MiscUtils.setAndReturn(currentStateRef, localState);

        Logger.info(logTag, strings[16]);
        currentState.save();

        currentState.invalidate();
        eventHandler.dispatch(messageParser, "", null, true);

        try {
            mirror.record(strings[14], getChecksum(), new Object[]{JsonParser.toMap(messageParser.toJson())});
        } catch (JSONException e) {
            Logger.error(logTag, strings[15], e);
            config.getErrorReporter().report(TaskPriority.HIGH, e);
        }
    }

    /**
     * Saves localState, makes initialState current again and redispatches its stored tree, if any.
     * The recorded null argument makes a replayed applyConfigMap call reach this method.
     */
    public void flushPending() {
        localState.save();
        MetaMetaDataManager currentState = MiscUtils.setAndReturn(currentStateRef, initialState);

        MetaMetaData record = currentState.getMetaData();
        MetadataSnapshot snapshot = record != null ? record.getSnapshot() : null;

        if (snapshot instanceof MetadataTree) {
            eventHandler.dispatch((MetadataTree) snapshot, record.getApplicationId(), record.getVersionId(), true);
        }

        mirror.record(strings[12], getChecksum(), new Object[]{null});
    }

    /**
     * A null map means to return to the initial state. A map that fails to parse is logged and
     * reported, and nothing is applied.
     */
    public void applyConfigMap(Map<Object, Object> configMap) {
        if (configMap == null) {
            flushPending();
            return;
        }

        MetadataTree messageParser = null;
        try {
            messageParser = MetadataTree.fromJson(JsonParser.toJsonObject(configMap), config);
        } catch (JSONException ex) {
            Logger.error(logTag, strings[17], ex);
            config.getErrorReporter().report(TaskPriority.HIGH, ex);
        }
        if (messageParser != null) {
            applyMessage(messageParser);
        }

    }

    /**
     * persistLast forces the full path. Otherwise refreshOrEvaluate decides whether the new
     * metadata goes through the preprocessors and MetaDataUpdateTask or just replaces the stored
     * record. Callback may be null.
     */
    synchronized void submitInternal(final MetadataTree messageParser, final String applicationId, final String applicationVersionId, boolean persistLast, final Results results, final Set<Long> enrolledExperiments, boolean isPdt, RuleContext context, final Completion callback) {
        final MetaMetaDataManager currentState = currentStateRef.get();
        MetaMetaData prev = currentState.getMetaData();
        MetaMetaData metaData = new MetaMetaData(userId, applicationId, applicationVersionId, config.getEnvironment().getBuildId(), config.getEnvironment().getInstallId(), messageParser, enrolledExperiments, MiscUtils.getTag(), true);

        if (persistLast || refreshOrEvaluate(prev, metaData)) {
            runPreprocessors(messageParser, new MetaDataUpdateTask(this, currentState, messageParser.getPriority(), metaData, messageParser, results, enrolledExperiments, isPdt, context, callback));
        } else {
            currentState.setMetaData(metaData);
            if (callback != null) {
                callback.run();
            }
        }
    }

    private static Map<String, Map<Object, Object>> toRawMaps(Map<String, Variant> variants) {
        Map<String, Map<Object, Object>> raw = new HashMap<String, Map<Object, Object>>();
        for (Map.Entry<String, Variant> entry : variants.entrySet()) {
            raw.put(entry.getKey(), JsonParser.toMap(entry.getValue().toJson()));
        }
        return raw;
    }

    /**
     * A parsed value that is not a Variant raises ClassCastException; it is rethrown as
     * JSONException, so restoreState's JSON handler also covers a wrong type.
     */
    private Map<String, Variant> fromRawMaps(Map<String, Map<Object, Object>> variants) throws JSONException {
        Map<String, Variant> typed = new HashMap<String, Variant>();
        for (Map.Entry<String, Map<Object, Object>> entry : variants.entrySet()) {
            try {
                typed.put(entry.getKey(), (Variant) NamedValue.parse(JsonParser.toJsonObject(entry.getValue()), config));
            } catch (ClassCastException ex) {
                throw new JSONException(ex.getMessage());
            }
        }
        return typed;
    }

    /**
     * Rebuilds an EnrollmentState from the plain maps, sets and lists that setState recorded. Any
     * parse failure is logged and reported before getAndSet runs, so the previous state is kept.
     * The change is reported as REMOTE.
     */
    private synchronized void restoreState(Map<Object, Object> experiments,
                                           Map<String, Map<Object, Object>> variants,
                                           Map<String, Map<Object, Object>> overrides,
                                           Map<String, Long> published,
                                           Set<Long> ids,
                                           Set<String> keys,
                                           List<Object> filters) {
        try {
            EnrollmentState newState = new EnrollmentState(
                MetaMetaData.fromJson(JsonParser.toJsonObject(experiments), config),
                fromRawMaps(variants),
                fromRawMaps(overrides),
                published,
                ids,
                keys,
                ConfigParser.parseList(JsonParser.toJsonArray(filters))
            );
            notifyStateChanged(state.getAndSet(newState), newState, ChangeSource.REMOTE);
        } catch (JSONException e) {
            Logger.error(logTag, strings[0], e);
            config.getErrorReporter().report(TaskPriority.HIGH, e);
        } catch (ConfigFailure f) {
            Logger.error(logTag, strings[1], f);
            config.getErrorReporter().report(TaskPriority.HIGH, f);
        }
    }

    /**
     * Publishes a locally computed state as a LOCAL change, then records the same data converted
     * to plain JSON-style maps and lists, in the parameter order restoreState expects.
     */
    private synchronized void setState(MetaMetaData record,
                                       Map<String, Variant> variants,
                                       Map<String, Variant> overrides,
                                       Map<String, Long> published,
                                       Set<Long> enrolledIds,
                                       Set<String> enrolledKeys,
                                       List<ConfigParser> filters) {
        EnrollmentState newState = new EnrollmentState(
            record,
            variants,
            overrides,
            published,
            enrolledIds,
            enrolledKeys,
            filters
        );
        notifyStateChanged(state.getAndSet(newState), newState, ChangeSource.LOCAL);

        try {
            // The recorded checksum is computed after the swap, so it covers the ids and keys of
            // the new state.
            mirror.record(strings[3], getChecksum(), new Object[]{JsonParser.toMap(record.toJson()), toRawMaps(variants), toRawMaps(overrides), published, enrolledIds, enrolledKeys, JsonParser.toList(ConfigParser.toJsonArray(filters))});
        } catch (JSONException e) {
            Logger.error(logTag, strings[2], e);
            config.getErrorReporter().report(TaskPriority.HIGH, e);
        }
    }

    /**
     * Builds a complete new enrollment state from one tree. The context is first augmented with
     * time, session and priority. Overrides are collected only for the PDT case or when no
     * experiments are enrolled. Keys, variants and config entries are then collected, matching
     * filters are added, the state is swapped in, and the listeners are notified.
     */
    synchronized void processResults(MetadataTree messageParser, Results results, MetaMetaData metaData, Set<Long> enrolledExperiments,
                                             boolean isPdt, RuleContext context) {
        // hidden starts as a copy of the result experiments, so appending to it below leaves
        // results unchanged.
        List<ExperimentState> hidden = new ArrayList<ExperimentState>(results.getExperiments());
        Map<Long, ExperimentState> experiments = results.getFeatureMap();

        // The time source is updated from the tree's overrides before now() is read, so the rules
        // see the overridden time.
        timeSource.update(messageParser.getOverrides(), context);
        RuleContext augmentedContext = context
            .withTime(timeSource.now())
            .withSession(sessionInfo.getSession())
            .withPriority(messageParser.getPriority());

        Map<String, Variant> variants = new HashMap<String, Variant>();
        Map<String, Variant> overrides = new HashMap<String, Variant>();
        Map<String, Long> published = new HashMap<String, Long>();
        Map<Long, ExperimentState> expanded = new HashMap<Long, ExperimentState>();
        Set<String> keys = new HashSet<String>();
        Set<Long> lastkeys = new HashSet<Long>();
        List<ConfigParser> filters = new ArrayList<ConfigParser>();

        ConfigBuilder configBuilder = ConfigBuilder.create();

        // A null condition list counts as all matched, while a rule that returns null fails the
        // match.
        boolean allDesiredTraitsReceived = allMatch(messageParser.getConditions(), augmentedContext);

        if (enrolledExperiments.isEmpty() || isPdt) {
            buildEntries(messageParser, overrides, published, filters, augmentedContext, config);
        }

        keys = collectKeys(messageParser, enrolledExperiments, augmentedContext);
        buildRules(messageParser, experiments, expanded, variants, lastkeys, published, filters, configBuilder, enrolledExperiments, augmentedContext, appId, version, config);

        // A filter is kept if any of its any-rules matches, or if all of its all-rules match and
        // every desired condition matched. For example, all-rules that match while one condition
        // is unknown keep it only through an any-rule.
        for (Filter filter : messageParser.getFilters()) {
            if (anyMatch(filter.getAnyRules(), augmentedContext) ||
                (allMatch(filter.getAllRules(), augmentedContext) && allDesiredTraitsReceived)) {
                filters.add(filter.getConfig());
            }
        }

        // Features that buildRules did not expand are reported as hidden, together with the
        // original experiments.
        for (Map.Entry<Long, ExperimentState> entry : experiments.entrySet()) {
            if (expanded.containsKey(entry.getKey()))
                continue;
            hidden.add(entry.getValue());
        }

        dataStore.store(configBuilder.build());

        // lastkeys, filled by buildRules, becomes the enrolled ids; keys from collectKeys becomes
        // the key set that getChecksum hashes.
        setState(metaData, variants, overrides, published, lastkeys, keys, filters);
        // -1L is passed as the third Results argument for locally computed results.
        notifyResults(new Results(expanded, hidden, -1L));

        Logger.verbose(logTag, strings[6] + keys);
        Logger.debug(logTag, strings[5]);
    }

    /**
     * Rules that return null are skipped rather than failing, and an empty list gives false. For
     * example, the results [null, false, true] give true.
     */
    private static boolean anyMatch(List<Rule> filters, RuleContext augmentedContext) {
        for (Rule rule : filters) {
            Boolean matched = rule.evaluate(augmentedContext);
            if (matched == null) {
                continue;
            }
            if (matched) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null list counts as matching, but a single null or false result fails. The results [true,
     * null] give false.
     */
    private static boolean allMatch(List<Rule> filters, RuleContext augmentedContext) {
        if (filters == null) {
            return true;
        }
        for (Rule rule : filters) {
            Boolean matched = rule.evaluate(augmentedContext);
            if (matched == null || !matched) {
                return false;
            }
        }
        return true;
    }

    /**
     * The collector reads the same IdSetTracker and Gate instances that the pipeline drives, so
     * the fields must be wired before matches walks the tree.
     */
    private static Set<String> collectKeys(MetadataTree messageParser, Set<Long> enrolledExperiments, RuleContext augmentedContext) {
        KeyCollector keyCollector = new KeyCollector();
        IdSetTracker idSetTracker = new IdSetTracker(enrolledExperiments);
        keyCollector.idTracker = idSetTracker;
        Gate gate = new Gate(augmentedContext);
        keyCollector.gate = gate;
        PipelineBuilder pipeline = new PipelineBuilder(keyCollector);
        pipeline.add(idSetTracker);
        pipeline.add(gate);
        messageParser.matches(pipeline);
        return keyCollector.keys;
    }

    /**
     * Wires a visitor pipeline in which trackers are shared by reference. The collectors and the
     * extractor read the gate, the id tracker and the composite tracker, and the range tracker
     * reads the counter. Every link is set before messageParser.matches runs the traversal that
     * fills the output maps and sets.
     */
    private static void buildRules(MetadataTree messageParser, Map<Long, ExperimentState> experiments, Map<Long, ExperimentState> expanded, Map<String, Variant> variants, Set<Long> keys, Map<String, Long> published, List<ConfigParser> filters, ConfigBuilder configBuilder, Set<Long> enrolledExperiments, RuleContext augmentedContext, String appId, String version, ClientConfig config) {
        VariantCollector variantBuilder = new VariantCollector(experiments, expanded, keys, variants, published, filters, config);
        ConfigCollector configCollector = new ConfigCollector();
        KeyExtractor keyExtractor = new KeyExtractor(configBuilder);
        // The nesting sends each visit to the config collector and to a pair made of the variant
        // builder and the key extractor.
        Pairing evaluator = new Pairing(configCollector, new Pairing(variantBuilder, keyExtractor));

        Gate gate = new Gate(augmentedContext);
        RangeStateTracker rangeTracker = new RangeStateTracker();
        CompositeStateTracker publishBuilder = new CompositeStateTracker();
        IdSetTracker idSetTracker = new IdSetTracker(enrolledExperiments);
        VariantStackTracker keyCollector = new VariantStackTracker();

        Counter counter = new Counter(appId, version, evaluator);
        counter.add(gate);
        counter.add(idSetTracker);
        counter.add(rangeTracker);
        counter.add(publishBuilder);
        counter.add(keyCollector);

        publishBuilder.rangeTracker = rangeTracker;
        publishBuilder.gate = gate;
        publishBuilder.idTracker = idSetTracker;

        rangeTracker.counter = counter;

        configCollector.gate = gate;
        configCollector.idTracker = idSetTracker;
        configCollector.tracker = publishBuilder;
        keyExtractor.tracker = publishBuilder;
        variantBuilder.stack = keyCollector;
        variantBuilder.tracker = publishBuilder;

        messageParser.matches(counter);
    }

    /**
     * Fills overrides, published values and filters, with the gate and the stack handler chained
     * after the collector and shared with it through its fields.
     */
    private static void buildEntries(MetadataTree messageParser, Map<String, Variant> overrides, Map<String, Long> published, List<ConfigParser> filters, RuleContext augmentedContext, ClientConfig config) {
        OverrideCollector variantBuilder = new OverrideCollector(overrides, published, filters, config);

        IdentityStackHandler impressionStack = new IdentityStackHandler();
        variantBuilder.stack = impressionStack;
        Gate gate = new Gate(augmentedContext);
        variantBuilder.gate = gate;

        messageParser.matches(new VisitorChain(variantBuilder).add(gate).add(impressionStack));
    }

    /**
     * True when a full reprocess is needed: no previous record, a strictly higher priority, a
     * previous snapshot that is not a tree, or a change in application id or forced ids. With
     * equal priority, the same application and the same forced ids, it is false.
     */
    private static boolean refreshOrEvaluate(MetaMetaData prev, MetaMetaData metaData) {
        return (
            prev == null
            || metaData.getSnapshot().getPriority() > prev.getSnapshot().getPriority()
            || !(prev.getSnapshot() instanceof MetadataTree)
            || !metaData.getApplicationId().equals(prev.getApplicationId())
            || !metaData.getForcedIds().equals(prev.getForcedIds())
        );
    }

    public synchronized void addCallback(ExperimentListener callback) {
        callbacks.add(callback);

    }

    /**
     * Listeners are notified on the main scheduler. The recorded call has no arguments, matching
     * reset, which replays only the listener dispatch.
     */
    private synchronized void notifyResults(Results results) {
        config.getEnvironment().post(SchedulerHolder.MAIN, new NewResultsNotifyTask(this, results));
        mirror.record(strings[4], getChecksum(), new Object[0]);
    }

    private synchronized void reset() {
        config.getEnvironment().post(SchedulerHolder.MAIN, new ListenerDispatchTask(this));
    }

    /**
     * Listener delivery is posted to the main scheduler rather than run under this object's lock.
     */
    private synchronized void notifyStateChanged(EnrollmentState old, EnrollmentState newState, ChangeSource callback) {
        config.getEnvironment().post(SchedulerHolder.MAIN, new OtherProcessNotifyTask(this, old, newState, callback));
    }

    /**
     * Reference comparison only: true exactly while currentStateRef holds something other than
     * initialState.
     */
    final boolean isStateChanged() {
        return currentStateRef.get() != initialState;
    }

    /**
     * May return null when the current manager has no record yet.
     */
    public MetaMetaData getCurrentRecord() {
        return currentStateRef.get().getMetaData();
    }

    /**
     * Returns an empty set when no state has been stored yet.
     */
    public synchronized Set<Long> getLoadedIds() {
        EnrollmentState clientState = state.get();
        if (clientState != null) {
            return clientState.getEnrolledIds();
        }
        return Collections.emptySet();
    }
}
