package com.apptimize;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J10, J11, J13 on a host activity that starts the library; the tree sees its resume through the start's hub. */
@RunWith(RobolectricTestRunner.class)
public class VisualEditorTest {
    public static class ScreenActivity extends Activity {
        LinearLayout layout;
        TextView text;
        CheckBox box;

        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            Apptimize.setup(this, new ApptimizeOptions());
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

    private ScreenActivity activity;
    private Map<View, TrackedNode> nodes;

    private void start() throws Exception {
        activity = Robolectric.buildActivity(ScreenActivity.class).setup().get();
        nodes = Apptimize.tree.viewProxies.nodes;
        waitFor(() -> nodes.containsKey(activity.box));
    }

    /** Runs main-looper tasks (and lets the runner's queue run) until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(condition.call());
    }

    private JSONArray describe() {
        JSONArray[] out = new JSONArray[1];
        Apptimize.runner.runSafely(new DebugFlags2() {
            public void run() {
                out[0] = Apptimize.tree.describeActivity(activity);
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
        start();
        assertTrue(descendants().containsAll(Arrays.asList(nodes.get(activity.text), nodes.get(activity.box))));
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

        // without a hooking engine (MethodHooker) nothing in the library sees show/dismiss: the test tells the watcher
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(new TextView(activity));
        dialog.show();
        Field field = ComponentTree.class.getDeclaredField("viewWatcher");
        field.setAccessible(true);
        ViewWatcher watcher = (ViewWatcher) field.get(Apptimize.tree);
        watcher.bind(dialog);
        waitFor(() -> describe().length() == 2);
        dialog.dismiss();
        watcher.unbind(dialog);
        waitFor(() -> describe().length() == 1);
    }

    /** J11: a change set reaches only the view its selector path names, and is applied again after the app resets it. */
    @Test
    public void appliesAChangeSetToTheViewItNamesAndReappliesIt() throws Exception {
        start();
        // with the hidden keys the value "" also names the image "": it is loaded first, from the disk cache
        ImagesTest.cacheEmptyUriImage();
        JSONArray path = Component.toJson(nodes.get(activity.text).getPath());
        JSONObject entry = new JSONObject().put("", new JSONArray()
                .put(new JSONObject().put("", path)).put(new JSONObject().put("", "")));
        // the dashboard's channel hands change sets to the same delegate (DashboardLink.onEvent)
        Apptimize.tree.getDelegate().applyChanges(new JSONObject().put("", new JSONArray().put(entry)));
        waitFor(() -> activity.text.getText().length() == 0);
        assertEquals("Box", activity.box.getText().toString());

        activity.text.setText("Hello");
        waitFor(() -> activity.text.getText().length() == 0);
    }

    /** The matchers: every key of the pattern must hold the same value; the result counts the keys matched. */
    @Test
    public void componentsMatchOnEveryKeyOfThePattern() {
        Component pattern = new Component(Collections.<String, Object>singletonMap("k", 1));
        Map<String, Object> both = new HashMap<>();
        both.put("k", "1");
        both.put("other", 2);
        assertEquals(1, pattern.compare(new Component(both), new CompareOptions()));
        assertEquals(-1, pattern.compare(new Component(Collections.<String, Object>singletonMap("k", 2)), new CompareOptions()));
        assertEquals(-1, pattern.compare(new Component(Collections.<String, Object>singletonMap("other", 1)), new CompareOptions()));
        assertEquals(0, new Component(Collections.<String, Object>emptyMap()).compare(pattern, new CompareOptions()));
    }

    /** J13 (nothing in the library makes an ImageCompressor yet): a view's bitmap scaled to 700 pixels, and its crop. */
    @Test
    public void compressesAViewsBitmapAndItsCroppedPart() throws Exception {
        start();
        View view = activity.layout;
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(shot));
        ImageCompressor compressor = new ImageCompressor();
        CaptureState whole = compressor.prepareImage(shot, true);
        double scale = 700.0 / Math.max(shot.getWidth(), shot.getHeight());
        assertEquals(scale, whole.scale, 1e-9);
        assertEquals(new Rect(0, 0, (int) (shot.getWidth() * scale + .5), (int) (shot.getHeight() * scale + .5)), whole.bounds);
        assertTrue(whole.ready && whole.buffer.size() > 0);

        shot.eraseColor(Color.WHITE);
        assertNull(compressor.prepareCropped(shot));
        for (int x = 10; x < 20; x++) {
            for (int y = 5; y < 15; y++) {
                shot.setPixel(x, y, Color.RED);
            }
        }
        CaptureState cropped = compressor.prepareCropped(shot);
        Rect b = cropped.bounds;
        assertArrayEquals(new double[] {10 * scale, 5 * scale, 20 * scale, 15 * scale}, new double[] {b.left, b.top, b.right, b.bottom}, 1.5);
        assertEquals(scale, cropped.scale, 1e-9);
        assertFalse(cropped.ready);
        assertTrue(cropped.buffer.size() > 0);
    }
}
