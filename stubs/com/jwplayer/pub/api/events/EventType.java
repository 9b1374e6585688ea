// Stand-in for JW Player's EventType (no registry serves the SDK): the player events a listener can register for.
package com.jwplayer.pub.api.events;

public enum EventType {
  ERROR
}
