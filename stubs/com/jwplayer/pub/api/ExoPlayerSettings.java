// Stand-in for JW Player's ExoPlayer settings (no registry serves the SDK): the chunkless-preparation switch.
package com.jwplayer.pub.api;

public class ExoPlayerSettings {
  private boolean chunkLessPreparation;

  public void enableChunkLessPreparation() {
    chunkLessPreparation = true;
  }
}
