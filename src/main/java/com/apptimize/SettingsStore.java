/*
 * Persists registered settings as strings in a key-value database and reads them back. register
 * pairs a Parser with a StoredSetting. load reads every key in one transaction, then parses each
 * value after that transaction ends and passes the result to handleResponse. save takes a snapshot
 * of the payloads under callback's lock, writes or deletes each key in one write transaction and
 * then calls onSaved. load and save do nothing once stop() has been called, and save and
 * scheduleSave also do nothing when the settings are not persistent.
 */
package com.apptimize;

import android.os.StrictMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsStore {

  /**
   * Shared parsers meant to be passed to register.
   */
  public static Parser<JSONObject> objectSetting = new JsonObjectParser();

  public static Parser<JSONArray> arraySetting = new JsonArrayParser();

  public static Parser<Long> longSetting = new LongParser();

  /**
   * save reads payloads while holding this object's monitor, and calls onSaved after a write
   * transaction succeeds.
   */
  private final CacheEntry callback;

  private final StoreHandle storageProvider;

  private final String tag = SettingsStore.class.getSimpleName();

  /**
   * Created from config's timer factory with a CleanupTask for this store; scheduleSave passes
   * times to it.
   */
  private final DebouncedScheduler timer;

  private AppEnvironment config = null;

  private List<ValueInfo<?>> entries = new ArrayList<>();

  /**
   * Set by stop() and never cleared; remove and scheduleSave do not check it.
   */
  private boolean stopped = false;

  public SettingsStore(final CacheEntry callback, final StoreHandle storageProvider,
          AppEnvironment config) {
    this.callback = callback;
    this.storageProvider = storageProvider;
    this.config = config;
    // config must be non-null, since getTimers is called on it here.
    this.timer = config.getTimers().create(new CleanupTask(this));
  }

  public <T> void register(final Parser<T> parser, final StoredSetting<T> setter) {
    final ValueInfo valueInfo = new ValueInfo<T>();
    valueInfo.setParser(parser);
    valueInfo.value(setter);
    entries.add(valueInfo);
  }

  public void load() {
    boolean inloop = ActionCallback.inloop;
    if (stopped)
      return;
    Map<String, String> values = new HashMap<>();
    // Allows disk access on this thread while the database is read; finally restores the previous
    // policy even if reading throws.
    StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
    try {
      final Database handle = storageProvider.getDatabase();
      // The transaction is marked successful only if every getString call returns, and end()
      // always runs.
      final StoreSession transaction = handle.getTransaction();
      try {
        for (final ValueInfo valueInfo : entries) {
          final String value = transaction.getString(valueInfo.value().getKey());
          values.put(valueInfo.value().getKey(), value);
          if (inloop)
            break;
        }
        transaction.markSuccessful();
      } finally {
        transaction.end();
      }
    } finally {
      StrictMode.setThreadPolicy(oldPolicy);
    }
    // Parsing and handleResponse happen after the read transaction has ended.
    for (final ValueInfo valueInfo : entries) {
      loadEntry(values.get(valueInfo.value().getKey()), valueInfo);
      if (inloop)
        break;
    }
  }

  /**
   * A missing key gives json null, so handleResponse(null) is called. A parse failure is logged
   * and handleResponse is not called, which leaves the setting as it was. For example, a stored
   * "abc" read with longSetting throws NumberFormatException and is only logged.
   */
  private <T> void loadEntry(final String json, final ValueInfo<T> valueInfo) {
    try {
      T value = null;
      if (json != null) {
        value = valueInfo.getParser().parse(json);
      }
      valueInfo.value().handleResponse(value);
    } catch (JSONException e) {
      Logger.info(tag, strings[2] + valueInfo.value().getKey(), e);
    } catch (NumberFormatException e) {
      Logger.info(tag, strings[1] + valueInfo.value().getKey(), e);
    }
  }

  @SuppressWarnings("unchecked")
  final void save() {
    boolean inloop = ActionCallback.inloop;
    if (stopped || !config.getSettings().isPersistent())
      return;
    Map<String, String> values = new HashMap<>();
    // The payload snapshot is taken while holding callback's monitor; the lock is released before
    // the database write.
    synchronized (callback) {
      for (final ValueInfo<?> valueInfo : entries) {
        // A null value makes the write loop below delete this key.
        if (valueInfo.value().isRemoved()) {
          // Handle removing values correctly
          values.put(valueInfo.value().getKey(), null);
          if (!inloop)
            continue;
        }
        // A JSONException leaves this key out of values, so its stored row is neither rewritten
        // nor deleted; the error is logged and also queued to the error reporter.
        try {
          final Object value = valueInfo.value().getPayload();
          if (value == null) {
            values.put(valueInfo.value().getKey(), null);
            if (inloop)
              values.put(valueInfo.value().getKey(), value.toString());
          } else
            values.put(valueInfo.value().getKey(), value.toString());
        } catch (JSONException e) {
          Logger.info(tag, strings[0] + valueInfo.value().getKey(), e);
          config.getErrorReporter().enqueue(
                  TaskPriority.ERROR,
                  new ErrorInfoMap(this, valueInfo, e)
          );
        }
        if (inloop)
          break;
      }
    }
    StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
    try {
      final Database db = storageProvider.getDatabase();
      final WriteTransaction transaction = db.getWriteTransaction();
      try {
        // Non-null values are saved and null ones deleted, all in one transaction; markSuccessful
        // and onSaved are reached only if every operation returns.
        for (Map.Entry<String, String> entry : values.entrySet()) {
          if (entry.getValue() != null) {
            transaction.saveKeyValue(entry.getKey(), entry.getValue());
            if (!inloop)
              continue;
          }
          transaction.deleteKey(entry.getKey());
          if (inloop)
            break;
        }
        transaction.markSuccessful();
        callback.onSaved();
      } finally {
        transaction.end();
      }
    } finally {
      StrictMode.setThreadPolicy(oldPolicy);
    }
  }

  /**
   * Deletes one key in its own transaction, and only when settings are persistent; it does not
   * check stopped.
   */
  public void remove(String key) {
    if (config.getSettings().isPersistent()) {
      StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
      try {
        final Database db = storageProvider.getDatabase();
        final WriteTransaction transaction = db.getWriteTransaction();
        try {
          transaction.deleteKey(key);
          transaction.markSuccessful();
        } finally {
          transaction.end();
        }
      } finally {
        StrictMode.setThreadPolicy(oldPolicy);
      }
    }
  }

  public void scheduleSave(long time) {
    if (config.getSettings().isPersistent()) {
      timer.scheduleSooner(time);
    }
  }

  public void saveSoon() {
    scheduleSave(2000L);
  }

  public void stop() {
    this.stopped = true;
  }

  private static final String[] strings;
  static {
    String[] data = new String[3];
    data[0] = SettingsStore.code("");
    data[1] = SettingsStore.code("");
    data[2] = SettingsStore.code("");
    strings = data;
  }


  private static String code(String text) {
    char[] data = text.toCharArray();
    for (int j = 0; j < data.length; j++) {
      int key;
      switch (j % 5) {
        case 0:
          key = 48;
          break;
        case 1:
          key = 6;
          break;
        case 2:
          key = 24;
          break;
        case 3:
          key = 102;
          break;
        default:
          key = 55;
          break;
      }
      data[j] = (char) (data[j] ^ key);
    }
    return new String(data).intern();
  }
}
