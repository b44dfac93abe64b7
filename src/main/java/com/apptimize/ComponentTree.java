/*
 * Keeps the component roots and matcher lists that describe activities, tracked views and other
 * objects, in weak caches keyed by those instances. The constructor wires a view watcher, a
 * property registry filled with default binders, a proxy factory, an event reporter and lifecycle
 * listeners. Later, node and matcher getters create cache entries lazily and reuse them. Most
 * entry points first ask the dispatcher to check the current activity or state. Refreshes, updates
 * and show or dismiss handling are handed to the dispatcher as tasks.
 */
package com.apptimize;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComponentTree {
    static final String logTag = ComponentTree.class.getSimpleName();
    public static boolean debugMode;
    /**
     * The activity and object caches are built with true and the view cache with false; each cache
     * holds a root node and a matcher list per key.
     */
    private final WeakCache<Activity> activityNodes;
    final WeakCache<Object> objectNodes;
    WeakCache<TrackedView> viewNodes;
    final ActivityEventBus callbacks;
    final EventReporter reporter;
    ViewWatcher viewWatcher;
    private ViewPropertyRegistry registry;
    private final ViewTreeHook hooks;
    final ViewProxyFactory viewProxies;
    ImageLoader resourceProvider;
    /**
     * Records, per object, whether its activity was enabled when recordActivity ran. WeakHashMap
     * drops an entry once its key is no longer strongly reachable.
     */
    final Map<Object, Boolean> activeFlags = new WeakHashMap<>();
    /**
     * When true, only activities that DeviceAppUtils reports as explicitly enabled are described
     * or recorded as enabled; otherwise every activity counts as enabled.
     */
    final boolean activityFilterEnabled;
    final ActivityRunner dispatcher;
    /**
     * This session state is handed to every root created by the three node getters and applied to
     * a root when listeners are attached.
     */
    SessionState sessionState = SessionState.create();
    private TreeDelegate delegate;

    /**
     * Installs the built-in binders in a fixed sequence. The text and image binders also receive
     * the image loader's Resources, and the image and background binders receive the loader
     * itself.
     */
    private static void registerDefaults(ViewPropertyRegistry registry, ImageLoader resourceProvider) {
        Resources resources = resourceProvider.getResources();
        TextViewBinder.register(registry, resources);
        ImageBinder.register(registry, resources, resourceProvider);
        SearchViewBinder.registerSearchView(registry);
        AdapterViewBinder.register(registry);
        LayoutHelper.attachLayout(registry);
        TabBinder.register(registry);
        ToolbarBinder.register(registry);
        CompoundButtonBinder.registerCheckBox(registry);
        ToggleBinder.register(registry);
        TimePickerBinder.register(registry);
        DialogBinder.register(registry);
        BackgroundBinder.register(registry, resourceProvider);
    }

    public ComponentTree(ClassLoader loader, LifecycleSource lifecycleSource, DashboardChannel variables, ClientConfig clientConfig, ActivityEventBus callbacks, ActivityRunner dispatcher, ImageLoader resourceProvider, boolean filterActivities) {
        boolean flag = debugMode;
        activityNodes = new WeakCache<>(true);
        objectNodes = new WeakCache<>(true);
        viewNodes = new WeakCache<>(false);
        this.dispatcher = dispatcher;
        this.resourceProvider = resourceProvider;
        this.callbacks = callbacks;
        this.viewWatcher = new ViewWatcher(dispatcher, clientConfig);
        // The watcher forwards its events to this tree through the adapter added here.
        this.viewWatcher.addListener(new ViewListenerAdapter(this));
        this.registry = new ViewPropertyRegistry();
        // Hooks need this tree, and the proxy factory needs both the registry and the hooks, so
        // these are created in this order. The registry then receives the factory before the
        // default binders are registered into it.
        this.hooks = new ViewTreeHook(this);
        this.viewProxies = new ViewProxyFactory(loader, this.registry, dispatcher, this.hooks, clientConfig);
        this.activityFilterEnabled = filterActivities;
        this.registry.setProxyFactory(this.viewProxies);
        registerDefaults(this.registry, resourceProvider);
        // The reporter has to exist before the image loader is given it as listener below, and
        // before variables or refreshes can use it.
        this.reporter = new EventReporter(this, variables, clientConfig.getSettings(), dispatcher);
        // Lifecycle and variable hookups are optional: a null source or channel simply skips them.
        if (lifecycleSource != null) {
            lifecycleSource.addObserver(new ActivityEventListener(this));
        }
        if (variables != null) {
            variables.setHandler(getDelegate());
        }
        resourceProvider.setListener(this.reporter);
        // A non-forced refresh is queued at construction only when an enrollment state already
        // exists.
        if (callbacks.getEnrollmentState() != null) {
            scheduleRefresh(false);
        }
        callbacks.addListener(new ActivityTreeListener(this));
        // View event tracking needs both method hooking support and a non-null lifecycle source.
        if (MethodHooker.isSupported()) {
            if (lifecycleSource != null) {
                lifecycleSource.addViewEventListener(new ViewEventTracker(this));
            }
        }
        if (flag) {
            Completion.flag = !Completion.flag;
        }
    }

    private void scheduleRefresh(boolean force) {
        dispatcher.enqueue(new TreeRefreshTask(this, force));
    }

    /**
     * Returns the activity's own node first, then the nodes of tracked views. Object nodes are not
     * included, and a filtered-out activity yields an empty array.
     */
    public JSONArray describeActivity(Activity activity) {
        boolean flag = debugMode;
        dispatcher.checkActivity(activity);
        dispatcher.checkState();
        JSONArray array = new JSONArray();
        if (isActivityEnabled(activity)) {
            array.put(getActivityNode(activity).toJson());
            for (ComponentRoot componentRoot : viewNodes.nodes()) {
                array.put(componentRoot.toJson());
                if (flag) {
                    break;
                }
            }
        }
        return array;
    }

    /**
     * Lazily creates the activity's root and caches it, so later calls for the same activity
     * return the same instance.
     */
    ComponentRoot getActivityNode(Activity activity) {
        dispatcher.checkActivity(activity);
        dispatcher.checkState();
        ComponentRoot componentRoot = activityNodes.getNode(activity);
        if (componentRoot != null) {
            return componentRoot;
        }
        componentRoot = ComponentRoot.forActivity(activity, sessionState, viewProxies);
        activityNodes.putNode(activity, componentRoot);
        return componentRoot;
    }

    /**
     * Same lookup-or-create pattern keyed by the tracked view. The activity and view are only used
     * when the root is first created, and unlike the activity variant no activity check is made.
     */
    ComponentRoot getViewNode(Activity activity, TrackedView trackedView, View view) {
        dispatcher.checkState();
        ComponentRoot componentRoot = viewNodes.getNode(trackedView);
        if (componentRoot != null) {
            return componentRoot;
        }
        componentRoot = ComponentRoot.forView(trackedView, activity, view, sessionState, viewProxies);
        viewNodes.putNode(trackedView, componentRoot);
        return componentRoot;
    }

    /**
     * Keyed by the object alone; the view and index only matter on the first call, and later calls
     * ignore them.
     */
    ComponentRoot getObjectNode(Object obj, View view, Integer index) {
        dispatcher.checkState();
        ComponentRoot componentRoot = objectNodes.getNode(obj);
        if (componentRoot != null) {
            return componentRoot;
        }
        componentRoot = ComponentRoot.forObject(obj, view, index, sessionState, viewProxies);
        objectNodes.putNode(obj, componentRoot);
        return componentRoot;
    }

    /**
     * Matcher lists are cached like nodes. On a miss, MethodLookupCache is searched with
     * strings[1] and the activity's class, and the result is wrapped in a RootComponentList bound
     * to this tree.
     */
    final List<Component> getActivityMatchers(Activity activity) {
        dispatcher.checkActivity(activity);
        dispatcher.checkState();
        List<Component> list = activityNodes.getMatchers(activity);
        if (list != null) {
            return list;
        }
        Component matcher = MethodLookupCache.find(strings[1], activity.getClass(), null);
        list = new RootComponentList(this, matcher);
        activityNodes.putMatchers(activity, list);
        return list;
    }

    List<Component> getViewMatchers(Activity activity, TrackedView trackedView) {
        dispatcher.checkState();
        List<Component> list = viewNodes.getMatchers(trackedView);
        if (list != null) {
            return list;
        }
        // The view lookup passes both the tracked target's class and the activity's class.
        list = new RootComponentList(this, MethodLookupCache.find(strings[5], trackedView.getTarget().getClass(), activity.getClass()));
        viewNodes.putMatchers(trackedView, list);
        return list;
    }

    List<Component> getObjectMatchers(Object obj, Integer index) {
        dispatcher.checkState();
        List<Component> list = objectNodes.getMatchers(obj);
        if (list != null) {
            return list;
        }
        // The object lookup also passes the index, which only has an effect on the first call for
        // an object.
        Component matcher = MethodLookupCache.find(strings[0], obj.getClass(), null, index);
        list = new RootComponentList(this, matcher);
        objectNodes.putMatchers(obj, list);
        return list;
    }

    /**
     * Returns the tracked targets themselves, not their roots.
     */
    public List<Object> getViewObjects() {
        boolean flag = debugMode;
        List<Object> list = new ArrayList<>();
        for (TrackedView trackedView : viewNodes.keys()) {
            list.add(trackedView.getTarget());
            if (flag) {
                break;
            }
        }
        return list;
    }

    /**
     * Nodes are returned in order: activities, then views, then objects.
     */
    final List<ComponentRoot> getAllNodes() {
        List<ComponentRoot> list = new ArrayList<>();
        list.addAll(activityNodes.nodes());
        list.addAll(viewNodes.nodes());
        list.addAll(objectNodes.nodes());
        return list;
    }

    /**
     * Must be called on the UI thread. It queues a forced refresh, whereas the constructor queues
     * a non-forced one.
     */
    final void refresh() {
        dispatcher.checkUiThread();
        scheduleRefresh(true);
    }

    final void scheduleUpdate() {
        dispatcher.dispatchCallback(new UpdateTask(this));
    }

    /**
     * The reporter's metadata is set before parsing, and reporter.update runs even when parsing
     * fails. On JSONException the error is logged and nothing is loaded.
     */
    void applyConfig(Activity activity, JSONObject config) {
        dispatcher.checkActivity(activity);
        dispatcher.checkState();
        this.reporter.setMetadata(config.optString(strings[4]));
        try {
            List entries = ConfigParser.parse(config.getJSONArray(strings[3]));
            // The resource provider loads the parsed entries and receives a task carrying the
            // current session id and the same entry list.
            resourceProvider.load(entries, new ConfigApplyTask(this, sessionState.getId(), entries));
        } catch (JSONException e) {
            Logger.logError(logTag, strings[2], e);
        }
        this.reporter.update();
    }

    private void sendReport(JSONObject json) {
        this.reporter.report(json);
    }

    /**
     * Listener registration is skipped when the view has no tree observer, and state application
     * is skipped when no root is given. The reporter is updated in every case.
     */
    void attachListeners(ComponentRoot componentRoot, View view) {
        dispatcher.checkState();
        ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
        if (viewTreeObserver != null) {
            viewTreeObserver.addOnGlobalLayoutListener(new LayoutListener(this));
            viewTreeObserver.addOnScrollChangedListener(new ScrollListener(this));
        }
        if (componentRoot != null) {
            componentRoot.applyState(this.sessionState);
        }
        this.reporter.update();
    }

    final void flush() {
        this.reporter.update();
    }

    final void onActivityResume(Activity activity) {
        dispatcher.onResume(activity);
        dispatcher.dispatchCallback(new ViewTrackingListener(this));
        reporter.track();
    }

    /**
     * Only unregisters a matcher list that was created earlier; an activity never queried for
     * matchers leaves the callbacks untouched.
     */
    final void releaseActivity(Activity activity) {
        List list = activityNodes.getMatchers(activity);
        if (list != null) {
            callbacks.unregister(list);
        }
    }

    void dropActivity(Activity activity) {
        dispatcher.onPause(activity);
    }

    /**
     * Stores the enabled result as it stood at recording time.
     */
    void recordActivity(Object obj, Activity activity) {
        activeFlags.put(obj, Boolean.valueOf(isActivityEnabled(activity)));
    }

    /**
     * Same rule as releaseActivity, keyed by the object.
     */
    void releaseObject(Object obj) {
        List list = objectNodes.getMatchers(obj);
        if (list != null) {
            callbacks.unregister(list);
        }
    }

    final void scheduleObject(Object obj, View view, Integer index) {
        dispatcher.dispatchCallback(new ObjectShowListener(this, obj, view, index));
    }

    void releaseObjectNodes(Object obj) {
        List<Component> list = objectNodes.getMatchers(obj);
        if (list != null) {
            callbacks.unregister(list);
        }
    }

    void scheduleView(TrackedView trackedView, View view) {
        dispatcher.dispatchCallback(new PopupShowListener(this, trackedView, view));
    }

    /**
     * The dismiss callback is dispatched whether or not matchers existed for the view.
     */
    void releaseView(TrackedView trackedView) {
        List<Component> list = viewNodes.getMatchers(trackedView);
        if (list != null) {
            callbacks.unregister(list);
        }
        dispatcher.dispatchCallback(new PopupDismissCallback(this, trackedView));
    }

    final boolean isActivityEnabled(Activity activity) {
        if (this.activityFilterEnabled) {
            return DeviceAppUtils.isExplicitlyEnabled(activity);
        }
        return true;
    }

    /**
     * Created on first use and then reused; the constructor already calls this when a variables
     * channel is given.
     */
    public TreeDelegate getDelegate() {
        if (this.delegate == null) {
            this.delegate = new TreeDelegate(this);
        }
        return this.delegate;
    }

    private static final String[] strings;

    // Decodes the obfuscated string table.
    static {
        String[] encoded = {"", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        // Each character is XORed with one of five keys chosen by its position modulo 5, so
        // positions 0, 5 and 10 share a key. Each result is interned.
        for (int slot = 0; slot < encoded.length; slot++) {
            char[] chars = encoded[slot].toCharArray();
            int pos = 0;
            while (pos < chars.length) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 75;
                        break;
                    case 1:
                        key = 68;
                        break;
                    case 2:
                        key = 43;
                        break;
                    case 3:
                        key = 86;
                        break;
                    default:
                        key = 81;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
                pos++;
            }
            decoded[slot] = new String(chars).intern();
        }
        strings = decoded;
    }
}
