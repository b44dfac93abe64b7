/*
 * Runs tasks and activity callbacks on the UI thread against whichever activity the ActivityState
 * holder reports as current. onResume records the activity and posts an ActivityRunnable to its UI
 * thread, and runForActivity drains the callbacks queued for that activity. dispatchCallback runs
 * a callback at once when the calling thread is already inside a dispatch; otherwise it queues the
 * callback in the holder and posts. uiThread and dispatching are saved before each dispatch and
 * restored after it, so nested dispatches unwind correctly, and checkState and checkUiThread read
 * them. Background work goes through a SerialExecutor instead.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;
import android.view.ViewTreeObserver;

public class ActivityRunner {
  static final String tag = ActivityRunner.class.getSimpleName();
  /**
   * Holds the current activity and the callbacks waiting for it; when current() is null,
   * postToUiThread only logs a warning.
   */
  private final ActivityState activityHolder = new ActivityState();
  private final SerialExecutor taskQueue = new SerialExecutor(SchedulerHolder.scheduler);
  /**
   * The thread running the innermost active dispatch, or null outside any dispatch; runSafely and
   * runForActivity set it and restore it.
   */
  Thread uiThread = null;
  /**
   * True only while a runSafely or runForActivity call is on the stack; together with uiThread it
   * decides whether dispatchCallback runs a callback inline or queues it.
   */
  private boolean dispatching = false;
  private Activity currentActivity = null;

  /**
   * Posting after resume gives callbacks queued while no activity was current a chance to run once
   * one resumes.
   */
  public void onResume(final Activity activity) {
    activityHolder.resume(activity);
    postToUiThread();

  }

  public void onPause(final Activity activity) {
    activityHolder.pause(activity);
  }

  public void postToView(final View view, final BaseTask task) {
    // On the main thread the task is run at once instead of being posted.
    if (DeviceAppUtils.isMainThread()) {
      runSafely(task);
      if(ComponentTree.debugMode) {
        view.post(wrapTask(task));
      }
      return;
    }
    view.post(wrapTask(task));
  }

  public void postDirect(final View view, final BaseTask task) {
    view.post(wrapTask(task));
  }

  /** Keeps the listener on the view's tree observer; one equal to it given before is replaced. */
  public void observe(final View view, final ViewChangeListener listener) {
    ViewTreeObserver observer = view.getViewTreeObserver();
    observer.removeOnPreDrawListener(listener);
    observer.addOnPreDrawListener(listener);
  }

  private BaseTask wrapTask(final BaseTask task) {
    return new WrappedTask(this, task);
  }

  /**
   * Synchronized, so only one thread dispatches through this runner at a time. The previous
   * uiThread and dispatching values are restored in finally, so a task that calls runSafely again,
   * or throws, leaves the outer dispatch state intact.
   */
  public synchronized void runSafely(final BaseTask task) {
    Thread oldUiThread = uiThread;
    uiThread = Thread.currentThread();
    boolean prevDispatching = dispatching;
    dispatching = true;
    try {
      TaskRunner.run(tag, task);
    } finally {
      uiThread = oldUiThread;
      dispatching = prevDispatching;
    }
  }

  public void enqueue(final BaseTask task) {
    queue(wrapTask(task));
  }

  public void runOnActivity(final BaseTask task) {
    dispatchCallback(new RunnableActivityCallback(this, task));
  }

  public void dispatchCallback(final BaseActivityListener callback) {
    // Only the thread that is currently dispatching runs the callback inline. Any other thread, or
    // a call made outside a dispatch, falls through to queueing. For example, a callback
    // dispatched from inside runForActivity on the UI thread runs immediately instead of being
    // appended.
    if(dispatching && uiThread == Thread.currentThread()) {
      try {
        // begin and end are paired, with end in finally, so the pair stays balanced even if
        // onActivity throws.
        if (Analytics.listener != null) {
          Analytics.listener.begin(callback);
        }
        callback.onActivity(activityHolder.current());
      } finally {
        if (Analytics.listener != null) {
          Analytics.listener.end();
        }
      }
      // Outside debug mode the inline run is the whole job; in debug mode the callback is also
      // queued and posted.
      if (!ComponentTree.debugMode) {
        return;
      }
    }
    activityHolder.add(callback);
    postToUiThread();
  }

  /**
   * Hands an ActivityRunnable for the holder's current activity to that activity's UI thread; if
   * no activity is current, nothing is posted.
   */
  void postToUiThread() {
    final Activity activity = activityHolder.current();
    if(activity == null) {
      Logger.warning(tag, strings[0]);
      return;
    }
    activity.runOnUiThread(new ActivityRunnable(this, activity));
  }

  synchronized void runForActivity(final Activity activity) {
    // A runnable posted for an activity that is no longer current logs and returns, leaving the
    // queued callbacks for a later post.
    if(activityHolder.current() != activity){
      Logger.error(tag, strings[5]);
      return;
    }

    Thread oldUiThread = uiThread;
    uiThread = Thread.currentThread();
    boolean prevDispatching = dispatching;
    dispatching = true;
    Activity prevActivity = currentActivity;
    currentActivity = activity;
    try {
      // Pulls callbacks from the holder until next returns null; each callback runs through
      // TaskRunner wrapped in an ActivityCallbackTask.
      BaseActivityListener callback = activityHolder.next(activity);
      while(callback != null) {
        TaskRunner.run(tag, new ActivityCallbackTask(
                this,
                callback,
                activity
        ));
        callback = activityHolder.next(activity);
        // In debug mode the loop ends after the first callback.
        if(ComponentTree.debugMode){
          break;
        }
      }
    } finally {
      uiThread = oldUiThread;
      dispatching = prevDispatching;
      currentActivity = prevActivity;
    }
  }

  /** Queues a task on the serial executor.
   * @param task The task.
   */
  public void queue(final BaseTask task) {
    taskQueue.execute(task);
  }

  /** Check that the current thread is the UI thread if strict mode is enabled.
   */
  public void checkUiThread() {
    // Checked only in strict mode. uiThread is non-null only during a dispatch, so under strict
    // mode this throws for any call made outside a dispatch.
    if(BehaviourFlags.strictMode) {
      if(uiThread != Thread.currentThread()) {
        Logger.fatal(tag, strings[3]);
        throw new IllegalStateException(strings[4]);
      }
    }
  }

  /**
   * Unlike checkUiThread, this check does not depend on strict mode: it always throws when the
   * activity is not the holder's current one.
   */
  public void checkActivity(final Activity activity) {
    if(activityHolder.current() != activity) {
      Logger.fatal(tag, strings[6]);
      throw new IllegalStateException(strings[7]);
    }
  }

  /**
   * Does the thread check first, which applies only in strict mode, then always requires that a
   * dispatch is in progress.
   */
  public void checkState() {
    checkUiThread();
    if(!dispatching) {
      Logger.fatal(tag, strings[1]);
      throw new IllegalStateException(strings[2]);
    }
  }

  /**
   * The messages passed to the logger and the exceptions above, picked by index and built once
   * when the class loads.
   */
  private static final String[] strings;
  static {
    String[] data = new String[8];
    data[0] = ActivityRunner.code("");
    data[1] = ActivityRunner.code("");
    data[2] = ActivityRunner.code("");
    data[3] = ActivityRunner.code("");
    data[4] = ActivityRunner.code("");
    data[5] = ActivityRunner.code("");
    data[6] = ActivityRunner.code("");
    data[7] = ActivityRunner.code("");
    strings = data;
  }


  /**
   * XORs each character with a key picked by its position mod 5, cycling through five fixed
   * values, then interns the result; applying it twice returns the input.
   */
  private static String code(String text) {
    char[] data = text.toCharArray();
    for (int j = 0; j < data.length; j++) {
      int key;
      switch (j % 5) {
        case 0:
          key = 116;
          break;
        case 1:
          key = 25;
          break;
        case 2:
          key = 93;
          break;
        case 3:
          key = 101;
          break;
        default:
          key = 97;
          break;
      }
      data[j] = (char) (data[j] ^ key);
    }
    return new String(data).intern();
  }
}
