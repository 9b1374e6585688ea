/*
 * Bundles the optional parts of one share request and hands them to the MediaSharingManager
 * singleton when share() is called. Video media is shared as a link built from shareLink.
 * Everything else goes through the image path, which sends the containing content's headline and
 * origin link.
 */
package com.solvalor.barcelona.sharing;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.common.base.Optional;
import com.solvalor.barcelona.persistence.model.Content;
import com.solvalor.barcelona.persistence.model.MediaContentElement;
import com.solvalor.barcelona.persistence.model.VideoContentElement;

import java.net.URI;

public class MediaSharer
{
    private android.content.Context context;

    private Optional<MediaContentElement> shareMedia;
    private Optional<URI> shareLink;
    private Optional<Bitmap> shareImage;
    private Optional<? extends Content>shareContainingContent;

    public MediaSharer(android.content.Context context,
                       Optional<MediaContentElement> shareMedia,
                       Optional<Bitmap> shareImage,
                       Optional<URI> shareLink,
                       Optional<? extends Content>shareContainingContent)
    {
        this.context = context;
        this.shareMedia = shareMedia;
        this.shareImage = shareImage;
        this.shareLink = shareLink;
        this.shareContainingContent = shareContainingContent;
    }

    public void share()
    {
        // The video path is taken only when media is present and is a VideoContentElement. Absent
        // or non-video media falls to the image path, and shareMedia itself is never forwarded.
        if(shareMedia.isPresent() && shareMedia.get() instanceof VideoContentElement)
        {
            MediaSharingManager.getInstance().shareVideo(context, shareContainingContent, shareLink);
        }
        else
        {
            // The bitmap is passed along, but the manager's image path builds the share text only
            // from the containing content.
            MediaSharingManager.getInstance().shareImage(context, shareImage, shareContainingContent);
        }
    }
}
