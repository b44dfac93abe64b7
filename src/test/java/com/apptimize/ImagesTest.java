package com.apptimize;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J12 (images for changes) and J11's converters and drawable components. */
@RunWith(RobolectricTestRunner.class)
public class ImagesTest {
    /** A 1x1 PNG in Base64; as a string it is also a URI without a scheme. */
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ExecutorService pool = Executors.newSingleThreadExecutor();
    private final List<String> done = new ArrayList<>();
    private StringUtils images;

    @Before
    public void start() {
        ClientConfig config = new ClientConfig(app, new ApptimizeOptions());
        images = new StringUtils(app, new TaskRunner(), pool, new NetworkMonitor(app, null, config), config);
    }

    private Completion note(final String what) {
        return new Completion() {
            public void run() {
                done.add(what);
            }
        };
    }

    private void settle() throws Exception {
        for (int i = 0; i < 3; i++) {
            pool.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void preprocessorLoadsTheNamedImagesCachesThemAndRemovesTheRest() throws Exception {
        // with the hidden keys a config names the image "" (a URI without a scheme); its file is from an earlier run
        final List<ConfigParser> configs = ConfigParser.parse(new JSONArray("[{\"\":[{\"\":\"\"}]}]"));
        Variant2 variant = new Variant2(0) {
            List<ConfigParser> getConfigs() {
                return configs;
            }

            Object toJson() {
                return null;
            }
        };
        URI named = new URI("");
        URI sent = new URI(PNG);
        File dir = CacheDirectory.directoryOf(app);
        File stale = new File(dir, "stale");
        assertTrue(stale.createNewFile());
        Files.write(new File(dir, images.downloader.fileNameFor(named)).toPath(), Base64.getDecoder().decode(PNG));
        images.handleResponse(new JSONObject().put("", PNG)); // the dashboard's data for an image not named yet
        images.handleResponse(new JSONObject().put("", "!!!!")); // not Base64: reported, nothing held
        assertNull(images.memCache.get(new URI("!!!!")));
        images.process(variant, note("loaded"));
        settle();
        assertEquals(Arrays.asList("loaded"), done);
        assertFalse(stale.exists());
        assertTrue(new File(dir, images.downloader.fileNameFor(sent)).exists());
        assertNull(images.drawables.get(named));
        images.postProcess(variant, note("cached"));
        assertEquals(Arrays.asList("loaded", "cached"), done);
        assertTrue(images.drawables.get(named) instanceof BitmapDrawable);
    }

    @Test
    public void downloadsFromTheServerOnceThenFromTheFile() throws Exception {
        MetadataServer server = MetadataServer.start(0);
        try {
            server.put("/a.png", Base64.getDecoder().decode(PNG));
            URI uri = new URI(server.url("/a.png"));
            URI missing = new URI(server.url("/none.png"));
            images.downloader.download(uri, 0);
            images.downloader.download(missing, 0);
            settle();
            assertNotNull(images.drawables.remove(uri));
            assertNull(images.drawables.get(missing));
            images.downloader.download(uri, 0);
            settle();
            assertNotNull(images.drawables.get(uri));
            assertEquals(Arrays.asList("/a.png", "/none.png"), server.gets());
        } finally {
            server.stop();
        }
    }

    @Test
    public void convertersTurnValuesBothWays() {
        DensityConverter density = new DensityConverter(2f);
        assertEquals(50, density.convert(100));
        assertEquals(100, density.convertBack(50));
        ColorStateListConverter colors = new ColorStateListConverter();
        JSONArray rgba = colors.convert(ColorStateList.valueOf(Color.argb(128, 10, 20, 30)));
        assertEquals("[10,20,30,128]", rgba.toString());
        assertEquals(Color.rgb(10, 20, 30), colors.convertBack(rgba).getDefaultColor());
    }

    @Test
    public void drawableComponentsBuildTheirDrawablesThroughTheRegistry() throws Exception {
        URI uri = new URI(PNG);
        images.handleResponse(new JSONObject().put("", PNG));
        images.downloader.download(uri, 0); // from the response's data
        settle();
        BitmapDrawable cached = (BitmapDrawable) images.drawables.get(uri);
        TypeRegistry registry = TypeRegistry.create(images.newAdapter());
        JSONObject json = (JSONObject) registry.convertResource(DrawableResource.wrap(cached));
        assertEquals(PNG, json.getString(""));
        Drawable built = registry.getResource(json).resolveDrawable(null);
        assertNotSame(cached, built);
        assertSame(cached.getBitmap(), ((BitmapDrawable) built).getBitmap());
        // a kind no adapter knows: a placeholder that draws nothing, and that cannot be written
        assertNull(registry.getResource(new JSONObject("{\"x\":1}")).resolveDrawable(null));
        try {
            registry.convertResource(DrawableResource.wrap(new ShapeDrawable()));
            fail();
        } catch (ConversionException expected) {
        }
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {android.R.attr.state_pressed}, cached);
        JSONObject list = new StateListDrawableConverter(images.newAdapter()).convert(new StateListValue(states, null));
        assertEquals(PNG, list.getJSONArray("").getJSONObject(0).getJSONObject("").getString(""));
    }
}
