/*
 * Receives dashboard messages for a ComponentTree. A change set is posted as a WysiwygSetListener
 * through the tree's dispatcher. Styles are parsed into ConfigParser entries, their images are
 * loaded by the resource provider, and a StyleUpdateCallback then applies them.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Takes the dashboard's messages for the tree: change sets and styles to apply. */
class TreeDelegate {
    static final String TAG = TreeDelegate.class.getSimpleName();
    final ComponentTree tree;

    TreeDelegate(ComponentTree tree) {
        this.tree = tree;
    }

    /** Applies the change set on the current activity (WysiwygSetListener -> ComponentTree.applyConfig). */
    void applyChanges(JSONObject changeSet) {
        tree.dispatcher.dispatchCallback(new WysiwygSetListener(this, changeSet));
    }

    /** Loads the images the styles name, then applies them to every root if they are newer than those in force. */
    void applyStyles(Integer version, JSONArray styles) {
        // A null style array is ignored; malformed JSON is logged and nothing is loaded.
        if (styles == null) {
            return;
        }
        try {
            List<ConfigParser> entries = ConfigParser.parse(styles);
            // The SessionState is built from the parsed entries before loading and carried in the
            // callback, so it is ready once the images finish.
            tree.resourceProvider.load(entries, new StyleUpdateCallback(tree, version, SessionState.create(entries, version)));
        } catch (JSONException e) {
            Logger.error(TAG, "", e);
        }
    }

    void logState() {
        // Only the number of nodes is logged, not their contents.
        Logger.debug(TAG, "" + tree.getAllNodes().size());
    }
}
