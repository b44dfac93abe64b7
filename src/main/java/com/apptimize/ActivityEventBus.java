/*
 * Sits between the enrollment logic and the app. Metadata and reload requests go to
 * StateSyncManager along with ExperimentManager's state and the shared RuleContext, and the
 * manager calls back through onStateChanged, onNewResults and onReset. Each callback becomes
 * tasks: work on the bus goes through TaskRunner.run, while notices to the app's listeners,
 * metadata-state changes and view-tree refreshes are posted to the main-thread handler. setParts
 * must run before any metadata arrives, and sync must be set before onForeground, because both are
 * null until then. The listener lists are copy-on-write, so the facade may add to them while a
 * loop here iterates.
 */
package com.apptimize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands new metadata to StateSyncManager and its enrollment, runs and results on to the app's listeners, the
 * watchers and the view tree, all on the main thread.
 */
class ActivityEventBus implements ExperimentListener, EnrollmentListener, MessageDispatcher, AppStateListener {
    static final String TAG = ActivityEventBus.class.getSimpleName();
    /**
     * A handler on the main looper; every notice for the app's listeners and every view-tree
     * refresh is posted to it, so they run on the main thread.
     */
    static final Handler executor = new Handler(Looper.getMainLooper());

    final List<Apptimize.OnTestRunListener> testRunListeners = new CopyOnWriteArrayList<Apptimize.OnTestRunListener>();
    final List<Apptimize.OnTestEnrollmentChangedListener> enrollmentListeners =
            new CopyOnWriteArrayList<Apptimize.OnTestEnrollmentChangedListener>();
    final List<Apptimize.OnExperimentRunListener> experimentRunListeners =
            new CopyOnWriteArrayList<Apptimize.OnExperimentRunListener>();
    final List<Apptimize.OnExperimentsProcessedListener> processedListeners =
            new CopyOnWriteArrayList<Apptimize.OnExperimentsProcessedListener>();
    final List<Apptimize.MetadataStateChangedListener> metadataListeners =
            new CopyOnWriteArrayList<Apptimize.MetadataStateChangedListener>();
    final List<Watcher> watchers = new CopyOnWriteArrayList<Watcher>();
    private final List<ActivityTreeListener> treeListeners = new CopyOnWriteArrayList<ActivityTreeListener>();
    private final List<List<Component>> onScreen = new CopyOnWriteArrayList<List<Component>>();
    /**
     * Variant ids already reported as run; Set.add's result becomes the first-run flag.
     */
    private final Set<Long> ran = new HashSet<Long>();
    /**
     * The set the listeners were last told; postMetadataState posts only when the newly built set
     * differs.
     */
    private EnumSet<Apptimize.MetadataState> metadataState = EnumSet.noneOf(Apptimize.MetadataState.class);
    private boolean refreshing;
    /**
     * refreshing and upToDate are written by onDownload and read by postMetadataState, both under
     * the bus's lock.
     */
    private boolean upToDate;

    private final ClientConfig config;
    private StateSyncManager stateSyncManager;
    SyncManager sync;
    private ExperimentManager experimentManager;
    private RuleContext context;
    /**
     * volatile so a thread reading getEnrollmentState sees the last state stored without taking
     * the lock.
     */
    private volatile EnrollmentState current;

    ActivityEventBus(ClientConfig config) {
        this.config = config;
    }

    /** Joins the bus to the parts it feeds and is fed by; the bus listens to the manager from now on. */
    void setParts(StateSyncManager stateSyncManager, ExperimentManager experimentManager, RuleContext context) {
        this.stateSyncManager = stateSyncManager;
        this.experimentManager = experimentManager;
        this.context = context;
        // Once registered, the manager's callbacks come here, so the three parts must be set
        // before this line.
        stateSyncManager.addCallback(this);
    }

    /** Metadata from the server (MetadataApplyTask): enrolls from it, or keeps it while a preview config is applied. */
    void applyMetadata(ExperimentVariant metaData, String urlHash, String etag, boolean force) {
        // The metadata passed in must be a MetadataTree, or the cast throws ClassCastException.
        stateSyncManager.submit((MetadataTree) metaData, urlHash, etag, experimentManager.getState(),
                Collections.<Long>emptySet(), force, context, null);
    }

    @Override
    public void dispatch(MetadataTree metaData, String applicationId, String versionId, boolean force) {
        // Unlike applyMetadata, this carries the application and version ids to the manager's
        // internal entry.
        stateSyncManager.submitInternal(metaData, applicationId, versionId, force, experimentManager.getState(),
                Collections.<Long>emptySet(), false, context, null);
    }

    /** Enrolls anew from the metadata in use (ReloadTask). */
    void reload() {
        stateSyncManager.applyResults(experimentManager.getState(), Collections.<Long>emptySet(), false, context,
                new NoopTask(this));
    }

    /** Makes the new results the experiment state (ResultsApplyTask). */
    void applyResults(Results results) {
        experimentManager.updateEntries(results.getFeatureMap(), results.getExperiments());
    }

    @Override
    public void onStateChanged(EnrollmentState from, EnrollmentState to, ChangeSource source) {
        // Stored first, so anything applyChanges sets off that reads getEnrollmentState sees the
        // new state.
        current = to;
        EnrollmentState.applyChanges(from, to, this);
        // Posted rather than run, so the tree is touched on the main thread.
        for (ActivityTreeListener listener : treeListeners) {
            TaskRunner.post(executor, listener);
        }
    }

    @Override
    public void onReset() {
        TaskRunner.run(TAG, new ReloadTask(this));
    }

    @Override
    public void onNewResults(EnrollmentState state, Results results) {
        // Applying the results to ExperimentManager runs as a task with a listener dispatch after
        // it; the processed notice is posted on its own.
        TaskRunner.run(TAG, new ResultsApplyTask(this, results, new DispatchListenersTask(this)));
        TaskRunner.post(executor, new ExperimentsProcessedNotifyTask(this));
        if (state != null) {
            for (Sample sample : state.getEnrollments(state.getEnrolledIds())) {
                // Example: variant 11 enrolled in two result rounds gives first = true in the
                // first round and false in the second, because ran already holds 11; the flag is
                // the same for every listener of that round.
                boolean first = ran.add(sample.getVariantId());
                for (Apptimize.OnTestRunListener listener : testRunListeners) {
                    TaskRunner.post(executor, new NotifyTestRunTask(this, listener, new ApptimizeTestInfo(sample), first));
                }
                for (Apptimize.OnExperimentRunListener listener : experimentRunListeners) {
                    TaskRunner.post(executor, new ExperimentRunNotifyTask(this, listener, sample, first));
                }
            }
        }
        // The results may bring the first record, so METADATA_AVAILABLE is checked again here.
        postMetadataState();
    }

    /** The sync manager starts a download, or ends the one it started: well (or not modified since) or not. */
    synchronized void onDownload(boolean running, boolean succeeded) {
        // Example: onDownload(true, false) sets refreshing; onDownload(false, true) then clears it
        // and sets upToDate; another onDownload(false, true) is ignored because no download is
        // running, so an end with no start changes nothing.
        if (running || refreshing) {
            refreshing = running;
            upToDate = succeeded;
            postMetadataState();
        }
    }

    /** Tells the app's listeners of the metadata state when it changes: held, being refreshed, up to date. */
    private synchronized void postMetadataState() {
        // Example: a record held, a download running and none finished well gives
        // METADATA_AVAILABLE and REFRESHING_METADATA; the same set on the next call posts nothing.
        EnumSet<Apptimize.MetadataState> now = EnumSet.noneOf(Apptimize.MetadataState.class);
        if (stateSyncManager.getCurrentRecord() != null) {
            now.add(Apptimize.MetadataState.METADATA_AVAILABLE);
        }
        if (upToDate) {
            now.add(Apptimize.MetadataState.METADATA_UP_TO_DATE);
        }
        if (refreshing) {
            now.add(Apptimize.MetadataState.REFRESHING_METADATA);
        }
        if (!now.equals(metadataState)) {
            metadataState = now;
            // The listeners get a copy, so nothing they do to it changes the set this compares
            // against.
            TaskRunner.post(executor, new NotifyMetadataStateTask(this, EnumSet.copyOf(now)));
        }
    }

    @Override
    public void onEnrolled(Sample sample) {
        for (Apptimize.OnTestEnrollmentChangedListener listener : enrollmentListeners) {
            TaskRunner.post(executor, new EnrollmentNotifyTask(this, listener, new ApptimizeTestInfo(sample)));
        }
    }

    @Override
    public void onUnenrolled(Sample sample, Apptimize.UnenrollmentReason reason) {
        for (Apptimize.OnTestEnrollmentChangedListener listener : enrollmentListeners) {
            TaskRunner.post(executor, new UnenrollmentNotifyTask(this, listener, new ApptimizeTestInfo(sample), reason));
        }
    }

    @Override
    public void onForeground(Activity activity) {
        // Whether metadata will be refreshed is decided now, not when the task runs, and reading
        // it needs sync, which the facade sets after construction.
        TaskRunner.post(executor, new ForegroundNotifyTask(this, config.getState().isEnabled() && sync.canDownload()));
    }

    @Override
    public void onBackground() {
    }

    /** The enrollment last told to the bus (null until one is computed). */
    EnrollmentState getEnrollmentState() {
        return current;
    }

    MetaMetaData getMetaMetaData() {
        return stateSyncManager.getCurrentRecord();
    }

    List<Long> getEnrolledIds() {
        // A new list, so the caller may change it without touching the manager's ids.
        return new ArrayList<Long>(stateSyncManager.getLoadedIds());
    }

    /** What the app is told of the enrolled variant with this id, or null. */
    Object getTestInfo(long id) {
        // Each step may be null: no enrollment yet, no store, or no sample with this id all give
        // null.
        EnrollmentState state = getEnrollmentState();
        MetadataTree store = state != null ? state.getStore() : null;
        Sample sample = store != null ? store.findSample(id) : null;
        return sample != null ? new ApptimizeTestInfo(sample) : null;
    }

    /** Writes the enrolled ids and what is known of them to the diagnostic log (DebugLogTask). */
    void logEnrollments(List<Long> ids, List<Object> infos) {
        FileLogger.logEvent(TAG, ids, infos, null);
    }

    /** The view tree is told of each enrollment change. */
    void addListener(ActivityTreeListener listener) {
        treeListeners.add(listener);
    }

    /** A screen's matchers are shown. */
    void add(List<Component> matchers) {
        onScreen.add(matchers);
    }

    /** A screen's or an object's matchers are gone. */
    void unregister(List<Component> matchers) {
        // Removes the first registered list equal to this one, since List.remove compares with
        // equals.
        onScreen.remove(matchers);
    }
}
