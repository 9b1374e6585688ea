/*
 * Combines the story, gallery, ad and load-more adapters into one multi-feed adapter for index
 * lists. The factory registers this adapter as the story adapter's media-click listener. Events
 * posted by cells then reach mediaClicked, which forwards them to the listener set through
 * setMediaClickListener.
 */
package com.solvalor.barcelona.feed.adapters;

import com.google.common.eventbus.Subscribe;
import com.welvotec.library.feeds.RecyclerViewFeedViewAdapter;
import com.welvotec.library.feeds.RecyclerViewMultiFeedViewAdapter;
import com.solvalor.barcelona.ads.DFPAd;
import com.solvalor.barcelona.layout.cells.story.StoryCell;
import com.solvalor.barcelona.util.SingleListenerBus;

import java.util.ArrayList;
import java.util.List;

public class RecyclerViewIndexFeedViewAdapter extends RecyclerViewMultiFeedViewAdapter<Object> implements MediaWithContentClickDispatcher {



    public static RecyclerViewIndexFeedViewAdapter create(int categoryDepth, DFPAd.DFPAdDebugListener dfpAdDebugListener) {

        List<RecyclerViewFeedViewAdapter<Object>> feedViewAdapters = new ArrayList<>();

        ContentViewAdapter contentViewAdapter = new ContentViewAdapter(categoryDepth);
        feedViewAdapters.add(contentViewAdapter);

        feedViewAdapters.add(new GalleryViewAdapter(categoryDepth));

        feedViewAdapters.add(new DFPAdViewAdapter(dfpAdDebugListener));

        feedViewAdapters.add(new LoadMoreViewAdapter());

        RecyclerViewIndexFeedViewAdapter adapter = new RecyclerViewIndexFeedViewAdapter(feedViewAdapters);

        // Must run after construction, because the story adapter needs this instance as its
        // listener.
        contentViewAdapter.setOnMediaClickedListener(adapter);

        return adapter;
    }

    private RecyclerViewIndexFeedViewAdapter(List<RecyclerViewFeedViewAdapter<Object>> feedViewAdapters) {
        super(feedViewAdapters);
    }

    /**
     * Holds the outside listener that mediaClicked forwards to.
     */
    private SingleListenerBus listenerBus = new SingleListenerBus();

    @Override
    public void setMediaClickListener(Object listener) {
        this.listenerBus.setListener(listener);
    }

    @Subscribe
    public void mediaClicked(StoryCell.MediaContentElementClickedOnContentEvent event) {
        this.listenerBus.post( event );
    }
}
