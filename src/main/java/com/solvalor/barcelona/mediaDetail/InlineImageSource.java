package com.solvalor.barcelona.mediaDetail;

/**
 * A single image in a story's body, found by its index among the story's content elements; an
 * image element's media are the image alone.
 */
public class InlineImageSource extends InlineGallerySource {
    public static final long serialVersionUID = 1L;

    /**
     * Selection is inherited, so the element at the index must also provide a media list.
     */
    public InlineImageSource(String storyKey, String databaseCollection, int contentElementIndex) {
        super(storyKey, databaseCollection, contentElementIndex);
    }
}
