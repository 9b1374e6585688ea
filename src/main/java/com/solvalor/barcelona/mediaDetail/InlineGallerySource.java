package com.solvalor.barcelona.mediaDetail;

import com.solvalor.barcelona.persistence.model.Content;
import com.solvalor.barcelona.persistence.model.MediaContentElement;
import com.solvalor.barcelona.persistence.model.MediaContentListProvider;

import java.util.List;

/**
 * The media of one element in a story's body (a gallery element), found by its index among the
 * story's content elements.
 */
public class InlineGallerySource extends ContentMediaSource {
    public static final long serialVersionUID = 1L;

    /**
     * Counted among all of the story's content elements, not among media elements only.
     */
    private final int contentElementIndex;

    public InlineGallerySource(String storyKey, String databaseCollection, int contentElementIndex) {
        super(storyKey, databaseCollection);
        this.contentElementIndex = contentElementIndex;
    }

    @Override
    protected List<MediaContentElement> selectMedia(Content content) {
        // Throws ClassCastException when the element at the index provides no media list, and
        // IndexOutOfBoundsException when the index is outside the content elements.
        return ((MediaContentListProvider) content.getContentElements().get(contentElementIndex)).getAllMedia();
    }
}
