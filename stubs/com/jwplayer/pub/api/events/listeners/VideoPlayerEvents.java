// Stand-in for JW Player's VideoPlayerEvents (no registry serves the SDK): the error listener.
package com.jwplayer.pub.api.events.listeners;

import com.jwplayer.pub.api.events.ErrorEvent;

public interface VideoPlayerEvents {
  interface OnErrorListener extends EventListener {
    void onError(ErrorEvent errorEvent);
  }
}
