/*
 * Index feed for the app's main section, whose list id comes from the Section in AppConfig rather
 * than from a caller. The section is looked up lazily and cached in mainSection. Until it and its
 * list id exist, the database fetch returns an empty DYNAMIC result and getDatabaseCollection
 * throws. Each remote page request reloads the section from AppConfig on the main-thread executor
 * before the feed's callbacks see the result. When a list id exists, the database fetch pairs the
 * stored list with its index type in the same way the list-id feed does.
 */
package com.solvalor.barcelona.feed;

import android.util.Pair;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.welvotec.library.feeds.Feed;
import com.welvotec.library.logging.Log;
import com.solvalor.barcelona.BarcelonaApplication;
import com.solvalor.barcelona.ads.AdPathParams;
import com.solvalor.barcelona.ads.DFPAd;
import com.solvalor.barcelona.feed.transformers.DFPAdFeedTransformer;
import com.solvalor.barcelona.feed.transformers.DFPAdTransformerConfig;
import com.solvalor.barcelona.persistence.DatabaseListFetchResult;
import com.solvalor.barcelona.persistence.DatabaseManager;
import com.solvalor.barcelona.persistence.PersistedCollectionMetadata;
import com.solvalor.barcelona.persistence.model.AppConfig;
import com.solvalor.barcelona.persistence.model.Content;
import com.solvalor.barcelona.persistence.model.Section;
import com.solvalor.barcelona.requests.APIManager;
import com.solvalor.barcelona.requests.IndexDefinition;
import com.solvalor.barcelona.util.Util;

import java.util.Arrays;
import java.util.Collection;

public class MainSectionFeed extends IndexFeed {

    /**
     * Starts absent. The lazy lookup fills it only while it is absent; each successful remote
     * request overwrites it from AppConfig.
     */
    private Optional<Section> mainSection = Optional.absent();

    private MainSectionFeed() {
        // Runs the database fetch at construction, which also makes the first lazy section lookup.
        updateFeedContentFromCache();
    }

    public static FeedWithAdapter newFeedAdapter(int numColumns, DFPAd.DFPAdDebugListener adDebugListener, DFPAdTransformerConfig adConfig) {
        // Ads use a fixed top-level-section path built from "index", not anything taken from the
        // section.
        AdPathParams adPathParams = new AdPathParams(Optional.of(Arrays.asList("index")), Optional.of("index"), AdPathParams.Type.TOP_LEVEL_SECTION);
        MainSectionFeed mainSectionFeed = new MainSectionFeed();
        DFPAdFeedTransformer dfpAdFeedTransformer = new DFPAdFeedTransformer(adPathParams, adConfig);
        Feed<Object> transformedFeed = transformIndexFeed(mainSectionFeed, dfpAdFeedTransformer);
        return createFeedWithAdapter(numColumns, mainSectionFeed, transformedFeed, adDebugListener, dfpAdFeedTransformer);
    }

    @Override
    public boolean canLoadMore() {
        // No list-id check here; a missing list id only makes the cached fetch return empty.
        return !isLoadingMore();
    }

    @Override
    ListenableFuture<Collection<Content>> getIndexFeedRequestFuture(int startIndex) {
        ListenableFuture<Collection<Content>> mainSectionRequestFuture = APIManager.INSTANCE.fetchIndexForMainSection(startIndex);

        // Runs on the main-thread executor, the same executor as IndexFeed's callbacks, and passes
        // the fetched content through unchanged.
        return Futures.transform(mainSectionRequestFuture, new Function<Collection<Content>, Collection<Content>>() {
            @Override
            public Collection<Content> apply(Collection<Content> content) {
                // Ensure we have the newly fetched main section config object available
                mainSection = AppConfig.getMainSection();
                return content;
            }
        }, BarcelonaApplication.getApplication().getMainThreadExecutor());
    }

    @Override
    ListenableFuture<Pair<DatabaseListFetchResult<Content>, IndexDefinition.IndexType>> getIndexFeedFetchFuture() {
        // If the section is absent, or a get on a missing list id throws IllegalStateException,
        // listId stays null; for example, before AppConfig has a main section, the first get
        // throws and the empty result below is used.
        String listId = null;
        try {
            Section section = getAndUpdateMainSectionFromDatastoreIfNecessary().get();
            listId = section.getListId().get();
        } catch (IllegalStateException e) {
            listId = null;
        }
        // Returning an already completed future lets the synchronous get in
        // updateFeedContentFromCache finish at once with empty content.
        if (null == listId) {
            // No list ID until the AppConfig has been fetched; return an empty result
            return Futures.immediateFuture(new Pair<>(
                    new DatabaseListFetchResult<>(ImmutableList.of(), new PersistedCollectionMetadata(0, ImmutableList.of())),
                    IndexDefinition.IndexType.DYNAMIC));
        }
        ListenableFuture<DatabaseListFetchResult<Content>> fetchFuture = DatabaseManager.fetchCheckedList(
                DatabaseManager.sharedInstance().getReadConnection(),
                DatabaseManager.sharedInstance().getFormattedSectionListId(listId),
                Content.class, true);
        // Copy that is never reassigned, needed because listId is reassigned above and the
        // anonymous class may capture only effectively final locals.
        String finalListId = listId;
        return Futures.transformAsync(fetchFuture, new AsyncFunction<DatabaseListFetchResult<Content>, Pair<DatabaseListFetchResult<Content>, IndexDefinition.IndexType>>() {
            @Override
            public ListenableFuture<Pair<DatabaseListFetchResult<Content>, IndexDefinition.IndexType>> apply(final DatabaseListFetchResult<Content> fetchedContent) throws Exception {

                ListenableFuture<IndexDefinition.IndexType> indexTypeFuture = DatabaseManager.sharedInstance().fetchIndexType(finalListId);

                ListenableFuture<Pair<DatabaseListFetchResult<Content>,IndexDefinition.IndexType>> pairListenableFuture = Futures.transform(indexTypeFuture, new Function<IndexDefinition.IndexType, Pair<DatabaseListFetchResult<Content>, IndexDefinition.IndexType>>() {
                    @Override
                    public Pair<DatabaseListFetchResult<Content>, IndexDefinition.IndexType> apply(IndexDefinition.IndexType indexType) {
                        return new Pair<DatabaseListFetchResult<Content>, IndexDefinition.IndexType>(fetchedContent, indexType);
                    }
                }, Util.BACKGROUND_EXECUTOR);

                // Any Throwable from the index-type lookup is logged and replaced by DYNAMIC,
                // keeping the list that was already read.
                return Futures.catching(pairListenableFuture, Throwable.class, new Function<Throwable, Pair<DatabaseListFetchResult<Content>, IndexDefinition.IndexType>>() {
                    @Override
                    public Pair<DatabaseListFetchResult<Content>, IndexDefinition.IndexType> apply(Throwable throwable) {
                        Log.exception(throwable, "Error checking if listId: %s is a curated list or not.", finalListId);
                        return new Pair<DatabaseListFetchResult<Content>, IndexDefinition.IndexType>(fetchedContent, IndexDefinition.IndexType.DYNAMIC);
                    }
                }, Util.BACKGROUND_EXECUTOR);
            }
        }, Util.BACKGROUND_EXECUTOR);
    }

    /**
     * Consults AppConfig only while nothing is cached; once present, the section is reused until a
     * remote request replaces it.
     */
    private Optional<Section> getAndUpdateMainSectionFromDatastoreIfNecessary() {
        if (!mainSection.isPresent()) {
            mainSection = AppConfig.getMainSection();
        }
        return mainSection;
    }

    /**
     * Returns the cached value without consulting AppConfig, so it is absent if no lookup has yet
     * found a main section.
     */
    public Optional<Section> getMainSection() {
        return mainSection;
    }

    @Override
    public String getDatabaseCollection() {
        // Same lookup as the database fetch, but here a missing list id is an error rather than an
        // empty result, so callers get IllegalStateException until AppConfig provides the section.
        String listId = null;
        try {
            Section section = getAndUpdateMainSectionFromDatastoreIfNecessary().get();
            listId = section.getListId().get();
        } catch (IllegalStateException e) {
            listId = null;
        }
        if (null == listId) {
            throw new IllegalStateException("No list ID yet -- still need to fetch AppConfig");
        }
        return DatabaseManager.sharedInstance().getFormattedSectionListId(listId);
    }
}
