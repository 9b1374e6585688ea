// Stand-in for JW Player's LifecycleEventDispatcher (no registry serves the SDK): it keeps the observers
// registered for an event; the stand-in player has no lifecycle that dispatches them.
package com.longtailvideo.jwplayer.utils.lifecycle;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class LifecycleEventDispatcher {
  private final Map<LifecycleEvent, List<LifecycleListener>> observers = new EnumMap<>(LifecycleEvent.class);

  public void addObserver(LifecycleEvent event, LifecycleListener listener) {
    List<LifecycleListener> listeners = observers.get(event);
    if (listeners == null) {
      listeners = new ArrayList<>();
      observers.put(event, listeners);
    }
    listeners.add(listener);
  }
}
