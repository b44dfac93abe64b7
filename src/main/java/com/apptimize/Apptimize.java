/*
 * Static facade the host app calls. setup builds every part once per Application, each after the
 * parts it needs, and keeps them in static fields that the other entries read. The public entries
 * then forward to those parts: listener registration to the bus's lists, events and the user id to
 * EventQueue, attributes to the value store, holds to NetworkMonitor and resets to SyncManager.
 * The fields are null before setup, so the other public entries need it to have run first. setup
 * is synchronized, so two threads starting the library at once make one set of parts.
 */
package com.apptimize;

import android.app.Application;
import android.content.Context;

import org.json.JSONException;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** The library's facade: the app starts the library here and listens to it through the nested listeners. */
public final class Apptimize {
    static final String TAG = Apptimize.class.getSimpleName();

    static int flowFlag;
    static int h;

    // The parts the start made and joined, for the app's Application.
    private static Application application;
    static ClientConfig config;
    static ConnectionManager connections;
    static ServiceClient serviceClient;
    static StoreHandle database;
    static StoreHandle store;
    static ExperimentManager experiments;
    static CacheEntryStore values;
    static NetworkMonitor network;
    static ImageLoader images;
    static ExperimentCache diagnostics;
    static ActivityEventBus bus;
    static RuleContext context;
    static StateSyncManager stateSync;
    static ViewHooks hooks;
    static EventCollector lifecycle;
    static AppStateMonitor appState;
    static ActivityRunner runner;
    static ComponentTree tree;
    static EventQueue events;
    static SyncManager sync;
    static SessionCoordinator sessions;
    static ChannelConnection channel;

    private Apptimize() {
    }

    /**
     * Starts the library for the app: makes its parts, joins them, registers the activity lifecycle callbacks,
     * downloads the metadata from the server the options name and connects to the dashboard's channel if they
     * name one. A second call for the same app does nothing.
     */
    public static synchronized void setup(Context appContext, ApptimizeOptions options) {
        // Keyed on the Application, so any context of the same app counts as the same start.
        Application app = (Application) appContext.getApplicationContext();
        // A different Application does not return here: setup runs again and replaces every static
        // part.
        if (application == app) {
            return;
        }
        application = app;
        // Only the image loader gets this shared pool.
        ExecutorService pool = SchedulerHolder.executor;
        config = new ClientConfig(app, options);
        connections = new ConnectionManager(config.getEnvironment().isPrimaryProcess());
        serviceClient = new ServiceClient(connections, app, config.getDispatcher());
        // The manager and the client point at each other, so attach waits for the client's
        // construction, and bind comes after both are joined.
        connections.attach(serviceClient);
        serviceClient.bind();

        // A pool of one thread with an unbounded queue, so the database's work runs one task at a
        // time, in the order it was submitted.
        database = DatabaseHelper.getInstance(app, StorageMode.PRIMARY,
                new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>()));
        store = database;
        try {
            // Beginning and ending a transaction at once proves the database opens before any part
            // stores through it.
            database.getDatabase().getTransaction().end();
        } catch (RuntimeException e) {
            // The database can't be opened: the parts keep their state in memory only.
            config.getErrorReporter().report(TaskPriority.ERROR, e);
            // Turned off before any part is made, so each part sees it from its construction.
            config.getSettings().persistent = false;
            store = new UnopenedStore((DatabaseHelper) database.getDatabase());
        }
        // Every part from here gets store, so all of them use the fallback when the database
        // failed.
        experiments = new ExperimentManager(store, config);
        values = new CacheEntryStore(store, config);
        network = new NetworkMonitor(app, null, config);
        images = new ImageLoader(app, new TaskRunner(), pool, network, config);
        diagnostics = new ExperimentCache(app, config, true, false);
        ExperimentCache.deleteStaleFiles(app, config);
        diagnostics.sendPendingEvents(config);
        new SystemInfo(config).report(Thread.currentThread().getName());

        // The bus is made before StateSyncManager because the manager is built with it; setParts
        // below then joins them the other way.
        bus = new ActivityEventBus(config);
        // Each evaluation reads the values stored now (a copy taken under the store's lock), whatever was set,
        // loaded or mirrored in since the start.
        context = new RuleContext(new AbstractMap<String, Object>() {
            @Override
            public Set<Map.Entry<String, Object>> entrySet() {
                return values.filter(entry -> true).entrySet();
            }
        }, null, null, 0);
        String installId = config.getEnvironment().getInstallId();
        stateSync = new StateSyncManager(new MetaMetaDataManager(store, config, false), store, store,
                Arrays.asList(images, new PassThroughPreprocessor()), bus, new DataStore(),
                new TimeSource(config.getClock()), app.getPackageName(), config.getEnvironment().getBuildId(),
                installId, config, config.getSessionInfo());
        // From here the manager's callbacks reach the bus, so no metadata may be submitted before
        // this line.
        bus.setParts(stateSync, experiments, context);

        hooks = new ViewHooks(images);
        lifecycle = new EventCollector(hooks);
        // Registered on the Application, so the lifecycle steps of every activity from now on
        // reach lifecycle, on which the state monitor and the component tree are built.
        app.registerActivityLifecycleCallbacks(new HubLifecycleCallbacks(lifecycle));
        appState = new AppStateMonitor(lifecycle, config, diagnostics);
        // The bus and, below, the session coordinator hear the monitor's foreground and background
        // changes.
        appState.addListener(bus);
        runner = new ActivityRunner();
        DashboardLink dashboard = new DashboardLink(images, stateSync);
        tree = new ComponentTree(app.getClassLoader(), lifecycle, dashboard, config, bus, runner, images, false);
        // onLoggingEnabled calls initialize again with the parts kept here, so it needs setup to
        // have run.
        FileLogger.initialize(config, app, bus, tree);
        events = new EventQueue(config, store);

        sync = new SyncManager(config, network, diagnostics, bus,
                new CohortSync(new SettingsStore(network, store, config)), context);
        // The bus reads sync when the app comes to the foreground, so it is set straight after
        // sync is made.
        bus.sync = sync;
        sessions = new SessionCoordinator(config, sync, events, serviceClient);
        appState.addListener(sessions);
        // Without a server URL the coordinator is still made and registered, but it is not started
        // here.
        if (config.getSettings().getServerUrl() != null) {
            sessions.start();
        }
        // Cleared first so that, on a setup for another app with no channel URL, the field no
        // longer names the earlier app's channel.
        channel = null;
        if (config.getSettings().getChannelUrl() != null) {
            channel = new ChannelConnection(config.getSettings().getChannelUrl(), new SocketConnectionFactory(), dashboard, config);
            // The link gets the channel before connect is called.
            dashboard.setChannel(channel);
            channel.connect();
        }
    }

    /** Registers one of the app's listeners; they are called on the main thread. */
    public static void addOnTestRunListener(OnTestRunListener listener) {
        bus.testRunListeners.add(listener);
    }

    public static void addOnTestEnrollmentChangedListener(OnTestEnrollmentChangedListener listener) {
        bus.enrollmentListeners.add(listener);
    }

    public static void addOnExperimentRunListener(OnExperimentRunListener listener) {
        bus.experimentRunListeners.add(listener);
    }

    public static void addOnExperimentsProcessedListener(OnExperimentsProcessedListener listener) {
        bus.processedListeners.add(listener);
    }

    public static void addMetadataStateChangedListener(MetadataStateChangedListener listener) {
        bus.metadataListeners.add(listener);
    }

    /** Keeps an event the app built for the next upload, which is made when the app goes to the background. */
    public static void queueEvent(BaseEvent event) throws JSONException {
        events.add(event);
    }

    /** The user id the uploads carry. */
    public static void setUserId(String userId) {
        events.setUserId(userId);
    }

    /** Sets the app's attribute values that targeting rules read; a null value removes one. */
    public static void setAttributes(Map<String, Object> attributes) {
        // Stored under the global namespace of the same store the rule context's map reads.
        values.store(KeyNamespace.GLOBAL, attributes);
    }

    /** Holds the metadata downloads (true) or lets them run again (false). */
    public static void holdDownloads(boolean hold) {
        network.updateRunning(hold);
    }

    /** Starts over: forgets what was downloaded and downloads the metadata whole. */
    public static void resetMetadata() {
        sync.reset();
    }

    /** Turns the library off for the rest of the app's run. */
    static void reportDisabled(String reason) {
        Logger.warn(TAG, reason);
        // Guarded because this may be called before setup has made config; then only the warning
        // is written.
        if (config != null) {
            config.getState().setEnabled(false);
        }
    }

    /** The server asked for the diagnostic file log: it is switched on, for the parts the start made. */
    static void onLoggingEnabled() {
        BehaviourFlags.fileLogging = true;
        // application, bus and tree are null before setup, so this relies on setup having run.
        FileLogger.initialize(config, application, bus, tree);
        FileLogger.enable();
    }

    public interface OnTestRunListener {
        void onTestRun(ApptimizeTestInfo testInfo, IsFirstTestRun isFirstTestRun);
    }

    public interface OnTestEnrollmentChangedListener {
        void onEnrolledInTest(ApptimizeTestInfo testInfo);

        void onUnenrolledInTest(ApptimizeTestInfo testInfo, UnenrollmentReason reason);
    }

    public interface OnExperimentRunListener {
        void onExperimentRun(String experimentName, String variantName, boolean firstRun);
    }

    public interface OnExperimentsProcessedListener {
        void onExperimentsProcessed();
    }

    public interface MetadataStateChangedListener {
        /**
         * The bus calls it on foreground with whether the library is enabled and SyncManager can
         * download.
         */
        void onApptimizeForegrounded(boolean willRefreshMetadata);

        /**
         * The bus calls it with a copy of the flag set, and only when the set changes.
         */
        void onMetadataStateChanged(EnumSet<MetadataState> state);
    }

    public enum IsFirstTestRun {
        YES, NO
    }

    public enum UnenrollmentReason {
        EXPERIMENT_WINNER_SELECTED, EXPERIMENT_STOPPED, VARIANT_CHANGED, OTHER
    }

    public enum MetadataState {
        METADATA_AVAILABLE, METADATA_UP_TO_DATE, REFRESHING_METADATA
    }
}
