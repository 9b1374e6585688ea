package com.solvalor.barcelona.util;

import com.jwplayer.pub.api.JWPlayer;
import com.jwplayer.pub.api.events.ErrorEvent;
import com.jwplayer.pub.api.events.EventType;
import com.jwplayer.pub.api.events.listeners.VideoPlayerEvents;
import com.welvotec.library.logging.Log;

/**
 * Registers itself on a JW player when created and logs the player's playback errors.
 */
public class JWEventsListener implements VideoPlayerEvents.OnErrorListener {

    public JWEventsListener(JWPlayer player) {
        // Constructing a listener registers it. Nothing here removes it, so it stays as long as
        // the player keeps it.
        player.addListener(EventType.ERROR, this);
    }

    @Override
    public void onError(ErrorEvent errorEvent) {
        Log.e("JW Player error: %s", errorEvent.getMessage());
    }
}
