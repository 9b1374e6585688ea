package com.solvalor.barcelona.persistence.model;

import java.util.List;

/**
 * Anything that holds media to show in the galleries and media viewers.
 */
public interface MediaContentListProvider {
    /**
     * Gallery.getAllMedia expands nested providers into its own flat list.
     */
    List<MediaContentElement> getAllMedia();
}
