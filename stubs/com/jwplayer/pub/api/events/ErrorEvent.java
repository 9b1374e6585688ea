// Stand-in for JW Player's ErrorEvent (no registry serves the SDK): a player error and its message.
package com.jwplayer.pub.api.events;

public class ErrorEvent {
  private final String message;

  public ErrorEvent(String message) {
    this.message = message;
  }

  public String getMessage() {
    return message;
  }
}
