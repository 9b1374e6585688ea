/*
 * Base for feeds of Content that display a list cached in the local database and refresh it from a
 * remote index request. Subclasses supply the database fetch, which pairs the content with its
 * index type, and the remote request for a given story index. reload requests from index 0 and
 * loadMore from nextStoryIndex. While a request is outstanding requestFuture is non-null, which
 * blocks reloads. On success the items are read back from the database rather than taken from the
 * response, and listeners get finish-reload or finish-load-more events depending on whether the
 * index was 0. The static helpers stack IndexTransformer, the ad transformer and the load-more
 * transformer, then build the adapter on top.
 */
package com.solvalor.barcelona.feed;

import android.util.Pair;

import com.google.common.collect.ImmutableList;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.welvotec.library.feeds.Feed;
import com.welvotec.library.feeds.RecyclerViewFeedAdapter;
import com.welvotec.library.feeds.TransformedFeed;
import com.welvotec.library.logging.Log;
import com.solvalor.barcelona.BarcelonaApplication;
import com.solvalor.barcelona.ads.DFPAd;
import com.solvalor.barcelona.feed.adapters.LoadMoreFeedTransformer;
import com.solvalor.barcelona.feed.adapters.RecyclerViewIndexFeedViewAdapter;
import com.solvalor.barcelona.feed.transformers.DFPAdFeedTransformer;
import com.solvalor.barcelona.feed.transformers.IndexTransformer;
import com.solvalor.barcelona.layout.cells.story.StoryCell;
import com.solvalor.barcelona.persistence.DatabaseListFetchResult;
import com.solvalor.barcelona.persistence.PersistedCollectionMetadata;
import com.solvalor.barcelona.persistence.model.Content;
import com.solvalor.barcelona.requests.IndexDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class IndexFeed extends Feed<Content>  {

    /**
     * Remote index where the next page starts; taken from the metadata of the last database read,
     * and reset to 0 when the cache read fails.
     */
    protected int nextStoryIndex = 0;
    private IndexDefinition.IndexType indexType;

    /**
     * Set by loadMore and cleared when its request finishes either way; updateFeedItems reads it
     * to choose its branch, and subclasses' canLoadMore check it through isLoadingMore().
     */
    private boolean isLoadingMore;

    /**
     * Wraps transformedFeed in a RecyclerViewFeedAdapter backed by a view adapter created for
     * numColumns; the same view adapter object is stored as the media click dispatcher.
     */
    static FeedWithAdapter  createFeedWithAdapter(int numColumns,
                                                  IndexFeed indexFeed,
                                                  Feed<Object> transformedFeed,
                                                  DFPAd.DFPAdDebugListener adDebugListener,
                                                  DFPAdFeedTransformer dfpAdFeedTransformer) {
        RecyclerViewIndexFeedViewAdapter feedAdapter = RecyclerViewIndexFeedViewAdapter.create(numColumns, adDebugListener);

        RecyclerViewFeedAdapter<Object> adapter = new RecyclerViewFeedAdapter<>(transformedFeed, feedAdapter);
        return new FeedWithAdapter(indexFeed, adapter, feedAdapter, transformedFeed, dfpAdFeedTransformer);
    }

    /**
     * Order matters: IndexTransformer maps the raw content first, the ad transformer works on its
     * output, and the load-more transformer, which is given the source feed, is applied last over
     * both.
     */
    static Feed<Object> transformIndexFeed(IndexFeed indexFeed, DFPAdFeedTransformer dfpAdFeedTransformer) {
        TransformedFeed<Content, Object> indexTransformedFeed = new TransformedFeed<>(indexFeed, new IndexTransformer());
        TransformedFeed<Object,Object> adTransformedFeed = new TransformedFeed<>(indexTransformedFeed, dfpAdFeedTransformer);
        TransformedFeed<Object, Object> loadMoreTransformedFeed = new TransformedFeed<>(adTransformedFeed, new LoadMoreFeedTransformer<>(indexFeed));
        return loadMoreTransformedFeed;
    }

    static Feed<Object> transformIndexFeed(IndexFeed indexFeed, String sectionUrn, DFPAdFeedTransformer dfpAdFeedTransformer) {

        TransformedFeed<Content, Object> indexTransformedFeed = new TransformedFeed<>(indexFeed, new IndexTransformer());
        TransformedFeed<Object,Object> adTransformedFeed = new TransformedFeed<>(indexTransformedFeed, dfpAdFeedTransformer);
        TransformedFeed<Object, Object> loadMoreTransformedFeed = new TransformedFeed<>(adTransformedFeed, new LoadMoreFeedTransformer<>(indexFeed));
        return loadMoreTransformedFeed;
    }

    /**
     * Non-null exactly while a remote request is outstanding; canReload and isReloading both
     * derive from it, and cancelFuture clears it.
     */
    private ListenableFuture<Collection<Content>> requestFuture;

    IndexFeed() {}

    /**
     * Waits synchronously on the subclass's database fetch and sets content, index type and next
     * index without notifying listeners; the shown subclasses call it from their constructors.
     */
    void updateFeedContentFromCache() {
        try {
            Pair<DatabaseListFetchResult<Content>, IndexDefinition.IndexType> fetchResultPair = getIndexFeedFetchFuture().get();
            DatabaseListFetchResult<Content> feedItems = fetchResultPair.first;
            IndexDefinition.IndexType indexType = fetchResultPair.second;
            this.content = feedItems.getContents();
            this.indexType = indexType;
            PersistedCollectionMetadata metadata = feedItems.getMetadata();
            nextStoryIndex = metadata.getNextItemRemoteIndex();
        } catch (Exception e) {
            // Any failure, including one from the subclass's fetch future, leaves an empty feed
            // starting at index 0, while indexType keeps its earlier value.
            Log.exception(e, "Error getting section content");
            // Clear content on error
            content = ImmutableList.of();
            nextStoryIndex = 0;
        }
    }

    public IndexDefinition.IndexType getIndexType() {
        return indexType;
    }

    @Override
    public boolean canReload() {
        // A load-more request also sets requestFuture, so reload is refused and isReloading
        // reports true while it runs.
        return (requestFuture == null);
    }

    @Override
    public boolean isReloading() {
        return null != requestFuture;
    }

    @Override
    public boolean isLoadingMore() {
        return isLoadingMore;
    }

    @Override
    public void reload() {
        // A reload while any request is outstanding is dropped rather than queued.
        if (!canReload()) {
            return;
        }

        super.reload();

        // Index 0 marks a reload; the callbacks use it to choose reload events over load-more
        // events.
        requestIndexFeed(0);
    }

    @Override
    public void loadMore() {
        if (!canLoadMore()) {
            return;
        }

        // Set before the request starts, so subclasses' canLoadMore return false until a callback
        // clears it.
        this.isLoadingMore = true;
        super.loadMore();

        // Captures the index now; fetchContent changes nextStoryIndex once the request succeeds.
        final int storyIndex = nextStoryIndex;

        requestIndexFeed(storyIndex);
    }

    private void requestIndexFeed(final int storyIndex) {

        requestFuture = getIndexFeedRequestFuture(storyIndex);
        // Keeps this request's own handle, because requestFuture may be replaced or nulled before
        // the callback runs; onFailure uses it to recognise its own cancellation.
        final ListenableFuture<Collection<Content>> future = requestFuture;

        Futures.addCallback(requestFuture, new FutureCallback<Collection<Content>>() {
            @Override
            public void onSuccess(Collection<Content> items) {
                Log.d("Fetch feed succeeded");
                // On a finished future, cancel has no effect, so this only clears requestFuture;
                // it runs before listeners are notified, so a listener that reloads in its
                // callback gets through canReload.
                cancelFuture();
                // The new content is read back from the database through fetchContent rather than
                // taken from the response collection.
                fetchContent();
                // Cleared only after fetchContent, so updateFeedItems still sees the load-more
                // flag during that call.
                isLoadingMore = false;

                for (FeedChangeListener listener : feedChangeListeners) {
                    // For example, reload passes 0 and sends feedDidFinishReload, and a loadMore
                    // from index 20 sends feedDidFinishLoadMore; a loadMore made while
                    // nextStoryIndex is still 0 is reported as a reload.
                    if (storyIndex == 0) {
                        listener.feedDidFinishReload(IndexFeed.this);
                    } else {
                        listener.feedDidFinishLoadMore(IndexFeed.this);
                    }
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                // A cancelled request whose callback comes after a newer request started leaves
                // the feed to that request.
                if (future.isCancelled() && requestFuture != null) {
                    return;
                }
                Log.exception(throwable, "Fetch failed");
                // Cleared before updateFeedItems, so the current content is republished unchanged
                // and feedDidUpdateContent lets views refresh.
                isLoadingMore = false;
                cancelFuture();
                updateFeedItems(content);

                for (FeedChangeListener listener : feedChangeListeners) {
                    if (storyIndex == 0) {
                        listener.feedDidFailReload(IndexFeed.this);
                    } else {
                        listener.feedDidFailLoadMore(IndexFeed.this);
                    }
                }
            }
        }, BarcelonaApplication.getApplication().getMainThreadExecutor());
    }

    /**
     * Reads the database fetch synchronously; a failure is only logged, leaving content, index
     * type and nextStoryIndex as they were.
     */
    private void fetchContent() {
        ListenableFuture<Pair<DatabaseListFetchResult<Content>, IndexDefinition.IndexType>> fetchFuture = getIndexFeedFetchFuture();

        try {
            DatabaseListFetchResult<Content> fetchedItems = fetchFuture.get().first;
            this.indexType = fetchFuture.get().second;
            updateFeedItems(fetchedItems.getContents());

            PersistedCollectionMetadata metadata = fetchedItems.getMetadata();
            nextStoryIndex = metadata.getNextItemRemoteIndex();
        } catch (Exception e) {
            Log.exception(e, "Error fetching from database");
        }
    }

    @Subscribe
    void mediaClicked(StoryCell.MediaContentElementClickedOnContentEvent event) {
    }

    public abstract String getDatabaseCollection();

    abstract ListenableFuture<Pair<DatabaseListFetchResult<Content>, IndexDefinition.IndexType>> getIndexFeedFetchFuture();
    abstract ListenableFuture<Collection<Content>> getIndexFeedRequestFuture(final int storyIndex);

    /**
     * Sends finish-reload only if a request was outstanding. The cancelled future's onFailure
     * still runs afterwards, and since requestFuture is then null, it also sends failure events
     * unless a newer request has started.
     */
    public void cancelReload() {
        if (cancelFuture()) {
            for (FeedChangeListener<Content> listener : feedChangeListeners) {
                listener.feedDidFinishReload(this);
            }
        }
    }

    /**
     * cancel(true) allows the running task to be interrupted; the result tells cancelReload
     * whether there was anything to cancel.
     */
    private boolean cancelFuture() {
        if (null != requestFuture) {
            requestFuture.cancel(true);
            requestFuture = null;
            return true;
        }
        return false;
    }

    /**
     * Replaces content, logs the items' id and headline before and after in debug builds, then
     * notifies listeners with feedDidUpdateContent.
     */
    void updateFeedItems(Iterable<Content> newContent) {
        this.content = ImmutableList.copyOf(newContent);
        if (BarcelonaApplication.getApplication().isDebugBuild()) {
            Log.d("CONTENT BEFORE MERGE:");
            for (Content contentItem : newContent) {
                Log.i(contentItem.getId() + " : " + contentItem.getHeadline());
            }
            Log.d("--------------------");
        }
        // Content was already set to a copy of newContent above, so the loop removes every item it
        // later re-adds; either branch ends with the items of newContent in their order.
        if (isLoadingMore) {
            List<Content> mergedContent = new ArrayList<>();
            mergedContent.addAll(this.content);
            for (Content contentItem : newContent) {
                if (this.content.contains(contentItem)) {
                    mergedContent.remove(contentItem);
                }
            }
            mergedContent.addAll(ImmutableList.copyOf(newContent));

            this.content = mergedContent;
        } else {
            this.content = ImmutableList.copyOf(newContent);
        }

        if (BarcelonaApplication.getApplication().isDebugBuild()) {
            Log.d("CONTENT AFTER MERGE:");
            for (Content contentItem : this.content) {
                Log.i(contentItem.getId() + " : " + contentItem.getHeadline());
            }
            Log.d("--------------------");
        }


        for (FeedChangeListener<Content> listener : feedChangeListeners) {
            listener.feedDidUpdateContent(this);
        }
    }
}
