// Stand-in for JW Player's LifecycleListener (no registry serves the SDK): an observer stopped by a lifecycle event.
package com.longtailvideo.jwplayer.utils.lifecycle;

public interface LifecycleListener {
  void stop();
}
