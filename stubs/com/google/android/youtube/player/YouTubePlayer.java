// Stand-in for the YouTube Android Player API's YouTubePlayer (no registry serves it), with its listeners and
// enums (the stand-in's player is StandInYouTubePlayer).
package com.google.android.youtube.player;

/**
 * Declares only a subset of the real player's methods and one ErrorReason value, where the API has
 * many.
 */
public interface YouTubePlayer {
  enum ErrorReason { UNAUTHORIZED_OVERLAY }

  interface Provider {
    void initialize(String developerKey, OnInitializedListener listener);
  }

  interface OnInitializedListener {
    void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

    void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
  }

  interface PlaybackEventListener {
    void onPlaying();

    void onPaused();

    void onStopped();

    void onBuffering(boolean isBuffering);

    void onSeekTo(int newPositionMillis);
  }

  interface PlayerStateChangeListener {
    void onLoading();

    void onLoaded(String videoId);

    void onAdStarted();

    void onVideoStarted();

    void onVideoEnded();

    void onError(ErrorReason reason);
  }

  void setPlaybackEventListener(PlaybackEventListener listener);

  void setPlayerStateChangeListener(PlayerStateChangeListener listener);

  void cueVideo(String videoId);

  void play();

  void pause();

  boolean isPlaying();

  void release();
}
