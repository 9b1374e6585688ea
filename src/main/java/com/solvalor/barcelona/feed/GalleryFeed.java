/*
 * Loads a media collection asynchronously from a MediaCollectionSource and turns each element into
 * a video or image view model for feed listeners to display. reload tells listeners a reload has
 * started and requests the collection. On success it records the source's containing content,
 * rebuilds content through setGallery and reports the finish. On failure it logs the error and
 * reports the failure. Both callbacks run on the application's main-thread executor.
 */
package com.solvalor.barcelona.feed;

import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.welvotec.library.feeds.Feed;
import com.welvotec.library.logging.Log;
import com.solvalor.barcelona.BarcelonaApplication;
import com.solvalor.barcelona.mediaDetail.MediaCollectionSource;
import com.solvalor.barcelona.persistence.model.Content;
import com.solvalor.barcelona.persistence.model.ImageContentElement;
import com.solvalor.barcelona.persistence.model.MediaContentElement;
import com.solvalor.barcelona.persistence.model.VideoContentElement;

import java.util.Collection;

public class GalleryFeed extends Feed<GalleryFeed.GalleryViewModel> {

    /**
     * Null until a successful reload finds containing content in the source; a later success
     * without one logs and keeps the earlier value.
     */
    private Content containingContent;

    /**
     * Base type of the items in content; it carries no data, so items are told apart only by their
     * video or image subclass.
     */
    public class GalleryViewModel {
        // Empty
    }

    public class GalleryVideoViewModel extends GalleryViewModel {
        public final VideoContentElement videoContentElement;

        public GalleryVideoViewModel(VideoContentElement videoContentElement) {
            this.videoContentElement = videoContentElement;
        }
    }

    public class GalleryImageViewModel extends GalleryViewModel {
        public final ImageContentElement imageContentElement;

        public GalleryImageViewModel(ImageContentElement imageContentElement) {
            this.imageContentElement = imageContentElement;
        }
    }

    private final MediaCollectionSource mediaCollectionSource;

    public GalleryFeed(MediaCollectionSource mediaCollectionSource) {
        // Starts empty so the feed can be read before the first reload completes.
        content = ImmutableList.of();
        this.mediaCollectionSource = mediaCollectionSource;
    }

    public Content getContainingContent() {
        return containingContent;
    }

    /**
     * Maps the elements in iteration order into an immutable list; an element that is neither
     * video nor image stops the conversion with the exception thrown by
     * newViewModelForMediaContentElement.
     */
    private void setGallery(Collection<MediaContentElement> mediaContentElementCollection) {
        content = FluentIterable.from(mediaContentElementCollection).transform(new Function<MediaContentElement, GalleryViewModel>() {
            @Override
            public GalleryViewModel apply(MediaContentElement mediaContentElement) {
                return newViewModelForMediaContentElement(mediaContentElement);
            }
        }).toList();

        // Iterates a snapshot copy, so a listener that adds or removes listeners inside its
        // callback does not disturb the loop.
        for (FeedChangeListener feedChangeListener : ImmutableList.copyOf(feedChangeListeners)) {
            feedChangeListener.feedDidUpdateContent(this);
        }
    }

    @Override
    public void reload() {
        for (FeedChangeListener feedChangeListener : ImmutableList.copyOf(feedChangeListeners)) {
            feedChangeListener.feedDidStartReload(this);
        }

        ListenableFuture<Collection<MediaContentElement>> fetchMediaCollection = mediaCollectionSource.getMediaCollection();
        Futures.addCallback(fetchMediaCollection, new FutureCallback<Collection<MediaContentElement>>() {
            @Override
            public void onSuccess(Collection<MediaContentElement> mediaCollection) {

                // A missing containing content is logged but does not stop the gallery from being
                // set.
                if (mediaCollectionSource.getContainingContent().isPresent()) {
                    containingContent = mediaCollectionSource.getContainingContent().get();
                } else {
                    Log.exception(new RuntimeException("No gallery content loaded"), "No gallery content loaded");
                }

                // Content is replaced and feedDidUpdateContent sent before feedDidFinishReload, so
                // listeners already see the new items when the finish event arrives.
                setGallery(mediaCollection);
                for (FeedChangeListener dataReadyListener : ImmutableList.copyOf(feedChangeListeners)) {
                    dataReadyListener.feedDidFinishReload(GalleryFeed.this);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.exception(t, "Failed to load gallery");
                for (FeedChangeListener dataReadyListener : ImmutableList.copyOf(feedChangeListeners)) {
                    dataReadyListener.feedDidFailReload(GalleryFeed.this);
                }
            }
        }, BarcelonaApplication.getApplication().getMainThreadExecutor());
    }

    /**
     * Chooses by runtime type, VideoContentElement first and then ImageContentElement; anything
     * else, including null (instanceof is false), throws UnsupportedOperationException.
     */
    private GalleryViewModel newViewModelForMediaContentElement(MediaContentElement mediaContentElement) {

        if (mediaContentElement instanceof VideoContentElement) {
            return new GalleryVideoViewModel((VideoContentElement) mediaContentElement);
        } else if (mediaContentElement instanceof ImageContentElement) {
            return new GalleryImageViewModel((ImageContentElement) mediaContentElement);
        } else {
            throw new UnsupportedOperationException("Unsupported element " + mediaContentElement);
        }
    }


}
