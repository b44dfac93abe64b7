/*
 * Lifecycle source that keeps registered activity observers and hands view event listeners on to a
 * delegate.
 */
package com.apptimize;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventCollector implements LifecycleSource {

    private static final String TAG = EventCollector.class.getSimpleName();

    private EventDelegate delegate;
    /**
     * The copy-on-write list lets observers be iterated while others are added; each add copies
     * the backing array.
     */
    final List<ActivityObserver> observers = new CopyOnWriteArrayList<>();

    EventCollector(EventDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void addObserver(ActivityObserver observer) {
        observers.add(observer);
    }

    @Override
    public void addViewEventListener(ViewEventListener listener) {
        // With no delegate, the listener is dropped without any error.
        if (delegate != null) {
            delegate.forward(listener);
        }
    }
}
