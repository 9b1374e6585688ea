// Stand-in for JW Player's EventListener (no registry serves the SDK): the common type of player event listeners.
package com.jwplayer.pub.api.events.listeners;

public interface EventListener {
}
