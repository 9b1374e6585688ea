/*
 * Exposes a feed's content as rewritten by a transformer while leaving loading to the wrapped
 * feed. It listens to both the wrapped feed and the transformer, and it caches the transformed
 * list. Each content change from either source rebuilds that cache before its listeners hear about
 * the update. Reload and load-more calls and state queries go to the wrapped feed, and its
 * progress events are passed on with this feed as their source.
 */
package com.welvotec.library.feeds;

import java.util.List;

public class TransformedFeed<UnderlyingContentType, OutputContentType> extends Feed<OutputContentType> implements Feed.FeedChangeListener<UnderlyingContentType>, FeedTransformer.FeedTransformerChangeListener<UnderlyingContentType, OutputContentType> {

    protected Feed<UnderlyingContentType> originalFeed;
    protected FeedTransformer<UnderlyingContentType, OutputContentType> feedTransformer;
    /**
     * Cached result, rebuilt in the constructor and on every content change, so getContent and
     * getCount cost no transform work.
     */
    private List<OutputContentType> transformedContent;

    public TransformedFeed(Feed<UnderlyingContentType> originalFeed, FeedTransformer<UnderlyingContentType, OutputContentType> feedTransformer) {
        this.originalFeed = originalFeed;
        this.feedTransformer = feedTransformer;

        // Subscribe before the first transform so a change made during construction is not missed.
        this.feedTransformer.addChangeListener(this);
        this.originalFeed.addFeedChangeListener(this);

        transformContent();
    }

    private void transformContent() {
        // The whole underlying list is transformed again each time; no incremental update is done.
        this.transformedContent = this.feedTransformer.transformedContentForOriginalContent(originalFeed.getContent());
    }

    @Override
    public List<OutputContentType> getContent() {
        return transformedContent;
    }

    @Override
    public int getCount() {
        return transformedContent.size();
    }

    @Override
    public void cleanUp() {
        // Cleanup cascades into the wrapped feed and the transformer before this feed unsubscribes
        // from them.
        super.cleanUp();
        this.originalFeed.cleanUp();
        this.feedTransformer.cleanUp();

        this.originalFeed.removeFeedChangeListener(this);
        this.feedTransformer.removeChangeListener(this);
    }

    @Override
    public boolean canReload() {
        return originalFeed.canReload();
    }

    @Override
    public void reload() {
        originalFeed.reload();
    }

    @Override
    public boolean isReloading() {
        return originalFeed.isReloading();
    }

    @Override
    public boolean canLoadMore() {
        return originalFeed.canLoadMore();
    }

    @Override
    public boolean isLoadingMore() {
        return false;
    }

    @Override
    public void loadMore() {
        originalFeed.loadMore();
    }

    @Override
    public void feedDidStartReload(Feed<UnderlyingContentType> feed) {
        // Listeners receive this feed, not the wrapped one, so content they read back is the
        // transformed list.
        for (FeedChangeListener<OutputContentType> listener : feedChangeListeners) {
            listener.feedDidStartReload(this);
        }
    }

    @Override
    public void feedDidFinishReload(Feed<UnderlyingContentType> feed) {
        for (FeedChangeListener<OutputContentType> listener : feedChangeListeners) {
            listener.feedDidFinishReload(this);
        }
    }

    @Override
    public void feedDidFailReload(Feed<UnderlyingContentType> feed) {
        for (FeedChangeListener<OutputContentType> listener : feedChangeListeners) {
            listener.feedDidFailReload(this);
        }
    }

    @Override
    public void feedDidStartLoadMore(Feed<UnderlyingContentType> feed) {
        for (FeedChangeListener<OutputContentType> listener : feedChangeListeners) {
            listener.feedDidStartLoadMore(this);
        }
    }

    @Override
    public void feedDidFinishLoadMore(Feed<UnderlyingContentType> feed) {
        for (FeedChangeListener<OutputContentType> listener : feedChangeListeners) {
            listener.feedDidFinishLoadMore(this);
        }
    }

    @Override
    public void feedDidFailLoadMore(Feed<UnderlyingContentType> feed) {
        for (FeedChangeListener<OutputContentType> listener : feedChangeListeners) {
            listener.feedDidFailLoadMore(this);
        }
    }

    @Override
    public void feedDidUpdateContent(Feed<UnderlyingContentType> feed) {
        // Recompute before notifying so listeners that call getContent see the new list.
        transformContent();
        for (FeedChangeListener<OutputContentType> listener : feedChangeListeners) {
            listener.feedDidUpdateContent(this);
        }
    }

    @Override
    public void feedTransformerContentDidChange(FeedTransformer<UnderlyingContentType, OutputContentType> transformer) {
        // A transformer-only change, such as a load-more state flip, reaches listeners as an
        // ordinary content update.
        transformContent();
        for (FeedChangeListener<OutputContentType> listener : feedChangeListeners) {
            listener.feedDidUpdateContent(this);
        }
    }

}
