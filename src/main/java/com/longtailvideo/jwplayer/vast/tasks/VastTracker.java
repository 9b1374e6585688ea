/*
 * Sends VAST tracking pings through a Volley request queue owned by each tracker. sendTracking
 * puts the error code into the URL and enqueues the request, and stop halts the queue.
 */
package com.longtailvideo.jwplayer.vast.tasks;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.jwplayer.core.tracking.TrackingRequestFactory;
import com.longtailvideo.jwplayer.utils.lifecycle.LifecycleEvent;
import com.longtailvideo.jwplayer.utils.lifecycle.LifecycleEventDispatcher;
import com.longtailvideo.jwplayer.utils.lifecycle.LifecycleListener;

public final class VastTracker implements LifecycleListener {
    private TrackingRequestFactory requestFactory;
    private RequestQueue requestQueue;

    public VastTracker(Context context, TrackingRequestFactory requestFactory, LifecycleEventDispatcher lifecycleEventDispatcher) {
        this.requestFactory = requestFactory;
        this.requestQueue = Volley.newRequestQueue(context);
        // Registers for ON_DESTROY so that the dispatcher can call back into this listener.
        lifecycleEventDispatcher.addObserver(LifecycleEvent.ON_DESTROY, this);
    }

    public final void sendTracking(String url, int errorCode) {
        // Clearing the cache before each send stops an earlier response for the same URL from
        // being reused.
        this.requestQueue.getCache().clear();
        // The [REASON] macro in the tracking URL is filled with the error code
        this.requestQueue.add(TrackingRequestFactory.create(url.replace("[REASON]", String.valueOf(errorCode))));
    }

    @Override
    public final void stop() {
        // Stops the queue's dispatcher threads, so requests added afterwards are not sent.
        this.requestQueue.stop();
    }

}
