package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VisualEditorTest {
    public static class ScreenActivity extends Activity {
        LinearLayout layout;
        TextView text;
        CheckBox box;

        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            layout = new LinearLayout(this);
            text = new TextView(this);
            text.setText("Hello");
            box = new CheckBox(this);
            box.setText("Box");
            box.setChecked(true);
            layout.addView(text);
            layout.addView(box);
            layout.addView(new SearchView(this));
            setContentView(layout);
        }
    }

    private ComponentTree tree;
    private ActivityRunner runner;
    private ScreenActivity activity;
    private Map<View, TrackedNode> nodes;

    /** Makes the tree as the start does and resumes the activity. */
    private void track() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ClientConfig config = new ClientConfig(app, new ApptimizeOptions());
        EventCollector hub = new EventCollector(null);
        app.registerActivityLifecycleCallbacks(new HubLifecycleCallbacks(hub));
        runner = new ActivityRunner();
        StringUtils images = new StringUtils(app, new TaskRunner(), Executors.newSingleThreadExecutor(),
                new NetworkMonitor(app, null, config), config);
        tree = new ComponentTree(getClass().getClassLoader(), hub, null, config, new ActivityEventBus(config), runner, images, false);
        nodes = tree.viewProxies.nodes;
        activity = Robolectric.buildActivity(ScreenActivity.class).setup().get();
        waitFor(() -> nodes.containsKey(activity.box));
    }

    /** Runs main-looper tasks (and lets the runner's queue run) until the condition holds. */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(condition.call());
    }

    private JSONArray describe() {
        JSONArray[] out = new JSONArray[1];
        runner.runSafely(new DebugFlags2() {
            @Override
            public void run() {
                out[0] = tree.describeActivity(activity);
            }
        });
        return out[0];
    }

    private Set<Trackable> descendants() {
        Set<Trackable> set = new HashSet<>();
        nodes.get(activity.getWindow().getDecorView()).collectDescendants(set);
        return set;
    }

    /** J10: the resumed activity's views are tracked and described; added, removed views and a popup are followed. */
    @Test
    public void tracksAndDescribesTheActivity() throws Exception {
        track();
        assertTrue(descendants().containsAll(java.util.Arrays.asList(nodes.get(activity.text), nodes.get(activity.box))));
        // the keys are "": a view's JSON keeps its properties, read through the binders (text first, checked 4th)
        assertEquals("Hello", nodes.get(activity.text).toJson().getJSONArray("").getJSONObject(0).get(""));
        assertEquals(true, nodes.get(activity.box).toJson().getJSONArray("").getJSONObject(3).get(""));
        assertEquals(1, describe().length());

        TextView extra = new TextView(activity);
        activity.layout.addView(extra);
        waitFor(() -> descendants().contains(nodes.get(extra)));
        TrackedNode extraNode = nodes.get(extra);
        activity.layout.removeView(extra);
        waitFor(() -> !descendants().contains(extraNode));

        Dialog dialog = new Dialog(activity);
        dialog.setContentView(new TextView(activity));
        dialog.show();
        Field field = ComponentTree.class.getDeclaredField("viewWatcher");
        field.setAccessible(true);
        ViewWatcher watcher = (ViewWatcher) field.get(tree);
        watcher.bind(dialog);
        waitFor(() -> describe().length() == 2);
        dialog.dismiss();
        watcher.unbind(dialog);
        waitFor(() -> describe().length() == 1);
    }

    /** J11: a change set reaches only the view its selector path names, and is applied again after the app resets it. */
    @Test
    public void appliesAChangeSetToTheViewItNamesAndReappliesIt() throws Exception {
        track();
        JSONArray path = Component.toJson(nodes.get(activity.text).getPath());
        JSONObject entry = new JSONObject().put("", new JSONArray()
                .put(new JSONObject().put("", path)).put(new JSONObject().put("", "")));
        tree.getDelegate().applyChanges(new JSONObject().put("", new JSONArray().put(entry)));
        waitFor(() -> activity.text.getText().length() == 0);
        assertEquals("Box", activity.box.getText().toString());

        activity.text.setText("Hello");
        waitFor(() -> activity.text.getText().length() == 0);
    }

    /** The matchers: every key of the pattern must hold the same value; the result counts the keys matched. */
    @Test
    public void componentsMatchOnEveryKeyOfThePattern() {
        Component pattern = new Component(Collections.<String, Object>singletonMap("k", 1));
        Map<String, Object> both = new java.util.HashMap<>();
        both.put("k", "1");
        both.put("other", 2);
        assertEquals(1, pattern.compare(new Component(both), new CompareOptions()));
        assertEquals(-1, pattern.compare(new Component(Collections.<String, Object>singletonMap("k", 2)), new CompareOptions()));
        assertEquals(-1, pattern.compare(new Component(Collections.<String, Object>singletonMap("other", 1)), new CompareOptions()));
        assertEquals(0, new Component(Collections.<String, Object>emptyMap()).compare(pattern, new CompareOptions()));
    }

    /** J13: a screenshot is scaled to 700 pixels and compressed; the cropped part is what differs from the background. */
    @Test
    public void compressesAScreenshotAndItsCroppedPart() {
        ImageCompressor compressor = new ImageCompressor();
        CaptureState whole = compressor.prepareImage(Bitmap.createBitmap(1400, 700, Bitmap.Config.ARGB_8888), true);
        assertEquals(0.5, whole.scale, 1e-9);
        assertEquals(new Rect(0, 0, 700, 350), whole.bounds);
        assertTrue(whole.ready && whole.buffer.size() > 0);

        Bitmap screen = Bitmap.createBitmap(700, 350, Bitmap.Config.ARGB_8888);
        screen.eraseColor(Color.WHITE);
        assertNull(compressor.prepareCropped(screen));
        for (int x = 100; x < 200; x++) {
            for (int y = 50; y < 150; y++) {
                screen.setPixel(x, y, Color.RED);
            }
        }
        CaptureState cropped = compressor.prepareCropped(screen);
        assertEquals(new Rect(100, 50, 200, 150), cropped.bounds);
        assertEquals(1.0, cropped.scale, 1e-9);
        assertFalse(cropped.ready);
        assertTrue(cropped.buffer.size() > 0);
    }
}
