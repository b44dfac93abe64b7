/*
 * Mirrors one Android view as a node in a tree of trackers, holding the view only weakly and
 * keeping child trackers for the trackable children of a ViewGroup. Each node derives its
 * SessionState by resolving its owner's state against a descriptor of its own view, then pushes
 * that state down to its children, reports config names to the tree hook and registers a change
 * listener. Expected binding values are held per node: they are written back to the view when it
 * drifts, overlaid onto the JSON snapshot built by toJson, and reapplied when onMethodCall reports
 * a call on a bound property. attach applies state first and only then builds the child list,
 * while refreshChildren rebuilds that list and clears bindings on old nodes missing from the new
 * subtree.
 */
package com.apptimize;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewTracker implements TrackedNode {
    /**
     * Position of the view among its parent's children; feeds describeView and, after
     * construction, is reassigned only by updateParent while unfrozen.
     */
    private Integer index;
    final ViewPropertyRegistry registry;
    /**
     * Weak, so the tracker does not keep the view alive; every method that needs the view returns
     * early or yields an empty result once it is collected.
     */
    private final WeakReference<View> viewRef;
    private Trackable owner;
    private final ViewProxyFactory factory;
    private final ActivityRunner dispatcher;
    private final ViewTreeHook hook;
    /**
     * Values each binding is expected to hold: applyBindings writes them back when the view
     * drifts, attachValues reports them in JSON, and applyBinding reapplies one on demand.
     */
    Map<BindingFactory<?, ?, ?>, Object> expectedValues;
    SessionState state;
    private List<TrackedNode> children;
    /**
     * Once set by freeze, updateParent keeps the current owner and index and restore skips this
     * node unless forced; nothing shown clears it.
     */
    private boolean frozen = false;
    private Integer lastVersion = null;
    /**
     * Replaced with the state's actions on each applyState and read by fireStartActions and
     * fireStopActions.
     */
    private List<ActionEntry> actions = new ArrayList();
    /**
     * True while applyBindings runs; onMethodCall ignores calls reported during that time.
     */
    boolean updating = false;
    /**
     * Bindings whose onMethodCall handling is in progress, so a call reported for the same binding
     * from inside that handling is ignored instead of recursing.
     */
    private Set<BindingFactory<?, ?, ?>> pendingKeys = new HashSet();
    static final String TAG;

    /**
     * Collaborators come from the factory; the child list stays empty until attach or
     * refreshChildren fills it.
     */
    public ViewTracker(View view, Trackable owner, Integer index, ViewProxyFactory factory) {
        boolean flag = ViewProxyFactory.flag;
        this.viewRef = new WeakReference(view);
        this.owner = owner;
        this.index = index;
        this.expectedValues = new HashMap();
        this.factory = factory;
        this.registry = factory.getBindingRegistry();
        this.dispatcher = factory.getActivityRunner();
        this.hook = factory.getViewTreeHook();
        this.children = new ArrayList();
        this.state = SessionState.empty();
        if (flag) {
            BaseTask.flag = !BaseTask.flag;
        }
    }

    @Override
    public void attach() {
        // State is applied before children are collected, so on a fresh node this refresh reaches
        // no children, since the list is still the empty one from the constructor.
        this.refresh();
        this.children = this.collectChildren();
    }

    @Override
    public void updateParent(Trackable owner, Integer index) {
        if (!this.frozen) {
            this.owner = owner;
            this.index = index;
        }

        // Refreshes even when frozen, so a frozen node still recomputes its state under its old
        // owner and index.
        this.refresh();
    }

    @Override
    public void freeze() {
        this.frozen = true;
    }

    /**
     * Resolves the owner's current state against this view's descriptor, with a walker that sees
     * the registry, the view and the expected values; a collected view yields an empty state.
     */
    private SessionState buildState() {
        View view = this.viewRef.get();
        if (view == null) {
            return SessionState.empty();
        }

        return this.owner.getState().resolve(this.describeView(view), new JsonViewWalker(this.registry, view, this.expectedValues));
    }

    @Override
    public void refresh() {
        this.applyState(this.buildState());
    }

    private void applyState(SessionState newState) {
        boolean flag = ViewProxyFactory.flag;
        // Skips all work when both old and new state are empty, so untouched views log nothing,
        // leave their children alone and get no listener.
        if (this.state.isEmpty() && newState.isEmpty()) {
            return;
        }

        // Logged before the swap, so the count is that of the previous state's configs.
        TraceLog.logView(stringTable[25] + this.index + stringTable[26] + this.state.getConfigs().size(), this.viewRef.get());
        this.state = newState;
        // Children built by collectChildren get this node as owner, so storing the new state
        // before refreshing them lets them resolve against it.
        for (TrackedNode child : this.children) {
            child.refresh();
            if (flag) {
                break;
            }
        }

        for (Config config : this.state.getConfigs()) {
            TraceLog.logConfig(stringTable[24], config);
            this.hook.track(config.getName());
            if (flag) {
                break;
            }
        }

        this.actions = this.state.getActions();
        this.attachListener();
        this.lastVersion = newState.getVersion();
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return this.buildJson();
    }

    /**
     * Builds a node for each trackable child of a ViewGroup, with this tracker as owner and the
     * child's index among all group children, so with children [untrackable A, trackable B] B gets
     * index 1; a non-group or collected view gives an empty list.
     */
    protected List<TrackedNode> collectChildren() {
        boolean flag = ViewProxyFactory.flag;
        ArrayList list = new ArrayList();
        View view = this.viewRef.get();
        if (view == null) {
            return list;
        }

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int childCount = group.getChildCount();
            int i = 0;
            do {
                if (i >= childCount) {
                    return list;
                }

                if (this.factory.isTrackable(group.getChildAt(i)) || flag) {
                    list.add(this.factory.createNode(group.getChildAt(i), this, Integer.valueOf(i)));
                }

                i++;
            } while (!flag);
        }

        return list;
    }

    @Override
    public void refreshChildren() {
        boolean flag = ViewProxyFactory.flag;
        // The old list is kept so that nodes which dropped out can be restored once the new tree
        // is known.
        List<TrackedNode> previous = this.children;
        this.children = this.collectChildren();
        // Every node in the new subtree goes into retained; each old child is then restored
        // without force, and an old node not found in that set has its bindings cleared, as do its
        // own children that are not in the set.
        HashSet<Trackable> retained = new HashSet<>();
        this.collectDescendants(retained);
        for (TrackedNode child : previous) {
            child.restore(false, retained);
            if (flag) {
                break;
            }
        }
    }

    @Override
    public void collectDescendants(Set<Trackable> set) {
        boolean flag = ViewProxyFactory.flag;
        for (TrackedNode child : this.children) {
            set.add(child);
            child.collectDescendants(set);
            if (flag) {
                break;
            }
        }
    }

    private JSONObject buildJson() throws JSONException {
        boolean flag = ViewProxyFactory.flag;
        // Must run on the UI thread, checked before the view is read.
        this.dispatcher.checkUiThread();
        View view = this.viewRef.get();
        if (view == null) {
            return new JSONObject();
        }

        JSONObject json = this.buildViewJson(view);
        JSONArray childJson = new JSONArray();
        JSONArray bindings = this.registry.describe(view);
        // Expected values are overlaid onto the described bindings before the empty check and
        // before the array goes into the result.
        this.attachValues(view, bindings);
        if (bindings.length() == 0) {
            Logger.debug(TAG, stringTable[2] + view.getClass().getName());
        }

        // Children serialise recursively in list order, so the JSON tree follows the current child
        // list rather than the live view hierarchy.
        for (TrackedNode child : this.children) {
            childJson.put(child.toJson());
            if (flag) {
                break;
            }
        }

        json.put(stringTable[3], childJson);
        json.put(stringTable[4], bindings);
        return json;
    }

    /**
     * For each described binding, finds its BindingFactory by the name stored in the entry and
     * writes a reported value: the expected value if one is held for that factory, otherwise the
     * entry's own value.
     */
    private void attachValues(View view, JSONArray bindings) throws JSONException {
        boolean flag = ViewProxyFactory.flag;
        int i = 0;
        while (i < bindings.length()) {
            JSONObject binding = bindings.getJSONObject(i);
            BindingFactory key = this.registry.find(view, binding.getString(stringTable[23]));
            Object value;
            if (this.expectedValues.containsKey(key)) {
                value = this.expectedValues.get(key);
                if (flag) {
                    value = binding.get(stringTable[22]);
                }
            } else {
                value = binding.get(stringTable[22]);
            }

            binding.put(stringTable[21], value);
            i++;
            if (flag) {
                break;
            }
        }
    }

    @Override
    public SessionState getState() {
        return this.state;
    }

    @Override
    public List<Component> getPath() {
        View view = this.viewRef.get();
        if (view == null) {
            return new ArrayList();
        }

        // Appends to the list returned by the owner, so the owner must hand back a fresh mutable
        // list; the result ends with this view's descriptor.
        List path = this.owner.getPath();
        path.add(this.describeView(view));
        return path;
    }

    /**
     * Combines the view's runtime class with this node's index; the same descriptor is used both
     * to resolve state and to build the path.
     */
    protected Component describeView(View view) {
        return MethodLookupCache.find(stringTable[20], view.getClass(), null, this.index);
    }

    private JSONObject buildViewJson(View view) throws JSONException {
        // Left and top are shifted by this offset, while width and height are reported as the view
        // gives them.
        Point offset = ViewUtils.getOffset(view);
        JSONObject json = new JSONObject();

        // The text form of the view is included only when this behaviour flag is on, quoted as a
        // JSON string.
        if (BehaviourFlags.includeDescription) {
            json.put(stringTable[10], JSONObject.quote(view.toString()));
        }

        json.put(stringTable[11], view.getLeft() + offset.x);
        json.put(stringTable[16], view.getClass().getName());
        json.put(stringTable[8], Component.toJson(this.getPath()));
        json.put(stringTable[13], this.getTraits(view));
        json.put(stringTable[17], this.buildBindings(view));
        json.put(stringTable[7], view.getWidth());
        json.put(stringTable[15], view.getTop() + offset.y);
        json.put(stringTable[14], view.getHeight());
        json.put(stringTable[9], ViewUtils.isHidden(view));
        // The clip setting is reported only for ViewGroups.
        if (view instanceof ViewGroup) {
            json.put(stringTable[12], ViewClipUtils.getClipChildren((ViewGroup) view));
        }

        return json;
    }

    private JSONObject buildBindings(View view) throws JSONException {
        return new ScrollPositionJson(this, view);
    }

    protected JSONArray getTraits(View view) {
        // Only clickability is reported; a non-clickable view gets an empty array.
        JSONArray traits = new JSONArray();
        if (view.isClickable()) {
            traits.put(stringTable[5]);
        }

        return traits;
    }

    @Override
    public void restore(boolean force, Set<Trackable> retained) {
        boolean flag = ViewProxyFactory.flag;
        // A frozen node ignores a non-forced restore, and its children are skipped along with it.
        if (this.frozen && !force) {
            return;
        }

        if (!retained.contains(this)) {
            this.clearBindings();
        }

        // Children are always restored without force, even when this call was forced, so a forced
        // restore does not reach frozen descendants.
        for (TrackedNode child : this.children) {
            child.restore(false, retained);
            if (flag) {
                break;
            }
        }
    }

    void clearBindings() {
        // An empty exclusion set means every expected value is checked and rewritten if it
        // differs.
        this.applyBindings(Collections.emptySet());
    }

    // Writes each expected value back to the view when its current value differs,
    // skipping the bindings in the given collection.
    private void applyBindings(Collection<BindingFactory> excluded) {
        boolean flag = ViewProxyFactory.flag;
        this.dispatcher.checkUiThread();
        View view = this.viewRef.get();
        if (view == null) {
            return;
        }

        // The prior value is saved and restored in finally, so a nested call does not clear an
        // outer call's flag and an exception cannot leave it set.
        boolean wasUpdating = this.updating;
        this.updating = true;
        try {
            if (!this.expectedValues.isEmpty()) {
                for (Map.Entry<BindingFactory<?, ?, ?>, Object> entry : this.expectedValues.entrySet()) {
                    BindingFactory key = entry.getKey();
                    if (excluded.contains(key) && !flag) {
                        continue;
                    }

                    // Defaults to true, so a binding whose current value cannot be read is still
                    // written.
                    boolean changed = true;
                    try {
                        if (ValueUtils.isEqual(key.readValue(view), entry.getValue())) {
                            changed = false;
                        }
                    } catch (BindingException ex) {
                        Logger.error(TAG, stringTable[18] + key.getName(), ex);
                    } catch (JSONException ex) {
                        Logger.error(TAG, stringTable[19] + key.getName(), ex);
                    }

                    if (changed) {
                        // The write is posted to the view rather than done here, so it may run
                        // after this method has returned and updating has been reset.
                        this.dispatcher.postToView(view, new SetValueTask(this, key, view, entry.getValue()));
                    }

                    if (flag) {
                        return;
                    }
                }
            }
        } finally {
            this.updating = wasUpdating;
        }
    }

    /**
     * Reapplies one binding's expected value on the activity; it throws when called off the main
     * thread and does nothing if no value is held or the view is gone.
     */
    private void applyBinding(BindingFactory binding) {
        if (!DeviceAppUtils.isMainThread()) {
            throw new IllegalStateException(stringTable[6]);
        } else {
            if (this.expectedValues.containsKey(binding)) {
                View view = this.viewRef.get();
                if (view != null) {
                    this.dispatcher.runOnActivity(new ReapplyValueTask(this, binding, view));
                }
            }
        }
    }

    private void attachListener() {
        // Called only from applyState, so a new ViewChangeListener is registered each time a state
        // change gets past the empty check.
        View view = this.viewRef.get();
        if (view != null) {
            this.dispatcher.observe(view, new ViewChangeListener(this, view));
        }
    }

    @Override
    public void onMethodCall(BindingFactory binding, Method method) {
        // Ignores calls during applyBindings and calls for a binding already being handled, so a
        // call reported while this binding is reapplied and refreshed does not start the same work
        // again.
        if (!this.updating) {
            if (!this.pendingKeys.contains(binding)) {
                try {
                    this.pendingKeys.add(binding);
                    if (BehaviourFlags.traceCalls) {
                        // Stack tracing runs only when that behaviour flag is on.
                        StackTraceGuard.check(binding, method);
                    }

                    this.applyBinding(binding);
                    this.refresh();
                } finally {
                    // Removed in finally, so a failing refresh does not leave the binding blocked
                    // for later calls.
                    this.pendingKeys.remove(binding);
                }
            }
        }
    }

    protected WeakReference<View> getViewRef() {
        return this.viewRef;
    }

    @Override
    public void fireStartActions() {
        boolean flag = ViewProxyFactory.flag;
        // Acts on the actions captured at the last applyState; only those whose type matches the
        // start entry are reported to the hook by name.
        for (ActionEntry action : this.actions) {
            if (action.getType().equals(stringTable[1])) {
                this.hook.track(action.getName());
            }

            if (flag) {
                break;
            }
        }
    }

    @Override
    public void fireStopActions() {
        boolean flag = ViewProxyFactory.flag;
        // Same walk as fireStartActions, matching the stop entry instead.
        for (ActionEntry action : this.actions) {
            if (action.getType().equals(stringTable[0])) {
                this.hook.track(action.getName());
            }

            if (flag) {
                break;
            }
        }
    }

    /**
     * Twenty-seven entries used for JSON keys, log text and action types, filled once by the
     * static initializer below.
     */
    private static final String[] stringTable;

    // Decodes the string table.
    static {
        // Same slot-by-slot fill as the smaller table: the default case writes slot 0, cases 0 to
        // 24 each write the current slot and advance, and case 25 writes slot 26, publishes the
        // array and only then sets TAG.
        String[] table = new String[27];
        int index = 0;
        String encoded = "";
        int step = -1;
        outer:
        while (true) {
            int currentStep = step;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int position = 0;
            int mode;
            if (length == 1) {
                mode = 0;
            } else {
                mode = 1;
            }
            while (true) {
                if (mode == 0) {
                    int at = position;
                    while (true) {
                        // Decodes one character per pass by XOR with a key chosen by position
                        // modulo 5.
                        char c = chars[at];
                        int key;
                        switch (position % 5) {
                            case 0:
                                key = 118;
                                break;
                            case 1:
                                key = 8;
                                break;
                            case 2:
                                key = 91;
                                break;
                            case 3:
                                key = 117;
                                break;
                            default:
                                key = 74;
                                break;
                        }
                        chars[at] = (char) (c ^ key);
                        position++;
                        if (length != 0) {
                            break;
                        }
                        at = length;
                    }
                    mode = 1;
                    continue;
                }
                if (length <= position) {
                    String value = new String(chars).intern();
                    switch (currentStep) {
                        case 0:
                            table[index] = value;
                            index = 2;
                            encoded = "";
                            step = 1;
                            continue outer;
                        case 1:
                            table[index] = value;
                            index = 3;
                            encoded = "";
                            step = 2;
                            continue outer;
                        case 2:
                            table[index] = value;
                            index = 4;
                            encoded = "";
                            step = 3;
                            continue outer;
                        case 3:
                            table[index] = value;
                            index = 5;
                            encoded = "";
                            step = 4;
                            continue outer;
                        case 4:
                            table[index] = value;
                            index = 6;
                            encoded = "";
                            step = 5;
                            continue outer;
                        case 5:
                            table[index] = value;
                            index = 7;
                            encoded = "";
                            step = 6;
                            continue outer;
                        case 6:
                            table[index] = value;
                            index = 8;
                            encoded = "";
                            step = 7;
                            continue outer;
                        case 7:
                            table[index] = value;
                            index = 9;
                            encoded = "";
                            step = 8;
                            continue outer;
                        case 8:
                            table[index] = value;
                            index = 10;
                            encoded = "";
                            step = 9;
                            continue outer;
                        case 9:
                            table[index] = value;
                            index = 11;
                            encoded = "";
                            step = 10;
                            continue outer;
                        case 10:
                            table[index] = value;
                            index = 12;
                            encoded = "";
                            step = 11;
                            continue outer;
                        case 11:
                            table[index] = value;
                            index = 13;
                            encoded = "";
                            step = 12;
                            continue outer;
                        case 12:
                            table[index] = value;
                            index = 14;
                            encoded = "";
                            step = 13;
                            continue outer;
                        case 13:
                            table[index] = value;
                            index = 15;
                            encoded = "";
                            step = 14;
                            continue outer;
                        case 14:
                            table[index] = value;
                            index = 16;
                            encoded = "";
                            step = 15;
                            continue outer;
                        case 15:
                            table[index] = value;
                            index = 17;
                            encoded = "";
                            step = 16;
                            continue outer;
                        case 16:
                            table[index] = value;
                            index = 18;
                            encoded = "";
                            step = 17;
                            continue outer;
                        case 17:
                            table[index] = value;
                            index = 19;
                            encoded = "";
                            step = 18;
                            continue outer;
                        case 18:
                            table[index] = value;
                            index = 20;
                            encoded = "";
                            step = 19;
                            continue outer;
                        case 19:
                            table[index] = value;
                            index = 21;
                            encoded = "";
                            step = 20;
                            continue outer;
                        case 20:
                            table[index] = value;
                            index = 22;
                            encoded = "";
                            step = 21;
                            continue outer;
                        case 21:
                            table[index] = value;
                            index = 23;
                            encoded = "";
                            step = 22;
                            continue outer;
                        case 22:
                            table[index] = value;
                            index = 24;
                            encoded = "";
                            step = 23;
                            continue outer;
                        case 23:
                            table[index] = value;
                            index = 25;
                            encoded = "";
                            step = 24;
                            continue outer;
                        case 24:
                            table[index] = value;
                            index = 26;
                            encoded = "";
                            step = 25;
                            continue outer;
                        case 25:
                            table[index] = value;
                            stringTable = table;
                            TAG = ViewTracker.class.getSimpleName();
                            break outer;
                        default:
                            table[index] = value;
                            index = 1;
                            encoded = "";
                            step = 0;
                            continue outer;
                    }
                }
                mode = 0;
            }
        }
    }
}
