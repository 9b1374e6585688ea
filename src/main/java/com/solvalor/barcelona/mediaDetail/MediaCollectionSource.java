package com.solvalor.barcelona.mediaDetail;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.ListenableFuture;
import com.solvalor.barcelona.persistence.model.Content;
import com.solvalor.barcelona.persistence.model.MediaContentElement;
import com.solvalor.barcelona.sharing.MediaSharer;

import java.io.Serializable;
import java.net.URI;
import java.util.Collection;

/**
 * Where the media of a gallery or media pager come from; passed between activities as an extra.
 */
public interface MediaCollectionSource extends Serializable {

    /**
     * The content the media belong to, once getMediaCollection has loaded it.
     */
    Optional<? extends Content> getContainingContent();

    /**
     * Completes with the media the pager shows; positions given to getSharer count into this
     * collection. Implementations travel as serialized extras, so their fields must be
     * serializable too.
     */
    ListenableFuture<Collection<MediaContentElement>> getMediaCollection();

    /**
     * A sharer for the media item at position, or absent when it cannot be shared.
     */
    Optional<MediaSharer> getSharer(Context context, int position, Optional<Bitmap> shareImage, Optional<URI> shareLink);
}
