/*
 * Wraps a feed with a LoadMoreTransformer. On each load-more start, finish or failure from the
 * underlying feed, it first updates that transformer and then passes the event on to the
 * TransformedFeed handling.
 */
package com.welvotec.library.feeds;

import com.welvotec.library.feeds.transformers.LoadMoreTransformer;

public class LoadMoreTransformedFeed<UnderlyingContentType, OutputContentType> extends TransformedFeed<UnderlyingContentType, OutputContentType> {

    private LoadMoreTransformer loadMoreTransformer;

    public LoadMoreTransformedFeed(Feed<UnderlyingContentType> feed) {
        // The raw cast fits the single-parameter transformer into the two-parameter base
        // constructor, and feedTransformer is then cast back to keep a typed reference.
        super(feed, (FeedTransformer) new LoadMoreTransformer<UnderlyingContentType>());
        loadMoreTransformer = (LoadMoreTransformer) feedTransformer;
    }

    @Override
    public void feedDidStartLoadMore(Feed<UnderlyingContentType> feed) {
        loadMoreTransformer.feedDidStartLoadMore();
        super.feedDidStartLoadMore(feed);
    }

    @Override
    public void feedDidFinishLoadMore(Feed<UnderlyingContentType> feed) {
        loadMoreTransformer.feedDidFinishLoadMore();
        super.feedDidFinishLoadMore(feed);
    }

    @Override
    public void feedDidFailLoadMore(Feed<UnderlyingContentType> feed) {
        loadMoreTransformer.feedDidFailLoadMore();
        super.feedDidFailLoadMore(feed);
    }
}
