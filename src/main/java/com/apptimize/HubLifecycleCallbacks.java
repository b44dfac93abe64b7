/*
 * Relays Android activity lifecycle callbacks to the observers held by an EventCollector, calling
 * the matching ActivityObserver method for each callback. Only the activity is passed on. The
 * Bundle arguments of the create and save-state callbacks are dropped, so observers cannot read or
 * write saved state. The observer collection is read afresh on each callback, so observers added
 * later are reached from the next callback onward.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

class HubLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    final EventCollector hub;

    HubLifecycleCallbacks(EventCollector activityCallbackHub) {
        this.hub = activityCallbackHub;
    }

    public void onActivityCreated(Activity activity, Bundle bundle) {
        int flag = DebugFlags.flag;
        // Observers are called in the iteration order of hub.observers. An exception thrown by one
        // observer propagates out of this callback and skips the observers after it.
        for (ActivityObserver observer : this.hub.observers) {
            observer.onCreated(activity);
            if (flag != 0) {
                return;
            }
        }
    }

    public void onActivityStarted(Activity activity) {
        int flag = DebugFlags.flag;
        for (ActivityObserver observer : this.hub.observers) {
            observer.onStarted(activity);
            if (flag != 0) {
                return;
            }
        }
    }

    public void onActivityResumed(Activity activity) {
        int flag = DebugFlags.flag;
        for (ActivityObserver observer : this.hub.observers) {
            observer.onResumed(activity);
            if (flag != 0) {
                return;
            }
        }
    }

    public void onActivityPaused(Activity activity) {
        int flag = DebugFlags.flag;
        for (ActivityObserver observer : this.hub.observers) {
            observer.onPaused(activity);
            if (flag != 0) {
                return;
            }
        }
    }

    public void onActivityStopped(Activity activity) {
        int flag = DebugFlags.flag;
        for (ActivityObserver observer : this.hub.observers) {
            observer.onStopped(activity);
            if (flag != 0) {
                return;
            }
        }
    }

    /**
     * onSaveState receives no Bundle, so observers can note the event but cannot store anything in
     * the saved state.
     */
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        int flag = DebugFlags.flag;
        for (ActivityObserver observer : this.hub.observers) {
            observer.onSaveState(activity);
            if (flag != 0) {
                return;
            }
        }
    }

    public void onActivityDestroyed(Activity activity) {
        int flag = DebugFlags.flag;
        for (ActivityObserver observer : this.hub.observers) {
            observer.onDestroyed(activity);
            if (flag != 0) {
                return;
            }
        }
    }
}
