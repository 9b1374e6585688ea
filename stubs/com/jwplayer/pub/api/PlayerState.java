// Stand-in for JW Player's PlayerState (no registry serves the SDK).
package com.jwplayer.pub.api;

public enum PlayerState {
  IDLE, PLAYING, ERROR
}
