// Stand-in for JW Player's JWPlayer (no registry serves the SDK). The licence stays in force and the stand-in
// LicenseUtil accepts no key, so setup keeps the config but reports an invalid-licence error to the ERROR
// listeners (on the main thread) and the player stays in the ERROR state; with no licensed media, play and
// pause change nothing.
package com.jwplayer.pub.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.jwplayer.pub.api.configuration.PlayerConfig;
import com.jwplayer.pub.api.events.ErrorEvent;
import com.jwplayer.pub.api.events.EventType;
import com.jwplayer.pub.api.events.listeners.EventListener;
import com.jwplayer.pub.api.events.listeners.VideoPlayerEvents;

import java.util.ArrayList;
import java.util.List;

public class JWPlayer {
  private final List<View> friendlyAdObstructions = new ArrayList<>();
  private final List<VideoPlayerEvents.OnErrorListener> errorListeners = new ArrayList<>();
  private final ExoPlayerSettings exoPlayerSettings = new ExoPlayerSettings();
  private PlayerState state = PlayerState.IDLE;
  private PlayerConfig config;

  public JWPlayer(Context context) {
  }

  public List<View> getFriendlyAdObstructions() {
    return friendlyAdObstructions;
  }

  public ExoPlayerSettings getExoPlayerSettings() {
    return exoPlayerSettings;
  }

  public boolean addListener(EventType eventType, EventListener listener) {
    if (eventType == EventType.ERROR && listener instanceof VideoPlayerEvents.OnErrorListener) {
      return errorListeners.add((VideoPlayerEvents.OnErrorListener) listener);
    }
    // Every other event type or listener is dropped and gives false, whereas the SDK accepts
    // listeners for any event type.
    return false;
  }

  public void setup(PlayerConfig config) {
    this.config = config;
    new Handler(Looper.getMainLooper()).post(() -> {
      state = PlayerState.ERROR;
      ErrorEvent event = new ErrorEvent("Invalid license key");
      for (VideoPlayerEvents.OnErrorListener listener : new ArrayList<>(errorListeners)) {
        listener.onError(event);
      }
    });
  }

  public PlayerConfig getConfig() {
    return config;
  }

  public PlayerState getState() {
    return state;
  }

  public void play() {
  }

  public void pause() {
  }
}
