/*
 * Loads a content item by key from a database collection and exposes its media. getMediaCollection
 * fetches the item, unwraps a StoryDetailContent to the content it holds, stores that content for
 * getContainingContent, and returns what selectMedia picks from it. getSharer loads the collection
 * again and builds a sharer for one position. getContainingContent stays absent until some load
 * has completed.
 */
package com.solvalor.barcelona.mediaDetail;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.welvotec.library.logging.Log;
import com.solvalor.barcelona.persistence.DatabaseManager;
import com.solvalor.barcelona.persistence.StoryDetailContent;
import com.solvalor.barcelona.persistence.model.Content;
import com.solvalor.barcelona.persistence.model.MediaContentElement;
import com.solvalor.barcelona.sharing.MediaSharer;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * All media of a content item (a gallery or a story's featured media) stored under the given key
 * in a database collection.
 */
public class ContentMediaSource implements MediaCollectionSource {
    public static final long serialVersionUID = 1L;

    private final String contentKey;
    private final String databaseCollection;
    /**
     * Transient, so it is not serialized with the source and stays null after deserialization
     * until the next load. Volatile, because the thread that completes the fetch writes it while
     * other threads read it.
     */
    private transient volatile Content containingContent;

    public ContentMediaSource(String contentKey, String databaseCollection) {
        this.contentKey = contentKey;
        this.databaseCollection = databaseCollection;
    }

    /**
     * Picks the media shown from the loaded content.
     */
    protected List<MediaContentElement> selectMedia(Content content) {
        // Subclasses can override this to narrow the list; by default every media element of the
        // content is returned.
        return content.getAllMedia();
    }

    @Override
    public Optional<? extends Content> getContainingContent() {
        return Optional.fromNullable(containingContent);
    }

    @Override
    public ListenableFuture<Collection<MediaContentElement>> getMediaCollection() {
        return Futures.transform(
                DatabaseManager.fetchCheckedObject(DatabaseManager.sharedInstance().getReadConnection(), databaseCollection, contentKey, Content.class),
                new Function<Content, Collection<MediaContentElement>>() {
                    @Override
                    public Collection<MediaContentElement> apply(Content stored) {
                        // A pointer stands for the story it points to.
                        Content content = stored instanceof StoryDetailContent ? ((StoryDetailContent) stored).getContent() : stored;
                        // Overwritten each time a load completes, so the latest completed load
                        // decides what getContainingContent returns.
                        containingContent = content;
                        return selectMedia(content);
                    }
                },
                MoreExecutors.directExecutor());
    }

    /**
     * Blocks until the collection is loaded, so the position indexes the same list the user saw.
     */
    @Override
    public Optional<MediaSharer> getSharer(Context context, int position, Optional<Bitmap> shareImage, Optional<URI> shareLink) {
        List<MediaContentElement> mediaContentElements;
        try {
            // Copied into a list because the collection gives no index access. get() blocks the
            // calling thread until the fetch finishes.
            mediaContentElements = new ArrayList<>(getMediaCollection().get());
        } catch (Exception e) {
            // Any failure, including interruption, yields absent instead of an exception.
            Log.d("Unable to get construct a MediaSharer for ContentMediaSource: %s", e.getMessage());
            return Optional.absent();
        }
        // An out-of-range position gives absent; for example, position 5 with five elements fails
        // the size check.
        if (position < 0 || position >= mediaContentElements.size()) {
            return Optional.absent();
        }
        // The containing content is read after get() returned, so it has already been set by this
        // load or by a later one.
        return Optional.of(new MediaSharer(context, Optional.of(mediaContentElements.get(position)), shareImage, shareLink, getContainingContent()));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + databaseCollection + "/" + contentKey + "}";
    }
}
