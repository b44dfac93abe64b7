/*
 * Writes diagnostic records as JSON to an append-mode file in the app's files directory, but only
 * while BehaviourFlags.fileLogging is on and enable has been called. initialize stores the config,
 * context, event bus and tree in static fields and starts a repeating one-second Timer;
 * flushSession reads metadata and enrollment from the event bus and asks the tree's delegate to
 * log its state. Each log method builds a JSONObject and hands it to the synchronized writeRecord,
 * which opens the writer lazily and writes each piece of the pretty-printed object behind a prefix
 * made of the session id and a running line counter. shutdown writes a last record, disables
 * logging and closes the writer.
 */
package com.apptimize;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileLogger
{
  // string table, decoded when the class loads
  private static final String[] strings = {
      decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
  };
  static final String TAG = FileLogger.class.getSimpleName();
  private static ClientConfig config = null;
  private static Context context = null;
  private static ActivityEventBus appState = null;
  private static ComponentTree tree = null;
  /**
   * Set only by enable and cleared by shutdown; initialize does not set it, and every logging path
   * returns early while it is false.
   */
  static boolean enabled = false;
  /**
   * While false, flushSession tries again to log the metadata record; writeRecord also sets it.
   */
  private static boolean sessionStarted = false;
  /*package*/ static long lastFlushTime = 0L;
  private static Timer flushTimer = null;
  /**
   * Opened lazily by the first writeRecord call and set back to null by shutdown, so the next
   * record reopens the same file in append mode.
   */
  private static OutputStreamWriter logWriter = null;
  /**
   * Only ever incremented, so line numbers keep rising across sessions in the same process, even
   * after shutdown reopens the file.
   */
  private static int lineCount = 0;
  /**
   * Read from the config's session info when the writer opens, and left unchanged if that lookup
   * throws.
   */
  private static int sessionId = 0;
  
  public static void initialize(ClientConfig clientConfig,
      Context applicationContext,
      ActivityEventBus activityEventBus,
      ComponentTree tree) {
    // Returns before storing anything, so with the flag off the statics stay null; flushSession
    // checks the same flag and never reaches them.
    if (!BehaviourFlags.fileLogging) return;
    FileLogger.config = clientConfig;

    FileLogger.context = applicationContext;

    FileLogger.appState = activityEventBus;

    FileLogger.tree = tree;

    // The null check stops repeated initialize calls from starting a second timer; the task first
    // runs after one second and then every second.
    if (flushTimer == null) {
      flushTimer = new Timer();
      flushTimer.schedule(new LogFlushTask(), 1000L, 1000L);
    }
  }
  
  public static void enable() {
    FileLogger.enabled = true;
  }
  
  public static void shutdown() {
    // Logged before enabled is cleared, because logMessage and writeRecord drop records once it is
    // false.
    logMessage(FileLogger.strings[26]);
    
    FileLogger.enabled = false;
    
    if (logWriter != null) {
      try {
        logWriter.close();
      } catch (IOException ex) { }
      finally {
        // Cleared in finally even when close throws, so the next writeRecord opens a fresh writer.
        logWriter = null;
      }
      
    }
  }
  
  public static void resetFlushTimer() {
    lastFlushTime = 0L;
  }
  
  public static void flushSession() {
    if (!BehaviourFlags.fileLogging) return;
    if (FileLogger.enabled) {
      Log.i(TAG, strings[24]);
      
      // The metadata is logged only while sessionStarted is false; null metadata or a
      // JSONException leaves the flag false, so the next flush tries again.
      if (!sessionStarted) {
        // appState and tree are dereferenced without null checks, so initialize must run before an
        // enabled flushSession.
        MetaMetaData metaMetaData = appState.getMetaMetaData();
        if (metaMetaData != null) {
          try
          {
            FileLogger.logField(strings[25], metaMetaData.toJson());
            FileLogger.sessionStarted = true;
          }
          catch (JSONException e) {
          
          }
        }
      }
      EnrollmentState state = appState.getEnrollmentState();
      if (state != null) {
          FileLogger.logField(strings[23], state.getExperiments());
      }
      tree.getDelegate().logState();
    }
  }
  
  public static void logValue(String message, Object data) {
    FileLogger.logEvent(message, data, null, null);
  }
  
  public static void logEvent(String message, Object arg, Object arg2, Object[] args) {
    if (!BehaviourFlags.fileLogging) return;
    if (FileLogger.enabled)
    {

      String string;
      // A null argument becomes a fixed string from the table, so the contains checks below never
      // see null.
      if (arg == null) string = strings[17]; else string = arg.toString();

      // values containing either marker are not logged
      if ( ! (string.contains(strings[18])) && ! (string.contains(strings[19])))
      {
        try {
          JSONObject data = new JSONObject().put(message, string);
          if (arg2 != null) {
            data.put("", arg2.toString());
          }
          if (args != null) {
            // Each non-null extra is stored under its index as the key; for example, args {a,
            // null, c} adds the keys "0" and "2".
            for (int i = 0; i < args.length; i ++) {
              if (args[i] != null) {
                data.put("" + i, args[i].toString());
              }
            }
          }
          FileLogger.writeRecord("", data);
        }
        catch (JSONException ex) {
          // A JSON failure still writes an empty object, so every accepted call leaves a record.
          FileLogger.writeRecord("", new JSONObject());
        }
      }
    }
  }
  
  public static void logField(String message, Object arg) {
    FileLogger.logEventWithStack(message, arg, null, null);
  }
  public static void logEventWithStack(String message, Object arg, Object arg2, Object[] args) {
    if (!BehaviourFlags.fileLogging) return;
    if (FileLogger.enabled)
    {

      String string;
      if (arg == null) string = strings[3]; else string = arg.toString();

      // values containing either marker are not logged
      if ( ! (string.contains(strings[5]) || string.contains(strings[4])))
      {
        try {
          // Unlike logEvent, the record also carries the current thread's stack trace, flattened
          // into a single string by Arrays.toString.
          JSONObject data = new JSONObject().put(message, string)
              .put(strings[2], Arrays.toString(Thread.currentThread().getStackTrace()));
          if (arg2 != null) {
            data.put("", arg2.toString());
          }
          if (args != null) {
            // The increment comes at the end of the body, so the loop visits indexes 0 through
            // length-1 just as the loop in logEvent does.
            for (int i = 0; i < args.length; i ^= 0) {
              if (args[i] != null) {
                data.put("" + i, args[i].toString());
              }
              i++;
            }
          }
          FileLogger.writeRecord("", data);
        }
        catch (JSONException ex) {
          FileLogger.writeRecord("", new JSONObject());
        }
      }
    }
  }
  
  public static void logMessage(String message) {
    if (BehaviourFlags.fileLogging) if (FileLogger.enabled) try {
      FileLogger.writeRecord("", new JSONObject().put(strings[0], message).put(strings[1], Arrays.toString(Thread.currentThread().getStackTrace()) ) );
    }
    catch (JSONException ex)
    {
      FileLogger.writeRecord("", new JSONObject());
    }
  }
  public static void logList(String message, List<ConfigParser> data) {
    if (!BehaviourFlags.fileLogging) return;
    if (FileLogger.enabled) try  {

      JSONArray array = new JSONArray();
      // Each parser adds its own toJson result as one array element, in list order.
      for (ConfigParser edit : data) {
        array.put(edit.toJson());
      }
      FileLogger.writeRecord("", new JSONObject().put(strings[22], message)
          .put(strings[21], Arrays.toString(Thread.currentThread().getStackTrace()) )
          .put(strings[20], array));
    }
    catch (JSONException ex) {
      FileLogger.writeRecord("", new JSONObject());
    }
  } 
  
  /**
   * synchronized, so concurrent callers cannot interleave lines or both open the writer; the lock
   * is reentrant, which the nested logMessage call below needs.
   */
  public static synchronized void writeRecord(String appId, JSONObject data) {
    if (!BehaviourFlags.fileLogging) return;
    // Records are dropped silently until enable and an initialize that supplies a context have
    // both run.
    if ( ! (FileLogger.enabled && context != null)) return;
    
    if (logWriter == null) {
      try {
        Logger.info(TAG, strings[12] + context.getFilesDir().getAbsolutePath());
        File logFile = new File(context.getFilesDir().getAbsolutePath(), strings[13]);
        // Opened in append mode with a charset name from the table, so earlier logs in the file
        // are kept.
        FileLogger.logWriter = new OutputStreamWriter(new FileOutputStream(logFile, true), strings[11]);
        System.out.println(strings[8] + logWriter + strings[6] + logFile);

        // If this lookup throws, the catch below reports it, but logWriter is already open, so
        // writing goes on with the previous sessionId.
        sessionId = config.getSessionInfo().getId();

        // This nested call re-enters writeRecord on the same thread; because logWriter is now set,
        // the session record is written ahead of the caller's record.
        FileLogger.logMessage(strings[15] + sessionId);
      } catch (Exception ex) {
        Logger.error(TAG, strings[14], ex);
      }
    }
    
    if (logWriter != null) {
      try {
        // Pretty-printed with an indent of 4 and split into pieces, so each piece is written as
        // its own prefixed line.
        String[] lines = data.toString(4).split(strings[10]);
        for (int i = 0; i < lines.length; i ++) {
          // The prefix joins appId, sessionId and lineCount with no separator; for appId A,
          // sessionId 7 and lineCount 12 it begins A712.
          String id = appId + sessionId + "" + lineCount + strings[16];
          String encodedLine = id + lines[i];
          
          // Incremented even if the write below fails, so a failed line still uses up a number.
          lineCount++;
          
          if (logWriter != null) {
            try {
              logWriter.write( encodedLine + "\n" );
            }
            catch (Exception ex) { }
          }
        }
        try {
          // Flushed once per record rather than per line; write and flush errors are swallowed
          // here.
          logWriter.flush(); 
        } catch (Exception ex) { }
      } catch (JSONException ex) {
        // A JSONException from toString skips the whole record and is reported through Logger
        // instead.
        Logger.error(TAG, strings[7] + appId + strings[9] + data, ex);
      }
    }
    
    if (appId.startsWith("")) FileLogger.sessionStarted = true;

    if ( ! (appId.startsWith(""))) resetFlushTimer();
  }
  
  /**
   * XORs each char with key(i % 5) and interns the result; position 7, for example, uses key(2).
   */
  private static String decode(String encoded) {
    char[] buffer = encoded.toCharArray();
    int i = 0;
    while (i < buffer.length) {
      buffer[i] = (char) (buffer[i] ^ key(i % 5));
      i++;
    }
    return new String(buffer).intern();
  }
  
  private static int key(int i) {
    switch (i % 5) { case 0: return 68;
    case 1: return 45;
    case 2: return 14;
    case 3: return 51;
    }
    return 58;
  }
}
