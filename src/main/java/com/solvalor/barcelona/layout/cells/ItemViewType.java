package com.solvalor.barcelona.layout.cells;

/**
 * The RecyclerView view types of the feed and gallery cells; the ordinal is the view type id.
 */
public enum ItemViewType {
    /**
     * The ordinal is the view type id, so reordering changes ids. New types belong at the end.
     */
    STORY_CELL_SMALL,
    STORY_CELL_LARGE,
    AD_CELL,
    GALLERY_IMAGE_CELL,
    GALLERY_VIDEO_CELL
}
