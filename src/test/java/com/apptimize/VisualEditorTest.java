/*
 * Robolectric tests that start the library from an activity's onCreate, wait for its view tree to
 * be tracked, and then check descriptions, change sets, dialogs, screenshots, component matching
 * and hooked calls. The library works on the main looper and its own runner, so every check goes
 * through waitFor, which alternates real sleeps with advancing the main looper's clock until a
 * condition holds or its tries run out. Tests that talk to the dashboard call startWithChannel,
 * which sets the library up with a local ChannelServer address and waits for the connection before
 * building the activity; received() parses each text message that server got, and stopChannel
 * closes it after every test. Change sets come from textChange(), built from the text view's own
 * selector path.
 */
package com.apptimize;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.apptimize.stubs.ChannelServer;

import java.lang.reflect.Method;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The visual editor and screenshots on a host activity that starts the library; the tree sees its resume through the start's hub. */
@RunWith(RobolectricTestRunner.class)
public class VisualEditorTest {
    /**
     * Starts the library in onCreate, before the layout exists, so the tree sees the views when
     * the activity resumes.
     */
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
            // Checked so that the box's fifth property, read in the describing test, is expected
            // to be true.
            box.setChecked(true);
            layout.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            layout.addView(box);
            layout.addView(new SearchView(this));
            setContentView(layout);
        }
    }

    private ScreenActivity activity;
    private Map<View, TrackedNode> nodes;

    private void start() throws Exception {
        activity = Robolectric.buildActivity(ScreenActivity.class).setup().get();
        // A plain field read, so this is the tree's own map rather than a copy: later lookups see
        // nodes added or dropped after start() returns.
        nodes = Apptimize.tree.viewProxies.nodes;
        // Tracking follows the resume asynchronously, so start() waits until the checkbox, the
        // layout's second child, has a node.
        waitFor(() -> nodes.containsKey(activity.box));
    }

    /** Runs main-looper tasks (and lets the runner's queue run) until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 100 rounds of a 10 ms sleep plus 20 ms of looper time; the final assert checks
        // the condition once more, so a test that never gets there fails instead of hanging.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(condition.call());
    }

    private JSONArray describe() {
        JSONArray[] out = new JSONArray[1];
        // The task runs on the library's runner and hands its result out through the one-element
        // array, since an inner class can only capture effectively final locals; callers use the
        // result at once, so this relies on runSafely running the task before it returns.
        Apptimize.runner.runSafely(new BaseTask() {
            public void run() {
                out[0] = Apptimize.tree.describeActivity(activity);
            }
        });
        return out[0];
    }

    private Set<Trackable> descendants() {
        Set<Trackable> set = new HashSet<>();
        // A new set on every call, gathered from the decor view's node, so a view untracked since
        // the last call is missing from it.
        nodes.get(activity.getWindow().getDecorView()).collectDescendants(set);
        return set;
    }

    /** The resumed activity's views are tracked and described; added and removed views are followed. */
    @Test
    public void tracksAndDescribesTheActivity() throws Exception {
        start();
        assertTrue(descendants().containsAll(Arrays.asList(nodes.get(activity.text), nodes.get(activity.box))));
        // the keys are "": a view's JSON keeps its properties, read through the binders (text first, checked 5th)
        assertEquals("Hello", nodes.get(activity.text).toJson().getJSONArray("").getJSONObject(0).get(""));
        assertEquals(true, nodes.get(activity.box).toJson().getJSONArray("").getJSONObject(4).get(""));
        // One window is described before any dialog is shown; the dialog test expects 2 while a
        // dialog is up.
        assertEquals(1, describe().length());

        TextView extra = new TextView(activity);
        activity.layout.addView(extra);
        // The added view gets a node only after the tree notices the change, hence the wait.
        waitFor(() -> descendants().contains(nodes.get(extra)));
        // Read while the view is still tracked, so the next wait looks for this very node after
        // the removal.
        TrackedNode extraNode = nodes.get(extra);
        activity.layout.removeView(extra);
        waitFor(() -> !descendants().contains(extraNode));
    }

    /** A change set that gives the text view's first property (its text, with the hidden keys) the value "". */
    private JSONObject textChange() throws Exception {
        // with the hidden keys the value "" also names the image "": it is loaded first, from the disk cache
        ImagesTest.cacheEmptyUriImage();
        // The text view's selector path as JSON, so the change is meant to reach that view alone.
        JSONArray path = Component.toJson(nodes.get(activity.text).getPath());
        // One entry pairing the path with the new value, placed in a one-element list inside the
        // change set object.
        JSONObject entry = new JSONObject().put("", new JSONArray()
                .put(new JSONObject().put("", path)).put(new JSONObject().put("", "")));
        return new JSONObject().put("", new JSONArray().put(entry));
    }

    /** A change set reaches only the view its selector path names. */
    @Test
    public void appliesAChangeSetToTheViewItNames() throws Exception {
        start();
        // the dashboard's channel hands change sets to the same delegate (DashboardLink.onEvent)
        Apptimize.tree.getDelegate().applyChanges(textChange());
        // The box is a TextView too, yet it keeps its label: the change did not spread past the
        // view its path names.
        waitFor(() -> activity.text.getText().length() == 0);
        assertEquals("Box", activity.box.getText().toString());
    }

    private ChannelServer server;

    /** The start with the channel stand-in's address (the activity's own start then does nothing), then the activity. */
    private void startWithChannel() throws Exception {
        // Port 0 lets the system pick a free port, and port() reads back the one chosen.
        server = ChannelServer.start(0);
        Apptimize.setup(RuntimeEnvironment.getApplication(), new ApptimizeOptions().setChannelUrl("tcp://127.0.0.1:" + server.port()));
        // Waits for the library's channel to connect before the activity is built, so the reports
        // made while it starts can reach the server.
        NetworkTest.await(Apptimize.channel::isConnected);
        start();
    }

    @After
    public void stopChannel() throws Exception {
        // Tests that only call start() never make a server.
        if (server != null) {
            server.stop();
        }
    }

    /** The values the dashboard stand-in received; with the hidden keys a message keeps only its last one. */
    private List<Object> received() throws Exception {
        List<Object> values = new ArrayList<>();
        // The list keeps growing for the whole test, so every call parses all messages received so
        // far, and waitFor conditions see earlier reports too.
        for (String message : server.received()) {
            values.add(new JSONObject(message).get(""));
        }
        return values;
    }

    /** A dialog shown after the start is found on the screen's next layout pass, reported, and let go once dismissed. */
    @Test
    public void aDialogShownAfterTheStartIsTrackedReportedAndUntrackedOnceDismissed() throws Exception {
        startWithChannel();
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(new TextView(activity));
        dialog.show();
        // The dialog is found on the screen's next layout pass, so a layout is requested to bring
        // one about.
        activity.layout.requestLayout();
        waitFor(() -> describe().length() == 2 && received().stream().anyMatch(v -> v instanceof JSONArray && ((JSONArray) v).length() == 2));
        Iterator<TrackedView> reading = Apptimize.tree.viewNodes.keys().iterator(); // a reader part-way through
        dialog.dismiss();
        // Again a layout pass is what makes the tree notice that the dialog is gone.
        activity.layout.requestLayout();
        waitFor(() -> describe().length() == 1);
        assertNotNull(reading.next()); // it reads the popups as they were when it asked
    }

    /** The tracker observes its view: the app's new text is replaced by the change set's at the next frame, with no layout pass. */
    @Test
    public void aChangeFromTheChannelIsAppliedAgainAfterTheAppSetsTheTextWithoutALayoutPass() throws Exception {
        startWithChannel();
        // The change set goes over the channel as one text frame.
        server.send(textChange().toString());
        waitFor(() -> activity.text.getText().length() == 0);
        activity.text.setText("Hello");
        // No layout is pending after setText, so the second wait can only succeed if the tracker
        // reapplies the change by itself.
        assertFalse(activity.text.isLayoutRequested());
        waitFor(() -> activity.text.getText().length() == 0);
    }

    /** With the hidden keys a change set's list is also a style list (version 0): StyleApplyCallback takes it. */
    @Test
    public void aStyleMessageFromTheChannelReachesStyleApplyCallback() throws Exception {
        startWithChannel();
        // No style has been applied yet, so the version starts out null.
        assertNull(Apptimize.tree.sessionState.getStyleVersion());
        server.send(textChange().toString());
        // The same change set, read as a style list, sets the style version to 0.
        waitFor(() -> Integer.valueOf(0).equals(Apptimize.tree.sessionState.getStyleVersion()));
    }

    /**
     * The dashboard's description carries the window's background through StateListDrawableConverter (its image by
     * the loader's name) and a text view's node its colours through ColorStateListConverter. With the hidden property
     * names a change from the channel reaches a view's first property, never these two.
     */
    @Test
    public void backgroundsAndTextColoursAreDescribedThroughTheConverters() throws Exception {
        startWithChannel();
        // Puts the image in the disk cache so that the loader can hand out its drawable below.
        ImagesTest.cacheEmptyUriImage();
        StateListDrawable states = new StateListDrawable();
        // Only the pressed state gets a drawable, the one taken from the loader's drawables map.
        states.addState(new int[] {android.R.attr.state_pressed}, Apptimize.images.drawables.get(new URI("")));
        activity.getWindow().setBackgroundDrawable(states);
        activity.layout.requestLayout();
        // Waits for a report whose text ends in that fixed JSON suffix, the nested shape the
        // background's description is expected to take.
        waitFor(() -> received().stream().anyMatch(v -> v.toString().endsWith("{\"\":[{\"\":{\"\":\"\"}}]}}]}}]")));
        JSONArray properties = nodes.get(activity.text).toJson().getJSONArray("");
        // Both sides are compared as strings because org.json objects do not compare by content.
        assertEquals(new ColorStateListConverter().convert(activity.text.getTextColors()).toString(), properties.getJSONObject(3).get("").toString());
    }

    /** Each report of the screen is followed by its screenshot, scaled to 700 pixels (only its bytes survive the hidden keys). */
    @Test
    public void theDashboardReceivesAScreenshotOfTheScreen() throws Exception {
        startWithChannel();
        // Screenshot messages are told apart from other values as strings longer than 100
        // characters.
        waitFor(() -> received().stream().anyMatch(v -> v instanceof String && ((String) v).length() > 100));
        for (Object value : received()) {
            if (value instanceof String && ((String) value).length() > 100) {
                // The string is the Base64 form of the JPEG bytes, decoded back into a bitmap to
                // read its size.
                byte[] jpeg = Base64.getDecoder().decode((String) value);
                Bitmap shot = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                View root = activity.getWindow().getDecorView();
                assertEquals(700, Math.max(shot.getWidth(), shot.getHeight()));
                // The width keeps the root's aspect ratio within one pixel: a 480 × 800 root would
                // give 700 × 480 / 800 = 420.
                assertEquals(700 * root.getWidth() / Math.max(root.getWidth(), root.getHeight()), shot.getWidth(), 1);
            }
        }
    }

    /** The matchers: every key of the pattern must hold the same value; the result counts the keys matched. */
    @Test
    public void componentsMatchOnEveryKeyOfThePattern() {
        Component pattern = new Component(Collections.<String, Object>singletonMap("k", 1));
        Map<String, Object> both = new HashMap<>();
        both.put("k", "1");
        both.put("other", 2);
        // {k: 1} against {k: "1", other: 2} gives 1: the string "1" counts as matching the
        // integer, and extra keys in the compared component are ignored.
        assertEquals(1, pattern.compare(new Component(both), new CompareOptions()));
        // A different value, or a missing key as in the next line, gives -1.
        assertEquals(-1, pattern.compare(new Component(Collections.<String, Object>singletonMap("k", 2)), new CompareOptions()));
        assertEquals(-1, pattern.compare(new Component(Collections.<String, Object>singletonMap("other", 1)), new CompareOptions()));
        // An empty pattern has no keys to match, so the count is 0.
        assertEquals(0, new Component(Collections.<String, Object>emptyMap()).compare(pattern, new CompareOptions()));
    }

    /** The dashboard is told the activity that came to the front (ActivityStartListener). */
    @Test
    public void theDashboardIsToldTheActivityOnScreen() throws Exception {
        startWithChannel();
        // The activity's class name arrives as a plain value in one of the messages.
        waitFor(() -> received().contains(ScreenActivity.class.getName()));
    }

    /**
     * Applying changes through the hooking engine's stand-in: the start hands the tree's ViewEventTracker to ViewHooks. With the
     * hidden method names ViewHooks hooks nothing, so the test gives the engine a setter hook with the owner ViewHooks
     * makes, then plays the app's call through it.
     */
    @Test
    public void aHookedSetterCallPlayedThroughTheEngineReappliesTheChange() throws Exception {
        start();
        // The first listener on the hooks is the tree's ViewEventTracker, which the played call
        // below has to reach.
        assertTrue(Apptimize.hooks.listeners.get(0) instanceof ViewEventTracker);
        Apptimize.tree.getDelegate().applyChanges(textChange());
        waitFor(() -> activity.text.getText().length() == 0);
        Method setText = TextView.class.getMethod("setText", CharSequence.class);
        // The owner wraps Apptimize.hooks, the listener list checked above, so the played call
        // reaches the tracker.
        MethodHooker.hook(setText, new ViewTreeOwner(Apptimize.hooks));
        // Plays the app's setText through the hook; the assert right after, with no looper run
        // between, shows the change was applied again synchronously.
        MethodHooker.call(setText, activity.text, "Hello");
        assertEquals(0, activity.text.getText().length()); // applied again at once, before any frame
    }

    /** An object of the app (a page) that makes its view for an activity. */
    public static class Page {
        public View open(Activity activity) {
            LinearLayout view = new LinearLayout(activity);
            // Half opacity, read back below as the node's second property.
            view.setAlpha(0.5f);
            return view;
        }
    }

    /**
     * Tracking through the engine's stand-in: a played call handing an object the activity and returning its view schedules
     * the object's root, which is described; a played child hook on that view (on no window: no layout pass) updates its node.
     */
    @Test
    public void anObjectRootIsScheduledDescribedAndFollowsAHookedChildChange() throws Exception {
        start();
        ViewTreeOwner owner = new ViewTreeOwner(Apptimize.hooks);
        Method open = Page.class.getMethod("open", Activity.class);
        Method addView = ViewGroup.class.getMethod("addView", View.class);
        MethodHooker.hook(open, owner);
        MethodHooker.hook(addView, owner);
        Page page = new Page();
        // Playing open through its hook hands the page the activity and returns its view, which
        // schedules the page as an object root.
        ViewGroup view = (ViewGroup) MethodHooker.call(open, page, activity);
        // The root is scheduled rather than described at once, so the test waits for the page's
        // node.
        waitFor(() -> Apptimize.tree.objectNodes.getNode(page) != null);
        // with the hidden keys the root keeps its node, the node its properties: the layout's first, then the opacity
        JSONObject json = Apptimize.tree.objectNodes.getNode(page).toJson();
        assertEquals(0.5, json.getJSONObject("").getJSONArray("").getJSONObject(1).getDouble(""), 1e-6);
        TextView child = new TextView(activity);
        // The view is on no window, so no layout pass follows; only the hooked addView can make
        // the tree see the child.
        MethodHooker.call(addView, view, child);
        Set<Trackable> below = new HashSet<>();
        // below is never cleared, so a child node found in any round still counts in later ones.
        waitFor(() -> {
            nodes.get(view).collectDescendants(below);
            return below.contains(nodes.get(child));
        });
    }

    /** A view's bitmap scaled to 700 pixels, and its crop. */
    @Test
    public void compressesAViewsBitmapAndItsCroppedPart() throws Exception {
        start();
        View view = activity.layout;
        // createBitmap needs a positive width and height, so this relies on the activity's setup
        // having laid the layout out.
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(shot));
        ImageCompressor compressor = new ImageCompressor();
        CaptureState whole = compressor.prepareImage(shot, true);
        // The longer side is scaled to 700: a layout 480 pixels wide and 200 high gives 700 / 480
        // ≈ 1.458.
        double scale = 700.0 / Math.max(shot.getWidth(), shot.getHeight());
        assertEquals(scale, whole.scale, 1e-9);
        // Each side is rounded to the nearest pixel by adding 0.5 before truncating: 200 × 1.458 =
        // 291.7 gives 292.
        assertEquals(new Rect(0, 0, (int) (shot.getWidth() * scale + .5), (int) (shot.getHeight() * scale + .5)), whole.bounds);
        assertTrue(whole.ready && whole.buffer.size() > 0);

        shot.eraseColor(Color.WHITE);
        // An all-white bitmap has nothing to crop, so prepareCropped gives null.
        assertNull(compressor.prepareCropped(shot));
        // Paints a red square from (10, 5) to (19, 14) inclusive, the area the crop should find.
        for (int x = 10; x < 20; x++) {
            for (int y = 5; y < 15; y++) {
                shot.setPixel(x, y, Color.RED);
            }
        }
        CaptureState cropped = compressor.prepareCropped(shot);
        Rect b = cropped.bounds;
        // The crop's edges are the square's, exclusive at right and bottom, times the scale; the
        // 1.5 tolerance allows for rounding to whole pixels.
        assertArrayEquals(new double[] {10 * scale, 5 * scale, 20 * scale, 15 * scale}, new double[] {b.left, b.top, b.right, b.bottom}, 1.5);
        assertEquals(scale, cropped.scale, 1e-9);
        // Unlike the whole image, the crop is not ready, though its buffer already holds bytes.
        assertFalse(cropped.ready);
        assertTrue(cropped.buffer.size() > 0);
    }
}
