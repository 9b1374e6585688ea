// Stand-in for JW Player's LifecycleEvent (no registry serves the SDK): the host lifecycle events observed.
package com.longtailvideo.jwplayer.utils.lifecycle;

public enum LifecycleEvent {
  ON_DESTROY
}
