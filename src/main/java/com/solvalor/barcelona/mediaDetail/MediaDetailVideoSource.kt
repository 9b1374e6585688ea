/*
 * Wraps one video as a media collection source with no containing content and no sharer, returning
 * an already completed future so callers get the collection without waiting.
 */
package com.solvalor.barcelona.mediaDetail

import android.content.Context
import android.graphics.Bitmap

import com.google.common.base.Optional
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.solvalor.barcelona.persistence.model.Content
import com.solvalor.barcelona.persistence.model.MediaContentElement
import com.solvalor.barcelona.persistence.model.VideoContentElement
import com.solvalor.barcelona.sharing.MediaSharer

import java.net.URI

import kotlin.collections.arrayListOf

data class MediaDetailVideoSource(val video: VideoContentElement) : MediaCollectionSource {
    override fun getContainingContent(): Optional<out Content> = Optional.absent()

    /**
     * The cast widens the element type to match the declared collection; the list always holds
     * exactly one item.
     */
    override fun getMediaCollection(): ListenableFuture<Collection<MediaContentElement>> =
        Futures.immediateFuture(arrayListOf(video as MediaContentElement))

    /**
     * No sharer is returned, whatever position or share inputs are passed.
     */
    override fun getSharer(
        context: Context,
        position: Int,
        shareImage: Optional<Bitmap>,
        shareLink: Optional<URI>
    ): Optional<MediaSharer> = Optional.absent()
}
