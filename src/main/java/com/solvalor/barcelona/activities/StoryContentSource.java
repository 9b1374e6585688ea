package com.solvalor.barcelona.activities;

import com.google.common.base.Function;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.solvalor.barcelona.BarcelonaApplication;
import com.solvalor.barcelona.persistence.DatabaseManager;
import com.solvalor.barcelona.persistence.StoryDetailContent;
import com.solvalor.barcelona.persistence.model.Pointer;
import com.solvalor.barcelona.persistence.model.Story;
import com.solvalor.barcelona.requests.APIManager;
import com.solvalor.barcelona.util.Util;

import java.io.Serializable;

/**
 * Abstracts the location of the story content and provides a LoadedStory describing the story, once loaded.<br/>
 * Story content can either be stored in the database or loaded from the network.
 */
public interface StoryContentSource extends Serializable {

    /**
     * Initiate the loading of the story.
     *
     * @return A Future that wraps the loaded story or encapsulates why it failed.
     */
    ListenableFuture<LoadedStory> loadStory(boolean isPointer);

    /**
     * Denotes a LoadedStory to the StoryDetail Activity
     */
    interface LoadedStory {
        String getStoryContentKey();

        String getDatabaseCollection();

        StoryDetailContent getStory();
    }

    /**
     * Concrete implementation of the LoadedStory represented by the story model and the reference key for the story.
     */
    class LoadedStoryData implements LoadedStory {
        private final String storyContentKey;
        private final String databaseCollection;
        private final StoryDetailContent story;

        public LoadedStoryData(String storyContentKey, String databaseCollection, StoryDetailContent story) {
            this.storyContentKey = storyContentKey;
            this.databaseCollection = databaseCollection;
            this.story = story;
        }

        @Override
        public String getStoryContentKey() {
            return storyContentKey;
        }

        @Override
        public String getDatabaseCollection() {
            return databaseCollection;
        }

        @Override
        public StoryDetailContent getStory() {
            return story;
        }
    }

    /**
     * Loads a given story (using the story key) from the given database collection.
     * <p>
     * Provides a LoadedStory implementation for the StoryDetailActivity to display.
     */
    class DatabaseStoryContentSource implements StoryContentSource {
        public static final long serialVersionUID = 1L;

        private final String storyContentKey;
        private final String databaseCollection;

        public DatabaseStoryContentSource(String storyContentKey, String databaseCollection) {
            this.storyContentKey = storyContentKey;
            // Both values are kept as given, with no null check; they are used as the database
            // collection and key on every call to loadStory.
            this.databaseCollection = databaseCollection;
        }

        @Override
        public ListenableFuture<LoadedStory> loadStory(boolean isPointer) {
            // Check if the story exists in the database and loads it via the supplied key.
            return Futures.transform(DatabaseManager.fetchCheckedObject(DatabaseManager.sharedInstance().getReadConnection(), databaseCollection, storyContentKey, StoryDetailContent.class),
                    new Function<StoryDetailContent, LoadedStory>() {
                        @Override
                        public LoadedStory apply(StoryDetailContent story) {
                            // The returned LoadedStory carries the same key and collection that
                            // were used for the lookup, so the caller can find the same entry
                            // again.
                            return new LoadedStoryData(storyContentKey, databaseCollection, story);
                        }
                    },
                    Util.BACKGROUND_EXECUTOR
            );
        }
    }

    /**
     * Represents a Single Story either retrieved via a deeplink URL or a Push notification.
     * The story is loaded from the database if present, otherwise from the network using the given key or URL.
     * <p>
     * Provides a LoadedStory implementation for the StoryDetailActivity to display.
     */
    class RemoteStoryContentSource implements StoryContentSource {
        public static final long serialVersionUID = 1L;

        private final RemoteStory remoteStory;
        private final String databaseCollection;
        private final DatabaseStoryContentSource cachedDataSource;

        public Boolean isPushNotification() {
            return remoteStory.isPushNotification;
        }

        /**
         * Define a Story Content Source that represents a story loaded from a remote source.
         *
         * @param remoteStory The story itself
         */
        public RemoteStoryContentSource(final RemoteStory remoteStory) {
            this.remoteStory = remoteStory;
            // The key type picks both the collection and the cache key. An ID is used as the key
            // unchanged, while a URL gets a "deeplink-" prefix, for example "deeplink-" plus the
            // URL.
            switch (remoteStory.getRemoteStoryKeyType()) {
                case ID:
                    this.databaseCollection = "single_stories";
                    this.cachedDataSource = new DatabaseStoryContentSource(
                            remoteStory.getRemoteStoryKey(),
                            databaseCollection
                    );
                    break;
                case URL:
                    this.databaseCollection = "deeplink_single_stories";
                    this.cachedDataSource = new DatabaseStoryContentSource(
                            String.format("%s%s", "deeplink-", remoteStory.getRemoteStoryKey()),
                            databaseCollection
                    );
                    break;
                default:
                    // Only ID and URL keys can be served; any other type fails at construction
                    // rather than on the first load.
                    throw new IllegalArgumentException(String.format("Remote story key type: %s was not of the expected type for a Remote Story Content Source", remoteStory.getRemoteStoryKeyType()));
            }
        }

        @Override
        public ListenableFuture<LoadedStory> loadStory(boolean isPointer) {
            //Check if the story was loaded already from a deeplink or push notification.
            //If not it obtains the story from the network.
            return Futures.catchingAsync(cachedDataSource.loadStory(isPointer), Exception.class,
                    new AsyncFunction<Exception, LoadedStory>() {
                        @SuppressWarnings("NullableProblems")
                        @Override
                        public ListenableFuture<LoadedStory> apply(Exception failure) throws Exception {

                            final APIManager manager = APIManager.INSTANCE;
                            final String remoteStoryKey = remoteStory.getRemoteStoryKey();
                            final ListenableFuture<Pointer> pointerFuture;
                            final ListenableFuture<Story> storyFuture;

                            switch (remoteStory.getRemoteStoryKeyType()) {
                                case ID:
                                    // An ID key can fetch either a Pointer or a full Story.
                                    // Exactly one of the two futures is non-null after this
                                    // switch.
                                    if (isPointer) {
                                        pointerFuture = manager.fetchPointer(remoteStoryKey);
                                        storyFuture = null;
                                    } else {
                                        storyFuture = manager.fetchStory(remoteStoryKey);
                                        pointerFuture = null;
                                    }
                                    break;
                                case URL:
                                    // A URL key always fetches a full Story, even when isPointer
                                    // is true; pointerFuture then stays null.
                                    storyFuture = manager.fetchURLStory(remoteStory.getRemoteStoryKey());
                                    pointerFuture = null;
                                    break;
                                default:
                                    throw new IllegalArgumentException(String.format("Remote story key type: %s was no of the expected type for a Remote Story Content Source", remoteStory.getRemoteStoryKey()));
                            }

                            // The branch follows whichever future the switch fetched, because
                            // the other one is null.
                            if (pointerFuture != null) {
                                return Futures.transform(pointerFuture,
                                        new Function<Pointer, LoadedStory>() {
                                            @Override
                                            public LoadedStory apply(Pointer pointer) {
                                                // The key comes from the fetched object, not from
                                                // remoteStory. For a URL source this means the
                                                // LoadedStory key need not match the "deeplink-"
                                                // cache key.
                                                return new LoadedStoryData(pointer.getKey(), databaseCollection, pointer);
                                            }
                                        },
                                        Util.BACKGROUND_EXECUTOR);
                            } else {
                                return Futures.transform(
                                        storyFuture,
                                        new Function<Story, LoadedStory>() {
                                            @Override
                                            public LoadedStory apply(final Story story) {
                                                return new LoadedStoryData(story.getKey(), databaseCollection, story);
                                            }
                                        },
                                        Util.BACKGROUND_EXECUTOR
                                );
                            }
                        }
                    },
                    BarcelonaApplication.getApplication().getMainThreadExecutor()
            );
        }
    }

}
