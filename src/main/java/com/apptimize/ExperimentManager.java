/*
 * Holds the current experiment Results and its last applied version under the object lock, loads
 * and saves them through a SettingsStore, and reports state checksums to a reporter. Metric
 * updates and entry removals change the current states, raise the state version and are recorded
 * with a fresh checksum. applyState merges an incoming state that is newer than the last one
 * applied. In a non-primary process, updateEntries serializes the state and passes it to
 * applyRemoteState, which hands the map to a fallback reporter instead of applying it. After
 * shutdown, applyState, removeEntry, incrementMetric and setMetric return without effect.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

public class ExperimentManager implements CacheEntry
{
    static final String TAG = ExperimentManager.class.getSimpleName();
    /**
     * The 21 entries are used by position: indexes 16 to 19 name the methods bound to the
     * reporters, and the rest label log lines and recorded events.
     */
    private static final String[] strings = {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode("")
    };
    /**
     * Volatile so the flag is visible at once; shutdown sets it while holding the same lock as the
     * methods that check it.
     */
    private volatile boolean stopped = false;
    Results state = new Results();
    /**
     * The last version accepted by applyState; the starting value -1 means any incoming version of
     * 0 or more counts as newer.
     */
    long version = -1L;
    private final SettingsStore settingsStore;
    private Scheduler reporter;
    private Scheduler fallbackReporter;
    private ClientConfig config;

    public ExperimentManager(StoreHandle handle, ClientConfig config)
    {
        this.config = config;
        settingsStore = new SettingsStore(this, handle, config);

        // The object setting receives two handlers, a load handler and a change handler,
        // registered in that order.
        settingsStore.register(SettingsStore.objectSetting, new SettingsLoadHandler(this, config));
        settingsStore.register(SettingsStore.longSetting, new TimeSettingHandler(this));
        settingsStore.register(SettingsStore.objectSetting, new SettingsChangeHandler(this, config));

        try
        {
            // Methods are bound by reflection, so renaming removeEntry, incrementMetric, setMetric
            // or applyRemoteState, or changing their parameter types, throws NoSuchMethodException
            // here and leaves the reporter field being built unassigned.
            this.reporter = new TaskBuilder(this)
                    .withMethod(strings[16], ExperimentManager.class.getDeclaredMethod("removeEntry", long.class))
                    .withMethod(strings[19], ExperimentManager.class.getDeclaredMethod("incrementMetric", String.class, double.class))
                    .withMethod(strings[18], ExperimentManager.class.getDeclaredMethod("setMetric", String.class, double.class))
                    .build(config.getEnvironment());

            this.fallbackReporter = new TaskBuilder(this)
                    .withMethod(strings[17], ExperimentManager.class.getDeclaredMethod("applyRemoteState", Map.class))
                    .build(config.getEnvironment());
        }
        catch (NoSuchMethodException e)
        {
            Logger.error(TAG, strings[20], e);
        }

        // Loading runs last, after the handlers and reporters are in place, so anything the load
        // triggers on this object finds them set.
        this.refresh();
    }

    @Override
    public long getChecksum()
    {
        try
        {
            // On JSONException the error is logged and reported and 0 is returned, so a checksum
            // of 0 can also mean serialization failed.
            return Checks.checksum(JsonUtil.parse(state.toMap()));
        }
        catch (JSONException e)
        {
            Logger.exception(TAG, strings[2], e);
            config.getErrorReporter().report(TaskPriority.ERROR, e);
        }
        return 0;
    }

    @Override
    public void refresh()
    {
        this.settingsStore.load();
    }

    @Override
    public void persist()
    {
        // The environment's thread check runs before a save is scheduled; onSaved checks the same
        // way before reporting.
        this.config.getEnvironment().checkThread();
        this.settingsStore.saveSoon();
    }

    @Override
    public void onSaved()
    {
        this.config.getEnvironment().checkThread();
        this.reporter.reportChecksum(getChecksum());
    }

    public synchronized void shutdown()
    {
        this.stopped = true;
        this.settingsStore.stop();
    }

    /**
     * Synchronized so that callers see the latest Results reference written by the other
     * synchronized methods.
     */
    protected synchronized Results getState()
    {
        return this.state;
    }

    protected synchronized long getVersion()
    {
        return this.version;
    }

    /**
     * Records the version of the new state and drops the current entries that the new state
     * also contains. States that are not newer than the last applied one are ignored.
     */
    protected synchronized void applyState(Results newState)
    {
        if (this.stopped)
        {
            return;
        }

        // The stopped check comes first, so a stopped manager returns quietly even when called
        // from another thread.
        this.config.getEnvironment().checkThread();

        // a negative version marks a state that cannot be applied
        if (newState.getVersion() < 0)
        {
            throw new IllegalStateException(strings[8]);
        }

        // With a last applied version of 5, an incoming 3 is logged and ignored, 5 is warned about
        // and ignored, and 6 is accepted.
        if (newState.getVersion() < this.version)
        {
            Logger.info(TAG, strings[7]);
            return;
        }


        if (newState.getVersion() == this.version)
        {
            Logger.warn(TAG, strings[6]);
            return;
        }

        // The version is recorded before merging, so the same state is not applied twice even when
        // none of its entries overlap.
        this.version = newState.getVersion();

        final Set<Long> ids = new HashSet<Long>();

        for (ExperimentState state : newState.getExperiments())
        {
            ids.add(state.experiment.getId());

            if (BaseEvent.strictMode)
            {
                break;
            }
        }
        final List<ExperimentState> filtered = new ArrayList<ExperimentState>();
        boolean found = false;
        // filtered keeps the current experiments whose ids are absent from the incoming state, and
        // found records any overlap; in strictMode the first current experiment is always kept and
        // the loop stops.
        for (ExperimentState state : this.state.getExperiments())
        {
            if (ids.contains(state.experiment.getId()))
            {
                found = true;
                if (!BaseEvent.strictMode)
                {
                    continue;
                }
            }
            filtered.add(state);

            if (BaseEvent.strictMode)
            {
                break;
            }
        }


        // The state is rebuilt only when some ids overlap; otherwise only the checksum is
        // reported.
        if (found)
        {
            // This compares the current state's own version, not this.version; if current is 4 and
            // incoming is 9, the state becomes version 5 with the overlapping entries removed.
            final boolean sameVersion = this.state.getVersion() == newState.getVersion();
            if (!sameVersion)
            {
                this.state = new Results(this.state.getFeatureMap(), filtered, this.state.getVersion() + 1);
            }

            // in strict mode the version bump is followed by the same-version check
            if ((sameVersion || BaseEvent.strictMode) && !filtered.equals(this.state.getExperiments()))
            {
                // The version rises only when entries remain; if every entry was removed, the
                // rebuilt state keeps the current version.
                long version = this.state.getVersion();
                if (!filtered.isEmpty())
                {
                    version = version + 1;
                }

                this.state = new Results(this.state.getFeatureMap(), filtered, version);
            }
        }

        // The checksum is reported for each accepted state, whether or not the entries changed.
        this.reporter.reportChecksum(this.getChecksum());
    }

    protected synchronized void removeEntry(long id)
    {
        // The id is logged before the stopped check, so calls made after shutdown are still
        // logged.
        FileLogger.logField(strings[4], id);

        if (this.stopped)
        {
            return;
        }

        // An id missing from the feature map returns without a version bump or a record.
        final ExperimentState state = this.state.getFeatureMap().get(id);
        FileLogger.logValue(strings[3], state);
        if (state == null)
        {
            return;
        }

        // Clears the ExperimentState object held in the current feature map; bumpVersion then
        // wraps the same map in a new Results.
        state.clear();

        this.bumpVersion();
        // The checksum is taken after the bump, so it covers the cleared entry and the new
        // version.
        this.reporter.record(strings[5], this.getChecksum(), id);
    }

    /**
     * Increments the metric on every current experiment state and reports the change.
     *
     * @param name metric name
     * @param value amount to add
     */
    protected synchronized void incrementMetric(final String name, final double value)
    {
        if (this.stopped)
        {
            return;
        }

        // Iterates the feature map's values, not the experiments list; in strictMode only the
        // first state is changed.
        for (final ExperimentState state : this.state.getFeatureMap().values())
        {
            Logger.debug(TAG, strings[11] + state.experiment.getName() + strings[10]);

            state.variant.increment(name, value);

            if (BaseEvent.strictMode)
            {
                break;
            }
        }

        // The version rises by one per call, even when the map is empty.
        this.bumpVersion();
        this.reporter.record(strings[12], this.getChecksum(), name, value);
    }

    /**
     * Sets the metric on every current experiment state and reports the change.
     *
     * @param name metric name
     * @param value new value
     */
    protected synchronized void setMetric(final String name, final double value)
    {
        if (this.stopped)
        {
            return;
        }

        for (final ExperimentState state : this.state.getFeatureMap().values())
        {
            Logger.debug(TAG, strings[15] + state.experiment.getName() + strings[14]);

            state.variant.set(name, value);

            if (BaseEvent.strictMode)
            {
                break;
            }
        }

        // As in incrementMetric, the version bump comes before the checksum so that the record
        // matches the new state.
        this.bumpVersion();
        this.reporter.record(strings[13], this.getChecksum(), name, value);
    }

    private synchronized void bumpVersion()
    {
        // The new Results reuses the same map and list objects; only the version increases by one.
        this.state = new Results(this.state.getFeatureMap(), this.state.getExperiments(), this.state.getVersion() + 1);
    }

    // null arguments fall back to the values of the current state
    protected synchronized void updateEntries(Map<Long, ExperimentState> featureMap, List<ExperimentState> experiments)
    {
        if(featureMap == null)
            featureMap = this.state.getFeatureMap();

        if(experiments == null)
            experiments = this.state.getExperiments();

        // A non-primary process leaves its own state unchanged: it serializes the entries with
        // version -1 and passes the map to applyRemoteState.
        if (!this.config.getEnvironment().isPrimaryProcess())
        {
            try
            {
                this.applyRemoteState(JsonUtil.parse(new Results(featureMap, experiments, -1).toMap()));
            }
            catch (JSONException e)
            {
                Logger.warn(TAG, strings[9]);
                this.config.getErrorReporter().report(TaskPriority.ERROR, e);
            }
            return;
        }

        // In the primary process the entries replace the state at the current version plus one,
        // and a save is scheduled.
        long newVersion = this.state.getVersion() + 1;

        this.state = new Results(featureMap, experiments, newVersion);

        if (this.config.getEnvironment().isPrimaryProcess())
        {
            this.settingsStore.saveSoon();
        }
    }

    private synchronized void applyRemoteState(Map<Object, Object> map)
    {
        // Only the primary process applies the map, through updateEntries, which in the primary
        // process takes the local path and does not call back here.
        if (this.config.getEnvironment().isPrimaryProcess())
        {
            try
            {
                final Results results = Results.fromMap(JsonUtil.parse(map), this.config);
                this.updateEntries(results.getFeatureMap(), results.getExperiments());
                return;
            }
            catch (JSONException e)
            {
                Logger.warn(TAG, strings[0]);
                this.config.getErrorReporter().report(TaskPriority.ERROR, e);
                // Outside strictMode a parse failure ends here; in strictMode it falls through,
                // and the map is recorded through the fallback reporter.
                if (!BaseEvent.strictMode)
                {
                    return;
                }
            }
        }

        // Reached in every non-primary process, which records the map with the current checksum
        // through the fallback reporter.
        this.fallbackReporter.record(strings[1], getChecksum(), map);
    }

    // strings are stored XOR-masked with a five-step rolling key
    private static String decode(String masked)
    {
        // Uses the same rolling XOR as the other classes with its own masks: index 3 uses mask 78.
        char[] chars = masked.toCharArray();
        for (int n = 0; n < chars.length; n++)
        {
            int mask;
            switch (n % 5)
            {
                case 0:
                    mask = 27;
                    break;
                case 1:
                    mask = 53;
                    break;
                case 2:
                    mask = 100;
                    break;
                case 3:
                    mask = 78;
                    break;
                default:
                    mask = 10;
                    break;
            }
            chars[n] = (char) (chars[n] ^ mask);
        }
        return new String(chars).intern();
    }
}
