/*
 * Builds the native views for a gallery preview cell that sits inside a HybridWebView, choosing a
 * layout and sizing rules by the configured paper type. The factory keeps only the HybridWebView,
 * which each provider uses as the inflation context and as the parent whose LayoutParams type the
 * inflated views get, without attaching to it. Each provider inflates its layout in its
 * constructor and stores the container, the preview and the category label in the shared abstract
 * base. Callers then call applyStoryCategoryStyling and
 * configureGalleryPreviewForMediaContentListProvider, which work on those stored views. Broadsheet
 * and most Tabloid stories use the base's media sizing, Post hides the preview when there is no
 * media, and Tabloid skips that sizing for SunshineGirl content.
 */
package com.solvalor.barcelona.layout.cells.gallery;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.percentlayout.widget.PercentFrameLayout;

import com.google.common.base.Optional;
import com.welvotec.library.hybridwebview.HybridWebView;
import com.solvalor.barcelona.R;
import com.solvalor.barcelona.persistence.StoryDetailContent;
import com.solvalor.barcelona.persistence.model.Category;
import com.solvalor.barcelona.persistence.model.MediaContentElement;
import com.solvalor.barcelona.persistence.model.MediaContentListProvider;
import com.solvalor.barcelona.persistence.model.SunshineGirl;
import com.solvalor.barcelona.propertyManager.ColorRef;
import com.solvalor.barcelona.propertyManager.DoubleRef;
import com.solvalor.barcelona.propertyManager.FontRef;
import com.solvalor.barcelona.propertyManager.FontSizeRef;
import com.solvalor.barcelona.propertyManager.StringRef;
import com.solvalor.barcelona.util.BarcelonaImageView;
import com.solvalor.barcelona.util.LetterSpacingTextView;
import com.solvalor.barcelona.util.Util;

import java.util.List;
import java.util.Locale;

public class GalleryPreviewViewNativeViewFactory {

    /**
     * Passed to every provider the factory creates, so all of them inflate into the same web
     * view's context.
     */
    private HybridWebView hybridWebView;

    public GalleryPreviewViewNativeViewFactory(HybridWebView hybridWebView) {
        this.hybridWebView = hybridWebView;
    }

    /**
     * Any paper type other than the three listed gets the Broadsheet provider, the same as
     * "Broadsheet" itself. Only the Tabloid provider keeps the story, because it needs it later to
     * pick its sizing branch.
     */
    public GalleryPreviewViewNativeViewProvider getGalleryPreviewViewNativeViewProvider(StoryDetailContent storyDetailContent) {
        switch (StringRef.PAPER_TYPE.get()) {
            case "Broadsheet":
                return new GalleryPreviewViewBroadsheetNativeViewProvider(hybridWebView);
            case "Post":
                return new GalleryPreviewViewPostNativeViewProvider(hybridWebView);
            case "Tabloid":
                return new GalleryPreviewViewTabloidNativeViewProvider(hybridWebView, storyDetailContent);
            default:
                return new GalleryPreviewViewBroadsheetNativeViewProvider(hybridWebView);
        }
    }

    /**
     * Holds the three views that the getters return. The setters are private but reachable from
     * the subclass constructors through super, because all these classes are nested in the same
     * outer class.
     */
    private abstract class GalleryPreviewViewAbstractNativeViewProvider implements GalleryPreviewViewNativeViewProvider {
        private ViewGroup galleryPreviewViewContainer;
        private GalleryPreviewView galleryPreviewView;
        private LetterSpacingTextView categoryTextView;

        private void setCategoryTextView(LetterSpacingTextView categoryTextView) {
            this.categoryTextView = categoryTextView;
        }

        private void setGalleryPreviewView(GalleryPreviewView galleryPreviewView) {
            this.galleryPreviewView = galleryPreviewView;
        }

        private void setGalleryPreviewViewContainer(ViewGroup galleryPreviewViewContainer) {
            this.galleryPreviewViewContainer = galleryPreviewViewContainer;
        }

        @Override
        public ViewGroup getGalleryPreviewContainer() {
            return galleryPreviewViewContainer;
        }

        @Override
        public GalleryPreviewView getGalleryPreviewView() {
            return galleryPreviewView;
        }

        @Override
        public LetterSpacingTextView getCategoryTextView() {
            return categoryTextView;
        }

        /**
         * The label text is set only when the main category has a path component at
         * categoryPathLevel. Otherwise the label keeps the text from its layout, while all the
         * styling below is still applied. Uppercasing uses a fixed locale, so the result does not
         * change with the device language. Padding is 8dp left and right and 6dp top and bottom.
         */
        private void applyCategoryTextViewStyling(StoryDetailContent storyDetailContent, int categoryPathLevel) {
            Optional<String> pathComponent = Category.getCategoryPathComponentName(storyDetailContent.getContent().getMainCategory(), categoryPathLevel);
            if(pathComponent.isPresent()) {
                categoryTextView.setText(pathComponent.get().toUpperCase(Locale.CANADA));
            }
            categoryTextView.setTextColor(Util.swapColoursForMode(ColorRef.CELL_LARGE_SECTION_NAME_TEXT.get().intValue(), Color.WHITE));
            categoryTextView.setBackgroundColor(ColorRef.CELL_LARGE_SECTION_NAME_BACKGROUND.get().intValue());
            categoryTextView.setTypeface(FontRef.CELL_SECTION_NAME.get());
            categoryTextView.setTextSize(FontSizeRef.CELL_LARGE_SECTION_NAME.get().floatValue());
            categoryTextView.setPadding(Util.pixelsFromDp(8), Util.pixelsFromDp(6), Util.pixelsFromDp(8), Util.pixelsFromDp(6));
            categoryTextView.setSpacing(DoubleRef.CELL_SMALL_STORY_SECTION_NAME_TRACKING.get().floatValue());
        }

        private void configureGalleryPreview(MediaContentListProvider mediaContentListProvider) {
            // Set the aspect ratio and the width of the GalleryPreviewView...
            List<MediaContentElement> allMedia = mediaContentListProvider.getAllMedia();
            // The cast requires the preview's parent to be a PercentFrameLayout. This holds for
            // all three layouts, where the preview is the first child of a PercentFrameLayout.
            PercentFrameLayout.LayoutParams galleryPreviewLayoutParams = (PercentFrameLayout.LayoutParams) galleryPreviewView.getLayoutParams();
            galleryPreviewLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;

            // With media, a height of 0 plus an aspect ratio lets the percent layout derive the
            // height from the width: a 300px wide preview gets about 300 / 1.33 ≈ 226px. With no
            // media, the preview shrinks to a fixed 40dp strip.
            if (!allMedia.isEmpty()) {
                galleryPreviewLayoutParams.height = 0;
                galleryPreviewLayoutParams.getPercentLayoutInfo().aspectRatio = 1.33f;
            } else {
                galleryPreviewLayoutParams.height = Util.pixelsFromDp(40);
            }

            // Runs after the LayoutParams are changed, so the media is configured on the view with
            // its new size.
            galleryPreviewView.configureForMedia(mediaContentListProvider, false, false, false, false);
        }

    }

    private class GalleryPreviewViewBroadsheetNativeViewProvider extends GalleryPreviewViewAbstractNativeViewProvider {
        private GalleryPreviewViewBroadsheetNativeViewProvider(HybridWebView hybridWebView) {
            // Inflated with the web view as root but attach set to false, so the container gets
            // LayoutParams from that root without being added to it. In this layout the container
            // itself is the PercentFrameLayout and the preview is its first child. The label is
            // looked up inside the preview.
            PercentFrameLayout galleryPreviewViewContainer = (PercentFrameLayout) LayoutInflater.from(hybridWebView.getContext()).inflate(R.layout.gallery_preview_view, hybridWebView, false);
            GalleryPreviewView galleryPreviewView = (GalleryPreviewView) galleryPreviewViewContainer.getChildAt(0);
            LetterSpacingTextView galleryCategoryTextView = galleryPreviewView.findViewById(R.id.gallery_preview_view_category_text_view);

            // Set Container, GalleryPreviewView and CategoryTextView...
            super.setGalleryPreviewViewContainer(galleryPreviewViewContainer);
            super.setGalleryPreviewView(galleryPreviewView);
            super.setCategoryTextView(galleryCategoryTextView);
        }

        @Override
        public void applyStoryCategoryStyling(StoryDetailContent storyDetailContent, int categoryPathLevel) {
            super.applyCategoryTextViewStyling(storyDetailContent, categoryPathLevel);
        }

        @Override
        public void configureGalleryPreviewForMediaContentListProvider(MediaContentListProvider mediaContentListProvider) {
            super.configureGalleryPreview(mediaContentListProvider);
        }
    }

    private class GalleryPreviewViewPostNativeViewProvider extends GalleryPreviewViewAbstractNativeViewProvider {
        private GalleryPreviewViewPostNativeViewProvider(HybridWebView hybridWebView) {
            ViewGroup galleryPreviewViewContainer = (ViewGroup) LayoutInflater.from(hybridWebView.getContext()).inflate(R.layout.gallery_preview_view_post, hybridWebView, false);
            // In the Post layout the preview is the first child of a nested PercentFrameLayout
            // that is found by id. The label is looked up in the whole container, not inside the
            // preview.
            GalleryPreviewView galleryPreviewView = (GalleryPreviewView) ((PercentFrameLayout) galleryPreviewViewContainer.findViewById(R.id.gallery_preview_view_post_gallery_preview)).getChildAt(0);
            LetterSpacingTextView galleryCategoryTextView = galleryPreviewViewContainer.findViewById(R.id.gallery_preview_view_post_featured_gif_text);

            // Set Container, GalleryPreviewView and CategoryTextView...
            super.setGalleryPreviewViewContainer(galleryPreviewViewContainer);
            super.setGalleryPreviewView(galleryPreviewView);
            super.setCategoryTextView(galleryCategoryTextView);
        }

        @Override
        public void applyStoryCategoryStyling(StoryDetailContent storyDetailContent, int categoryPathLevel) {
            // Configure the CategoryTextView styling..
            super.applyCategoryTextViewStyling(storyDetailContent, categoryPathLevel);
        }

        /**
         * Replaces the base sizing. With no media the preview becomes GONE with height 0, so it
         * takes no space instead of the base's 40dp strip. Setting VISIBLE in the media case
         * undoes an earlier GONE if the provider is configured again.
         */
        @Override
        public void configureGalleryPreviewForMediaContentListProvider(MediaContentListProvider mediaContentListProvider) {
            List<MediaContentElement> allMedia = mediaContentListProvider.getAllMedia();
            GalleryPreviewView galleryPreviewView = super.getGalleryPreviewView();
            PercentFrameLayout.LayoutParams galleryPreviewLayoutParams = (PercentFrameLayout.LayoutParams) galleryPreviewView.getLayoutParams();
            galleryPreviewLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;

            if (!allMedia.isEmpty()) {
                galleryPreviewLayoutParams.height = 0;
                galleryPreviewLayoutParams.getPercentLayoutInfo().aspectRatio = 1.33f;
                galleryPreviewView.setVisibility(View.VISIBLE);
            } else {
                galleryPreviewLayoutParams.height = 0;
                galleryPreviewView.setVisibility(View.GONE);
            }

            galleryPreviewView.configureForMedia(mediaContentListProvider, false, false, false, false);
        }
    }

    private class GalleryPreviewViewTabloidNativeViewProvider extends GalleryPreviewViewAbstractNativeViewProvider {
        /**
         * Captured at construction and used only to choose the SunshineGirl branch. The styling
         * method uses its own parameter instead.
         */
        StoryDetailContent storyDetailContent;

        private GalleryPreviewViewTabloidNativeViewProvider(HybridWebView hybridWebView, StoryDetailContent storyDetailContent) {
            this.storyDetailContent = storyDetailContent;
            ViewGroup galleryPreviewViewContainer = (PercentFrameLayout) LayoutInflater.from(hybridWebView.getContext()).inflate(R.layout.gallery_preview_view_tabloid, hybridWebView, false);
            // The container is cast to PercentFrameLayout, so this layout's root must be one. As
            // in Broadsheet, the preview is its first child.
            GalleryPreviewView galleryPreviewView = (GalleryPreviewView) galleryPreviewViewContainer.getChildAt(0);
            LetterSpacingTextView galleryCategoryTextView = galleryPreviewView.findViewById(R.id.gallery_preview_view_category_text_view);

            // Set Container, GalleryPreviewView and CategoryTextView...
            super.setGalleryPreviewViewContainer(galleryPreviewViewContainer);
            super.setGalleryPreviewView(galleryPreviewView);
            super.setCategoryTextView(galleryCategoryTextView);
        }

        @Override
        public void applyStoryCategoryStyling(StoryDetailContent storyDetailContent, int categoryPathLevel) {
            // The base styling runs first, so the margins and background set below override it. In
            // particular, the base's configured background colour is replaced by one derived from
            // the story's content.
            super.applyCategoryTextViewStyling(storyDetailContent, categoryPathLevel);
            LetterSpacingTextView categoryTextView = super.getCategoryTextView();
            // The cast requires the label's parent to be a PercentFrameLayout. Passing the changed
            // params back through setLayoutParams applies the 10dp margin on every side.
            PercentFrameLayout.LayoutParams categoryTextViewLayoutParams = (PercentFrameLayout.LayoutParams) categoryTextView.getLayoutParams();
            categoryTextViewLayoutParams.setMargins(Util.pixelsFromDp(10), Util.pixelsFromDp(10), Util.pixelsFromDp(10), Util.pixelsFromDp(10));
            categoryTextView.setLayoutParams(categoryTextViewLayoutParams);
            categoryTextView.setBackgroundColor(Util.getCategoryBackgroundColorForContent(storyDetailContent.getContent()));
        }

        @Override
        public void configureGalleryPreviewForMediaContentListProvider(MediaContentListProvider mediaContentListProvider) {
            // For SunshineGirl stories the inner image gets new LayoutParams with full width and
            // wrap-content height. These replace any percent settings it had, and the base's
            // aspect-ratio sizing of the preview is skipped.
            if(storyDetailContent instanceof SunshineGirl) {
                GalleryPreviewView galleryPreviewView = super.getGalleryPreviewView();
                BarcelonaImageView galleryImageView = galleryPreviewView.findViewById(R.id.gallery_preview_view_full_image);
                galleryImageView.setLayoutParams(new PercentFrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                galleryPreviewView.configureForMedia(mediaContentListProvider, false, false, false, false);
            }
            else {
                super.configureGalleryPreview(mediaContentListProvider);
            }
        }
    }
}
