/*
 * Exercises ImageLoader as setup builds it. The loader caches Base64 image data taken from
 * responses, and a process call completes only once the images its snapshot names are held. It
 * loads images from their cache files and deletes files no change names. The tests also download
 * from a local server and reuse the file afterwards, convert values through the converters, and
 * round-trip drawables through a TypeRegistry. Tests find the cache file a URI maps to through
 * CacheDirectory and downloader.fileNameFor, so they can write that file or check that it exists.
 * waitFor from VisualEditorTest polls until a condition holds.
 */
package com.apptimize;

import static com.apptimize.VisualEditorTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Looper;

import com.apptimize.stubs.MetadataServer;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Images for changes (through the start's ImageLoader), the visual editor's converters and drawable components. */
@RunWith(RobolectricTestRunner.class)
public class ImagesTest {
    /** A 1x1 PNG in Base64; as a string it is also a URI without a scheme. */
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";
    /**
     * Holds the names of the completions in the order they ran.
     */
    private final List<String> done = new ArrayList<>();
    private ImageLoader images;

    @Before
    public void start() {
        Apptimize.setup(RuntimeEnvironment.getApplication(), new ApptimizeOptions());
        images = Apptimize.images;
    }

    private Completion note(final String what) {
        return new Completion() {
            public void run() {
                done.add(what);
            }
        };
    }

    /**
     * The file in the app's cache directory that the downloader uses for this URI.
     */
    static File file(URI uri) {
        return new File(CacheDirectory.directoryOf(RuntimeEnvironment.getApplication()), Apptimize.images.downloader.fileNameFor(uri));
    }

    /** A snapshot whose one change names, with the hidden keys, the image "" (a URI without a scheme). */
    static MetadataSnapshot namingEmptyUri() throws Exception {
        final List<ConfigParser> configs = ConfigParser.parse(new JSONArray("[{\"\":[{\"\":\"\"}]}]"));
        // Overrides getConfigs to return the parsed configs, so the loader sees the one named
        // image.
        return new MetadataSnapshot(0) {
            List<ConfigParser> getConfigs() {
                return configs;
            }

            Object toJson() {
                return null;
            }
        };
    }

    /** The image "" from an earlier run's cache file, loaded as the results' postProcess does. */
    static void cacheEmptyUriImage() throws Exception {
        // The decoded image is written to the cache file for "" before postProcess, so the loader
        // takes it from that file.
        Files.write(file(new URI("")).toPath(), Base64.getDecoder().decode(PNG));
        Apptimize.images.postProcess(namingEmptyUri(), new EmptyTask(Apptimize.images));
    }

    @Test
    public void preprocessorWaitsForTheNamedImagesLoadsThemFromTheCacheAndRemovesTheRest() throws Exception {
        MetadataSnapshot variant = namingEmptyUri();
        File stale = file(new URI("stale"));
        // No change names "stale", so its file should be deleted once a load completes.
        assertTrue(stale.createNewFile());
        images.handleResponse(new JSONObject().put("", PNG)); // the dashboard's data for an image not named yet
        images.handleResponse(new JSONObject().put("", "!!!!")); // not Base64: reported, nothing held
        // Data that fails to decode leaves nothing in memory under its own URI.
        assertNull(images.memCache.get(new URI("!!!!")));
        // no hidden scheme is a URI's: the image can't be fetched, the load waits (superseded by the next one)
        images.process(variant, note("waits"));
        shadowOf(Looper.getMainLooper()).idle();
        // The first load is still waiting after the idle, and the later call supersedes it, so
        // "waits" never runs.
        assertEquals(Arrays.asList(), done);
        Files.write(file(new URI("")).toPath(), Base64.getDecoder().decode(PNG));
        images.postProcess(variant, note("cached"));
        // postProcess loads the cached file before it returns, since the drawable is checked right
        // after it.
        assertTrue(images.drawables.get(new URI("")) instanceof BitmapDrawable);
        images.process(variant, note("loaded"));
        waitFor(() -> done.size() == 2 && !stale.exists());
        assertEquals(Arrays.asList("cached", "loaded"), done);
        // Both the file written for the response's image and the one for the named image remain;
        // only the stale file is gone.
        assertTrue(file(new URI(PNG)).exists() && file(new URI("")).exists());
    }

    /** CacheDirectory's download, entered directly: with the hidden schemes fetch() hands it no URI. */
    @Test
    public void downloadsFromTheServerOnceThenFromTheFile() throws Exception {
        MetadataServer server = MetadataServer.start(0);
        try {
            server.put("/a.png", Base64.getDecoder().decode(PNG));
            URI uri = new URI(server.url("/a.png"));
            URI none = new URI(server.url("/none.png"));
            images.downloader.download(uri, 0);
            // The server holds no data for this path, so this download fails.
            images.downloader.download(none, 0);
            waitFor(() -> images.drawables.containsKey(uri) && server.gets().size() == 2);
            // Removing the drawable from memory forces the next download to look beyond the
            // in-memory map.
            images.drawables.remove(uri);
            images.downloader.download(uri, 0);
            waitFor(() -> images.drawables.containsKey(uri));
            assertEquals(2, server.gets().size()); // the second time from its file
            // A failed download leaves no drawable behind.
            assertFalse(images.drawables.containsKey(none));
        } finally {
            server.stop();
        }
    }

    @Test
    public void convertersTurnValuesBothWays() {
        // With a factor of 2, convert halves (100 to 50) and convertBack doubles (50 to 100).
        DensityConverter density = new DensityConverter(2f);
        assertEquals(50, density.convert(100));
        assertEquals(100, density.convertBack(50));
        ColorStateListConverter colors = new ColorStateListConverter();
        JSONArray rgba = colors.convert(ColorStateList.valueOf(Color.argb(128, 10, 20, 30)));
        // The array is ordered red, green, blue, then alpha.
        assertEquals("[10,20,30,128]", rgba.toString());
        assertEquals(Color.rgb(10, 20, 30), colors.convertBack(rgba).getDefaultColor());
    }

    @Test
    public void drawableComponentsBuildTheirDrawablesThroughTheRegistry() throws Exception {
        URI uri = new URI(PNG);
        images.handleResponse(new JSONObject().put("", PNG));
        // The download takes its bytes from the data the response supplied for this URI.
        images.downloader.download(uri, 0); // from the response's data
        waitFor(() -> images.drawables.get(uri) != null);
        BitmapDrawable cached = (BitmapDrawable) images.drawables.get(uri);
        TypeRegistry registry = TypeRegistry.create(images.newAdapter());
        JSONObject json = (JSONObject) registry.convertResource(DrawableResource.wrap(cached));
        // A bitmap drawable is written as its image data, which here is the same Base64 string it
        // came from.
        assertEquals(PNG, json.getString(""));
        Drawable built = registry.getResource(json).resolveDrawable(null);
        assertNotSame(cached, built);
        // Resolving builds a new drawable that shares the cached bitmap.
        assertSame(cached.getBitmap(), ((BitmapDrawable) built).getBitmap());
        // a kind no adapter knows: a placeholder that draws nothing, and that cannot be written
        assertNull(registry.getResource(new JSONObject("{\"x\":1}")).resolveDrawable(null));
        try {
            // A ShapeDrawable has no converter in the registry, so writing it throws
            // ConversionException.
            registry.convertResource(DrawableResource.wrap(new ShapeDrawable()));
            fail();
        } catch (ConversionException expected) {
        }
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {android.R.attr.state_pressed}, cached);
        JSONObject list = new StateListDrawableConverter(images.newAdapter()).convert(new StateListValue(states, null));
        // Each state's drawable is encoded in the same shape the registry uses for a single
        // bitmap.
        assertEquals(PNG, list.getJSONArray("").getJSONObject(0).getJSONObject("").getString(""));
    }
}
