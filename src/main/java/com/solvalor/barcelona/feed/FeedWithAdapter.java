/*
 * Keeps together the objects built for one index feed: the source IndexFeed, the feed produced by
 * its transform chain, the RecyclerView adapter that reads that transformed feed, the view adapter
 * used as media click dispatcher, and the ad transformer used inside the chain.
 */
package com.solvalor.barcelona.feed;

import com.welvotec.library.feeds.Feed;
import com.welvotec.library.feeds.RecyclerViewFeedAdapter;
import com.solvalor.barcelona.feed.adapters.MediaWithContentClickDispatcher;
import com.solvalor.barcelona.feed.transformers.DFPAdFeedTransformer;

public class FeedWithAdapter {
    public final IndexFeed feed;
    public final RecyclerViewFeedAdapter<Object> adapter;
    public final MediaWithContentClickDispatcher mediaClickDispatcher;
    /**
     * End of the transform chain whose source is feed; the adapter is built on this feed, not on
     * feed itself.
     */
    public final Feed<Object> transformedFeed;
    public final DFPAdFeedTransformer dfpAdFeedTransformer;

    public FeedWithAdapter(IndexFeed indexFeed, RecyclerViewFeedAdapter<Object> adapter, MediaWithContentClickDispatcher mediaClickDispatcher,
            Feed<Object> transformedFeed, DFPAdFeedTransformer dfpAdFeedTransformer) {
        this.feed = indexFeed;
        this.adapter = adapter;
        this.mediaClickDispatcher = mediaClickDispatcher;
        this.transformedFeed = transformedFeed;
        this.dfpAdFeedTransformer = dfpAdFeedTransformer;
    }
}
