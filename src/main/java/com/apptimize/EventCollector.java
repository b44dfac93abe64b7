package com.apptimize;

import java.util.List;

public class EventCollector implements LifecycleSource {

    private static final String TAG = EventCollector.class.getSimpleName();

    private EventDelegate delegate;
    private List<ActivityObserver> events;

    @Override
    public void addEvent(ActivityObserver event) {
        events.add(event);
    }

    @Override
    public void forwardEvent(ViewEventListener listener) {
        if (delegate != null) {
            delegate.forward(listener);
        }
    }
}
