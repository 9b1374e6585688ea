package com.solvalor.barcelona.util;

import com.google.common.eventbus.EventBus;

/**
 * An event bus with at most one listener: posted events go, synchronously, to the Guava
 * {@code @Subscribe} methods of the listener set last.
 */
public class SingleListenerBus {

    private final EventBus eventBus = new EventBus();
    private Object listener;

    /**
     * Replaces the current listener; null leaves the bus without one.
     */
    public void setListener(Object listener) {
        // The old listener is unregistered first, so it gets no more events. Setting the same
        // object again leaves it registered once.
        if (this.listener != null) {
            eventBus.unregister(this.listener);
        }
        this.listener = listener;
        if (listener != null) {
            eventBus.register(listener);
        }
    }

    public void post(Object event) {
        eventBus.post(event);
    }
}
