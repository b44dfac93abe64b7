/*
 * Loads the images that config values name by URI and keeps them as drawables for the views.
 * resolveUris runs each allowed config value through its decoder, and the decoders gather the URIs
 * in one shared PendingResults. fetch then starts a new generation and asks the dashboard or the
 * downloader for each uncached URI. completeRequest posts a LoadRunnable once nothing of the
 * newest generation is pending. postProcess instead fills the drawables straight from the
 * downloader's cache.
 */
package com.apptimize;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageLoader implements Preprocessor, CacheEntry, HandlerCallback {
	final static String tag = ImageLoader.class.getSimpleName();
	final ClientConfig settings;
	private final Context appContext;
	final CacheDirectory downloader;
	Map<URI, Drawable> drawables = new HashMap<URI, Drawable>();
	/**
	 * Reverse of drawables, used by ImageBinder; its keys are weak, so this map alone keeps no
	 * drawable alive.
	 */
	Map<Drawable, URI> uriByDrawable = new WeakHashMap<Drawable, URI>();
	private Set<URI> pendingUris = new HashSet<URI>();
	/**
	 * Completions by generation; fetch clears it, so only the newest generation's completion is
	 * kept.
	 */
	Map<Integer, List<Completion>> listeners = new ConcurrentHashMap<>();
	/**
	 * The generation in which each URI was last requested from the dashboard, so handleResponse
	 * can pass it on; answers for URIs never requested are only logged.
	 */
	private Map<URI, Integer> requestIds = new HashMap<URI, Integer>();
	EventReporter listener;
	Scheduler requestUriMirror;
	Scheduler removeFromCacheMirror;
	private Map<String, TypeRegistry> decoders;
	final MemoryCache memCache;
	/**
	 * Raised by each fetch; results tagged with an older value still cache their image but can no
	 * longer finish a request.
	 */
	private int generation = 0;
	PendingResults pendingResults;
	private final TaskRunner runner;

	/**
	 * Target of removeFromCacheMirror, found by name through reflection in the constructor; a
	 * malformed URI is logged and nothing is removed.
	 */
	private void removeFromCache(String uriText) {
		URI uri = null;
		try {
			uri = new URI(uriText);
		} catch (URISyntaxException e) {
			Logger.error(tag, strings[10], e);
		}
		if (uri != null) {
			memCache.remove(uri);
		}
	}

	private static final Set<String> allowedKeys;
	static int flag;

	public static boolean isAllowed(String key) {
		return allowedKeys.contains(key);
	}

	private static final String[] strings = {
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""), };

	static {
		allowedKeys = Collections.unmodifiableSet(new DefaultKeySet());
	}

	// reverses the XOR masking applied to the string literals
	private static String decode(String encoded) {
		// The mask cycles through five values by index, so applying decode twice returns the
		// input; the result is interned.
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int mask;
			switch (index % 5) {
				case 0:
					mask = 74;
					break;
				case 1:
					mask = 11;
					break;
				case 2:
					mask = 86;
					break;
				case 3:
					mask = 109;
					break;
				default:
					mask = 103;
					break;
			}
			chars[index] = (char) (chars[index] ^ mask);
		}
		return new String(chars).intern();
	}

	@Override
	public long getChecksum() {
		return 0;
	}

	/**
	 * Converts only when the value is an instance of the adapter's input type, and the return of
	 * convert is dropped; any other value throws, so the caller can try a format-specific adapter.
	 */
	private static <S, T> void applyValue(TypeAdapter<S, T> typeDecoder, Object value) throws JSONException {
		Logger.debug(tag, strings[25] + typeDecoder + strings[27]
				+ value);
		if (typeDecoder.getType().isInstance(value)) {
			typeDecoder.convert(typeDecoder.getType().cast(value));
		} else {
			throw new JSONException(strings[26] + value);
		}
	}

	private synchronized List<URI> resolveUris(List<ConfigParser> configParser) {

		List<Config> loaded = ConfigParser.flatten(configParser);
		pendingResults.reset();

		try {
			for (Config value : loaded) {
				if (value instanceof ConfigValue) {
					ConfigValue pair = (ConfigValue) value;
					String key = pair.getKey();
					if (decoders.containsKey(key)) {
						TypeRegistry typeDecoder = decoders.get(key);
						try {
							applyValue(typeDecoder, pair.getValue());
						} catch (JSONException e) {
							// The value isn't of the decoder's own type, so the adapter for the
							// value's stated format gets a try; when there is none, the first
							// failure is logged.
							TypeAdapter<?, ?> custom = typeDecoder
									.adapterFor(pair.getFormat());
							if (custom != null) {
								try {
									applyValue(custom, pair.getValue());
								} catch (JSONException rejected) {
									Logger.error(tag, strings[20], rejected);
								}
							} else {
								Logger.error(tag, strings[20], e);
							}
						}

					}
				}
			}
		} catch (ReflectionException e) {
			// A ReflectionException ends the whole loop; the URIs gathered before it are still
			// returned.
			Logger.error(tag, strings[22], e);
		}
		// The URIs are read back from pendingResults, the object every decoder was created with,
		// after each value has gone through its decoder.
		Logger.debug(tag, strings[21] + pendingResults.getUris());
		return pendingResults.getUris();
	}

	public void load(List<ConfigParser> configParser, Completion completion) {

		List<URI> uris = resolveUris(configParser);

		// With nothing to fetch, the completion runs at once on the caller's thread and no
		// generation is started.
		if (uris.isEmpty()) {
			completion.run();
		} else {
			fetch(uris, completion);
		}

	}

	private synchronized void fetch(List<URI> uris, Completion completion) {
		// A new generation makes completeRequest ignore callbacks from loads that fetch started
		// earlier.
		generation++;

		pendingUris.clear();
		listeners.clear();

		for (URI uri : uris) {
			/// don't work on uris that are already cached
			if (drawables.containsKey(uri))
				continue;

			Logger.verbose(tag, strings[5] + uri);

			pendingUris.add(uri);
			String scheme = String.valueOf(uri.getScheme());

			if (scheme.equals(strings[1])) {
				if (listener != null) {
					// Recorded so that the dashboard's answer, which handleResponse receives,
					// resumes this generation.
					requestIds.put(uri, generation);
					listener.request(uri);
				}
			} else if (scheme.equals(strings[3])
					|| scheme.equals(strings[4])) {
				this.downloader.download(uri,
						generation);
			} else if (scheme.equals(strings[0])) {
				// This scheme needs no fetch, so the URI stops being pending.
				pendingUris.remove(uri);
			} else {
				Logger.warn(tag, strings[2] + uri);
			}
		}

		listeners.put(generation, new ArrayList<Completion>());

		listeners.get(generation).add(completion);
		// Checked right away: if every URI was cached or needed no fetch, the completion is posted
		// now; for example, two URIs already in drawables leave pendingUris empty.
		completeRequest(generation);
	}

	private synchronized void completeRequest(int myGeneration) {
		// Loads from a superseded generation end here, for example a dashboard answer for
		// generation 2 that arrives after generation 3 began.
		if (myGeneration != generation) {
			return;
		}

		if (pendingUris.isEmpty()) {
			// Handed to the runner instead of run inline, so whatever it does happens outside this
			// synchronized method.
			runner.post(new LoadRunnable(
					this, myGeneration));
			memCache.flush();
		}
	}

	private synchronized void cacheBitmap(URI uri, Bitmap bitmap) {
		BitmapDrawable drawable = new BitmapDrawable(appContext.getResources(), bitmap);
		memCache.remove(uri);
		drawables.put(uri, drawable);
		uriByDrawable.put(drawable, uri);
		pendingUris.remove(uri);
	}

	final synchronized void onBitmapLoaded(URI uri, Bitmap bitmap, int myGeneration) {
		Logger.info(tag, strings[9] + uri);
		cacheBitmap(uri, bitmap);
		completeRequest(myGeneration);
	}

	private byte[] decodeDataUri(String string) throws IOException {
		// Text without the expected prefix is rejected; the part after the prefix is
		// Base64-decoded.
		if (!string.startsWith(strings[13]))
			throw new IOException(strings[11]
					+ string);

		return Base64Decoder.decode(string.substring(strings[12]
				.length()));
	}

	public void handleResponse(JSONObject json) {
		try {
			byte[] bytes = decodeDataUri(json.getString(strings[18]));
			Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			URI uri = new URI(json.getString(strings[15]));
			memCache.put(uri, bytes);
			// Only URIs requested from the dashboard carry a generation; the others are logged and
			// not turned into drawables.
			if (requestIds.containsKey(uri)) {
				onBitmapLoaded(uri, bitmap, requestIds.get(uri));
			} else {
				Logger.info(tag, strings[16] + uri);
			}

		} catch (JSONException e) {
			Logger.reportError(tag, strings[17], e);
		} catch (IOException e) {
			Logger.reportError(tag, strings[14], e);
		} catch (URISyntaxException e) {
			Logger.reportError(tag, strings[19], e);
		}
	}

	public void setListener(EventReporter dest) {
		listener = dest;
	}

	private void requestUri(String uriText) {
		// Target of requestUriMirror; it must run on the dispatcher's thread.
		settings.getDispatcher().checkThread();

		URI uri = null;
		try {
			uri = new URI(uriText);
		} catch (URISyntaxException e) {
			Logger.error(tag, strings[24], e);
		}

		if (uri != null) {
			List<URI> uris = new LinkedList<URI>();
			uris.add(uri);
			// A single-URI fetch starts a new generation, superseding any load in progress.
			fetch(uris, new EmptyTask(this));
		}
	}

	public Resources getResources() {
		return appContext.getResources();
	}

	@Override
	public void persist() {
	}

	@Override
	public void onSaved() {
	}

	@Override
	public void refresh() {
	}

	@Override
	public void process(MetadataSnapshot value, Completion completion) {
		load(value.getConfigs(), completion);
	}

	@Override
	public void postProcess(MetadataSnapshot value, Completion completion) {
		List<URI> values =resolveUris(value.getConfigs());

		for (URI uri : values) {
			Bitmap bitmap = this.downloader.loadCached(uri);
			if (bitmap != null) {
				cacheBitmap(uri, bitmap);
			} else {
				Logger.warn(tag,
						String.format(
								strings[23], uri));
				// The first URI missing from the cache stops the loop; the completion still runs.
				break;
			}
		}
		completion.run();
	}

	@Override
	public TaskRunner getTaskRunner() {
		return runner;
	}

	public Canvas newAdapter() {
		return new CanvasImpl(this);
	}

	public ImageLoader(Context appContext, TaskRunner runner, ExecutorService pool,
					   NetworkMonitor monitor,
					   ClientConfig settings)

	{
		this.memCache = new MemoryCache(this);
		this.appContext = appContext.getApplicationContext();
		this.runner = runner;
		this.settings = settings;
		try {
			// The mirrors find requestUri and removeFromCache by name; renaming either makes
			// getDeclaredMethod throw, which is logged as fatal and leaves that mirror null.
			this.requestUriMirror = new TaskBuilder(this).withMethod(strings[6],
				ImageLoader.class.getDeclaredMethod(
						"requestUri",
						String.class)).build(settings.getDispatcher());

			this.removeFromCacheMirror = new TaskBuilder(this).withMethod(strings[8],
					ImageLoader.class.getDeclaredMethod(
							"removeFromCache",
							String.class)).build(settings.getDispatcher());
		} catch (NoSuchMethodException e) {
			Logger.fatal(tag, strings[7], e);
		}

		downloader = new CacheDirectory(
				new BitmapCacheWrapper(this), appContext, pool, monitor, memCache);

		pendingResults = new PendingResults();

		decoders = new HashMap<String, TypeRegistry>();

		// One decoder per allowed key, all sharing pendingResults, which is how resolveUris
		// collects their URIs.
		for (String key : allowedKeys) {
			decoders.put(key, TypeRegistry.create(pendingResults));
		}
	}

	/**
	 * True for an empty list; because it calls resolveUris, it also resets pendingResults.
	 */
	public synchronized boolean isCached(List<ConfigParser> uris) {
		List<URI> realUris = this.resolveUris(uris);
		for (URI uri : realUris) {
			if (!drawables.containsKey(uri))
				return false;
		}
		return true;
	}
}
