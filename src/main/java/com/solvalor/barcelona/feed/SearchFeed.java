/*
 * Supplies a paged feed of content that matches one search term and one search type. The static
 * factory builds the feed, wraps it with an ad-inserting transformer, and returns it together with
 * its view adapter. The constructor loads cached rows at once. Later pages are requested from
 * APIManager by page number. The cached list is read from a database collection whose id is built
 * from the term and type, and getDatabaseCollection returns that same id.
 */
package com.solvalor.barcelona.feed;

import android.util.Pair;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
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

public class SearchFeed extends IndexFeed {

    private String searchTerm;
    private SearchType searchType;

    /**
     * The one DFPAdFeedTransformer instance goes both to transformIndexFeed and to
     * createFeedWithAdapter. The feed's ad rewriting and the adapter wiring therefore share a
     * single transformer object.
     */
    public static FeedWithAdapter newSearchFeedAdapter(String searchTerm,
                                                       int categoryDepth,
                                                       AdPathParams adPathParams,
                                                       DFPAd.DFPAdDebugListener debugListener,
                                                       SearchType searchType,
                                                       DFPAdTransformerConfig adTransformerConfig) {
        SearchFeed searchFeed = new SearchFeed(searchTerm, searchType);

        DFPAdFeedTransformer dfpFeedTransformer
                = new DFPAdFeedTransformer(adPathParams, adTransformerConfig);

        return createFeedWithAdapter(categoryDepth, searchFeed,
                transformIndexFeed(searchFeed, searchTerm, dfpFeedTransformer), debugListener, dfpFeedTransformer);
    }

    /**
     * Private, so instances come only from newSearchFeedAdapter. A null term or type throws
     * NullPointerException before any field is set.
     */
    private SearchFeed(String searchTerm,
                       SearchType searchType) {
        Preconditions.checkNotNull(searchTerm);
        Preconditions.checkNotNull(searchType);
        // The fields are assigned before updateFeedContentFromCache. Any overridden method reached
        // from that call then already sees the term and type.
        this.searchTerm = searchTerm;
        this.searchType = searchType;
        updateFeedContentFromCache();
    }

    @Override
    public boolean canLoadMore() {
        // Refuses to start another page while a load-more is still in flight.
        return !this.isLoadingMore() && this.searchTerm != null;
    }

    @Override
    ListenableFuture<Collection<Content>> getIndexFeedRequestFuture(int pageNumber) {
        // The page number is passed through unchanged, together with the same term and type that
        // key the cache.
        return APIManager.INSTANCE.fetchIndexForSearchTerm(this.searchTerm, this.searchType, pageNumber);
    }

    @Override
    ListenableFuture<Pair<DatabaseListFetchResult<Content>,
            IndexDefinition.IndexType>> getIndexFeedFetchFuture() {
        // Reads the cached list through the shared read connection. The collection id is built
        // from a one-element list holding the term, and it must match the id returned by
        // getDatabaseCollection.
        ListenableFuture<DatabaseListFetchResult<Content>> fetch =
                DatabaseManager.fetchCheckedList(DatabaseManager.sharedInstance().getReadConnection(),
                        DatabaseManager.getFormattedSearchCollectionId(ImmutableList.of(this.searchTerm), this.searchType),
                        Content.class, true);

        // Runs on the background executor and pairs the cached result with an index type. Search
        // results are always tagged DYNAMIC, never CURATED.
        return Futures.transform(fetch, new Function<DatabaseListFetchResult<Content>, Pair<DatabaseListFetchResult<Content>, IndexDefinition.IndexType>>() {
            @Override
            public Pair<DatabaseListFetchResult<Content>, IndexDefinition.IndexType> apply(DatabaseListFetchResult<Content> input) {
                return new Pair<DatabaseListFetchResult<Content>, IndexDefinition.IndexType>(input, IndexDefinition.IndexType.DYNAMIC);
            }
        }, Util.BACKGROUND_EXECUTOR);
    }

    @Override
    public String getDatabaseCollection() {
        // Must build the same id as getIndexFeedFetchFuture, or cache writes and cache reads would
        // target different collections.
        return DatabaseManager.getFormattedSearchCollectionId(ImmutableList.of(this.searchTerm), this.searchType);
    }
}
