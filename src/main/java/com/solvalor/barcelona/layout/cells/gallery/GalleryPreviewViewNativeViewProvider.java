/*
 * Defines the views and steps each paper-type gallery provider offers. Three getters expose the
 * inflated container, preview and category label. Two methods style the label from a story and
 * size and fill the preview from media.
 */
package com.solvalor.barcelona.layout.cells.gallery;

import android.view.ViewGroup;

import com.solvalor.barcelona.persistence.StoryDetailContent;
import com.solvalor.barcelona.persistence.model.MediaContentListProvider;
import com.solvalor.barcelona.util.LetterSpacingTextView;

public interface GalleryPreviewViewNativeViewProvider {
    ViewGroup getGalleryPreviewContainer();
    GalleryPreviewView getGalleryPreviewView();
    LetterSpacingTextView getCategoryTextView();
    void applyStoryCategoryStyling(StoryDetailContent storyDetailContent, int categoryPathLevel);
    void configureGalleryPreviewForMediaContentListProvider(MediaContentListProvider mediaContentListProvider);
}
