/*
 * Index feed for one list named by listId. Cached items come from the database collection
 * formatted from that id, and page requests go to the API by list id and start index.
 * newListFeedAdapter builds the feed and an ad transformer from the given ad path and config, then
 * builds the transform chain and the adapter over them. The database fetch is chained: after the
 * list is read, the stored index type for the id is fetched and paired with it, and DYNAMIC is
 * used if that lookup fails.
 */
package com.solvalor.barcelona.feed;

import android.util.Pair;

import com.google.common.base.Function;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.welvotec.library.feeds.Feed;
import com.welvotec.library.logging.Log;
import com.solvalor.barcelona.ads.AdPathParams;
import com.solvalor.barcelona.ads.DFPAd;
import com.solvalor.barcelona.feed.transformers.DFPAdFeedTransformer;
import com.solvalor.barcelona.feed.transformers.DFPAdTransformerConfig;
import com.solvalor.barcelona.persistence.DatabaseListFetchResult;
import com.solvalor.barcelona.persistence.DatabaseManager;
import com.solvalor.barcelona.persistence.model.Content;
import com.solvalor.barcelona.requests.APIManager;
import com.solvalor.barcelona.requests.IndexDefinition;
import com.solvalor.barcelona.util.Util;

import java.util.Collection;

public class ListFeed extends IndexFeed  {

    /**
     * Set once in the constructor; a null id makes canLoadMore return false.
     */
    private String listId;

    public static FeedWithAdapter newListFeedAdapter(String listId,
                                                     int columnCount,
                                                     AdPathParams adPathParams,
                                                     DFPAd.DFPAdDebugListener adDebugListener,
                                                     DFPAdTransformerConfig adConfig) {
        ListFeed listFeed = new ListFeed(listId);
        DFPAdFeedTransformer dfpAdFeedTransformer = new DFPAdFeedTransformer(adPathParams, adConfig);
        Feed<Object> transformedFeed = transformIndexFeed(listFeed, dfpAdFeedTransformer);
        return createFeedWithAdapter(columnCount, listFeed, transformedFeed, adDebugListener, dfpAdFeedTransformer);
    }

    private ListFeed(String listId) {
        this.listId = listId;
        // Fills content from the cache synchronously, so the feed has items before any reload.
        updateFeedContentFromCache();
    }

    @Override
    public boolean canLoadMore() {
        // Load-more is refused while one is running or when there is no list id.
        return !isLoadingMore() && null != listId;
    }

    @Override
    ListenableFuture<Collection<Content>> getIndexFeedRequestFuture(int startIndex) {
        // startIndex is 0 for a reload and nextStoryIndex for a load-more.
        return APIManager.INSTANCE.fetchIndexForSectionByListId(listId, startIndex);
    }

    @Override
    ListenableFuture<Pair<DatabaseListFetchResult<Content>, IndexDefinition.IndexType>> getIndexFeedFetchFuture() {
        ListenableFuture<DatabaseListFetchResult<Content>> fetchFuture = DatabaseManager.fetchCheckedList(
                DatabaseManager.sharedInstance().getReadConnection(),
                DatabaseManager.sharedInstance().getFormattedSectionListId(listId),
                Content.class, true);

        // The index-type step runs only after the list read succeeds; if the read fails, the
        // returned future fails as well, because the fallback below wraps only the index-type
        // step.
        return Futures.transformAsync(fetchFuture, new AsyncFunction<DatabaseListFetchResult<Content>, Pair<DatabaseListFetchResult<Content>, IndexDefinition.IndexType>>() {
            @Override
            public ListenableFuture<Pair<DatabaseListFetchResult<Content>, IndexDefinition.IndexType>> apply(final DatabaseListFetchResult<Content> fetchedContent) throws Exception {

                // This lookup uses the raw listId, while the list read uses the formatted
                // collection name.
                ListenableFuture<IndexDefinition.IndexType> indexTypeFuture = DatabaseManager.sharedInstance().fetchIndexType(listId);

                ListenableFuture<Pair<DatabaseListFetchResult<Content>,IndexDefinition.IndexType>> pairListenableFuture = Futures.transform(indexTypeFuture, new Function<IndexDefinition.IndexType, Pair<DatabaseListFetchResult<Content>, IndexDefinition.IndexType>>() {
                    @Override
                    public Pair<DatabaseListFetchResult<Content>, IndexDefinition.IndexType> apply(IndexDefinition.IndexType indexType) {
                        return new Pair<DatabaseListFetchResult<Content>, IndexDefinition.IndexType>(fetchedContent, indexType);
                    }
                }, Util.BACKGROUND_EXECUTOR);

                // Any Throwable from the index-type lookup is logged and replaced by DYNAMIC, so a
                // list that was read successfully is still delivered.
                return Futures.catching(pairListenableFuture, Throwable.class, new Function<Throwable, Pair<DatabaseListFetchResult<Content>, IndexDefinition.IndexType>>() {
                    @Override
                    public Pair<DatabaseListFetchResult<Content>, IndexDefinition.IndexType> apply(Throwable throwable) {
                        Log.exception(throwable, "Error checking if listId: %s is a curated list or not.", listId);
                        return new Pair<DatabaseListFetchResult<Content>, IndexDefinition.IndexType>(fetchedContent, IndexDefinition.IndexType.DYNAMIC);
                    }
                }, Util.BACKGROUND_EXECUTOR);
            }
        }, Util.BACKGROUND_EXECUTOR);

    }

    @Override
    public String getDatabaseCollection() {
        // Same formatted name that the database read in getIndexFeedFetchFuture uses.
        return DatabaseManager.sharedInstance().getFormattedSectionListId(listId);
    }
}
