// Stand-in for the YouTube Android Player API's player (no registry serves it). No video is fetched or decoded:
// cueing reports loading and then loaded; play and pause report the playback events (the first play also
// reports the video's start). Events arrive on the main thread, in that order; after release the player does
// nothing.
package com.google.android.youtube.player;

import android.os.Handler;
import android.os.Looper;

class StandInYouTubePlayer implements YouTubePlayer {
  private final Handler handler = new Handler(Looper.getMainLooper());
  private PlaybackEventListener playbackEventListener;
  private PlayerStateChangeListener playerStateChangeListener;
  private String videoId;
  private boolean playing;
  private boolean started;
  private boolean released;

  @Override
  public void setPlaybackEventListener(PlaybackEventListener listener) {
    playbackEventListener = listener;
  }

  @Override
  public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
    playerStateChangeListener = listener;
  }

  @Override
  public void cueVideo(String videoId) {
    // After release, calls return quietly here, whereas the real player throws
    // IllegalStateException.
    if (released) {
      return;
    }
    this.videoId = videoId;
    playing = false;
    started = false;
    handler.post(() -> {
      if (playerStateChangeListener != null) {
        playerStateChangeListener.onLoading();
        playerStateChangeListener.onLoaded(videoId);
      }
    });
  }

  @Override
  public void play() {
    if (released || videoId == null || playing) {
      return;
    }
    playing = true;
    final boolean firstStart = !started;
    started = true;
    handler.post(() -> {
      if (playbackEventListener != null) {
        playbackEventListener.onPlaying();
      }
      if (firstStart && playerStateChangeListener != null) {
        playerStateChangeListener.onVideoStarted();
      }
    });
  }

  @Override
  public void pause() {
    if (released || !playing) {
      return;
    }
    playing = false;
    handler.post(() -> {
      if (playbackEventListener != null) {
        playbackEventListener.onPaused();
      }
    });
  }

  @Override
  public boolean isPlaying() {
    return playing;
  }

  @Override
  public void release() {
    released = true;
    playing = false;
    handler.removeCallbacksAndMessages(null);
  }
}
