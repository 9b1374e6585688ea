/*
 * Shows a story's image media in one of three forms: a grid of four images plus an inset, one full
 * image with an optional inset, or a collapsed state that leaves only the category label. Each
 * configureForMedia call first resets the grid, the inset and all six image views, then picks a
 * path from the image count, the forced-single flag and the paper theme. Every path calls
 * showInsetImage or showInsetImageContainer, which decide whether the inset image and the "more"
 * count are shown. Image clicks become MediaContentElementClickedEvent posts on a single-listener
 * bus registered through setMediaClickListener.
 */
package com.solvalor.barcelona.layout.cells.gallery;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.percentlayout.widget.PercentFrameLayout;
import androidx.percentlayout.widget.PercentLayoutHelper;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.solvalor.barcelona.BarcelonaApplication;
import com.solvalor.barcelona.R;
import com.solvalor.barcelona.feed.adapters.MediaClickDispatcher;
import com.solvalor.barcelona.persistence.model.ImageContentElement;
import com.solvalor.barcelona.persistence.model.MediaContentElement;
import com.solvalor.barcelona.persistence.model.MediaContentListProvider;
import com.solvalor.barcelona.propertyManager.ColorRef;
import com.solvalor.barcelona.propertyManager.FontRef;
import com.solvalor.barcelona.propertyManager.PropertyManager;
import com.solvalor.barcelona.propertyManager.StringRef;
import com.solvalor.barcelona.util.BarcelonaImageView;
import com.solvalor.barcelona.util.BarcelonaImageViewParameters;
import com.solvalor.barcelona.util.SingleListenerBus;
import com.solvalor.barcelona.util.Util;

import java.net.URI;

public class GalleryPreviewView extends PercentFrameLayout implements MediaClickDispatcher {

    /**
     * Receives every click event from MediaContentElementClickListener; whichever object was last
     * passed to setMediaClickListener is the one notified.
     */
    private SingleListenerBus listenerBus = new SingleListenerBus();

    // True to have the image in the grid to be displayed as offset to north
    private boolean northCrop = false;
    /**
     * Stored by configureForMedia before any image view is set up, so every image view configured
     * in that call gets the same value.
     */
    private boolean showPlaceholderOnError;

    /**
     * The grid path needs at least this many images: the first four fill the grid views and the
     * image at index 4 becomes the inset.
     */
    private static final int MAX_GRID_SIZE = 5;

    /**
     * Set to the full image view by the single-image path or to the first grid view by the grid
     * path. It is never cleared, so after the collapse path it still holds the view from an
     * earlier call.
     */
    private BarcelonaImageView featuredImageView;

    public GalleryPreviewView(Context context) {
        super(context);
    }

    public GalleryPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public GalleryPreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setMediaClickListener(Object mediaClickListener){
        listenerBus.setListener(mediaClickListener);
    }

    /**
     * Because stopAnyImageLoading runs first, a recycled view starts each call with the grid and
     * inset hidden and its old images cleared. If the provider has media but none of it is
     * ImageContentElement, neither inner branch runs and only that reset applies.
     */
    public void configureForMedia(MediaContentListProvider mediaProvider, boolean forceSingleImageDisplay,
                                  boolean northCrop, boolean showPlaceholderOnError,
                                  boolean showPlaceholderForStoryWithoutMedia) {
        stopAnyImageLoading();

        this.northCrop = northCrop;
        this.showPlaceholderOnError = showPlaceholderOnError;

        BarcelonaImageView fullImageView = findViewById(R.id.gallery_preview_view_full_image);
        fullImageView.setBackgroundColor(ColorRef.GALLERY_VIEW_BACKGROUND.get());
        if (mediaProvider != null && !mediaProvider.getAllMedia().isEmpty()) {
            // getAllMedia is read twice. The copy fixes one snapshot for the type filter below.
            ImmutableList<MediaContentElement> media = ImmutableList.copyOf(mediaProvider.getAllMedia());

            // Get all of the featured images (will be empty if there are none).
            ImmutableList<ImageContentElement> images = Util.getContentOfType(media, ImageContentElement.class);

            // With at least 5 images and no forced single display, show the grid (or the Tabloid single view).
            if(images.size() >= MAX_GRID_SIZE && !forceSingleImageDisplay) {

                if (Util.paperIsTabloid()){
                    // For the Tabloid theme there is no gallery grid view; the first image is the
                    // "main" featured image and the remaining images feed the inset image.
                    ImageContentElement mainImage = images.get(0);
                    // On Tabloid the full list of at least five images yields an inset list of at
                    // least four. For example, with 7 images the main view shows image 0, and the
                    // inset shows image 1 with a "more" count of 6.
                    ImmutableList<ImageContentElement> thumbnailList = removeFeaturedImageFromFeaturedImages(images, mainImage);
                    featureSingleImageWithNoGrid(mainImage.getUrl(),
                            Optional.<MediaContentElement>fromNullable(mainImage),
                            Optional.<ImmutableList<ImageContentElement>>fromNullable(thumbnailList),
                            forceSingleImageDisplay);
                }
                else {
                    // The grid covers the area, so the full image view is hidden instead of
                    // cleared. It keeps its new background color and stays INVISIBLE rather than
                    // GONE.
                    featureImagesWithGrid(images);
                    fullImageView.setVisibility(INVISIBLE);
                }
            } else if (!images.isEmpty()) {
                // Fewer than 5 images or forced single display: choose 1 image to display, no grid.
                ImageContentElement featuredMediaContentElement = images.get(0);
                // When only one image exists, this list is empty, so updateInsetImageForMedia
                // hides the inset.
                ImmutableList<ImageContentElement> featuredImages = removeFeaturedImageFromFeaturedImages(
                        images, featuredMediaContentElement);
                featureSingleImageWithNoGrid(featuredMediaContentElement.getUrl(),
                                             Optional.<MediaContentElement>fromNullable(featuredMediaContentElement),
                                             Optional.<ImmutableList<ImageContentElement>>fromNullable(featuredImages),
                                             forceSingleImageDisplay);
            }
        }
        else {
            // There were no featured media URLs. Decide whether to show a placeholder here.
            // Placeholder Image will only be displayed on Tabloid (other Papers than post)
            // Placeholder Image will only be displayed In Story Index Page (display of one story)
            if(showPlaceholderForStoryWithoutMedia && Util.paperIsTabloid()) {
                // Falls back to the single-image path with a fixed URI and no media element, so
                // the full view gets no click listener and the inset stays hidden.
                loadIndexPlaceholderImage();
            }
            else {
                // Reached when the provider is null, has no media, or the placeholder conditions
                // are not both met.
                collapseAllButCategoryLabel();
            }
        }
    }

    private void loadIndexPlaceholderImage() {

        featureSingleImageWithNoGrid(URI.create("www.example.com"),
                Optional.<MediaContentElement>absent(),
                Optional.<ImmutableList<ImageContentElement>>absent(),
                false);
    }

    /**
     * Shared by the real single-image case and the placeholder. The Optional arguments carry the
     * difference: without a media element, the click listener is cleared; without an image list,
     * there is no inset.
     */
    private void featureSingleImageWithNoGrid(URI featuredImageUrl,
                                              Optional<MediaContentElement> featuredMediaContentElement,
                                              Optional<ImmutableList<ImageContentElement>> featuredImages,
                                              boolean forceSingleImageDisplay) {
        // The grid containers must be hidden because they are laid over the same area as the full
        // image.
        showGridImages(false);

        BarcelonaImageView fullImageView = findViewById(R.id.gallery_preview_view_full_image);
        fullImageView.setVisibility(VISIBLE);
        fullImageView.setShowPlaceholderOnError(this.showPlaceholderOnError);

        fullImageView.setParameters(new BarcelonaImageViewParameters(featuredImageUrl, true, false,
                BarcelonaImageViewParameters.Crop.CENTER_CROP, northCrop));

        // Without a media element (the placeholder) a reused view's earlier listener is dropped.
        if(featuredMediaContentElement.isPresent()) {
            fullImageView.setOnClickListener(new MediaContentElementClickListener(featuredMediaContentElement.get()));
        } else {
            fullImageView.setOnClickListener(null);
        }

        // New parameters on a reused view only take effect after a fresh layout pass.
        fullImageView.requestLayout();

        updateInsetImageForMedia(featuredImages, forceSingleImageDisplay);

        // Assigned last, so getFeaturedImageView reports this view only once it has been fully
        // configured.
        featuredImageView = fullImageView;
    }

    /**
     * The forced-single flag is passed on as the "list view more" choice. The count shown is the
     * size of the whole remaining list, and the inset itself shows the first entry of that list.
     */
    private void updateInsetImageForMedia(Optional<ImmutableList<ImageContentElement>> featuredImages,
                                          boolean forceSingleImageDisplay) {
        if (featuredImages.isPresent() && featuredImages.get().size() > 0) {

            showInsetImage(featuredImages.get().get(0).getUrl(),
                        featuredImages.get().get(0),
                        featuredImages.get().size(),
                        forceSingleImageDisplay,
                        northCrop);
        } else {
            // No featured images; show no images.
            showInsetImageContainer(false);
        }
    }

    private void featureImagesWithGrid(ImmutableList<ImageContentElement> images) {
        // configureForMedia only calls this after checking the same bound, so the exception guards
        // other callers.
        if(images.size() < MAX_GRID_SIZE) {
            // this should not happen
            throw new RuntimeException("Must have at least " + MAX_GRID_SIZE + " images to display grid.");
        }
        showGridImages(true);

        // The 4 image views that we will feature in the grid.
        BarcelonaImageView image1 = findViewById(R.id.gallery_preview_view_image_1);
        BarcelonaImageView image2 = findViewById(R.id.gallery_preview_view_image_2);
        BarcelonaImageView image3 = findViewById(R.id.gallery_preview_view_image_3);
        BarcelonaImageView image4 = findViewById(R.id.gallery_preview_view_image_4);
        ImmutableList<BarcelonaImageView> imageContainers =
                new ImmutableList.Builder<BarcelonaImageView>().add(image1, image2, image3, image4).build();

        // Set the parameters up for each image here.
        // Note that the last image (index 4) in the list will not be dealt
        // with until later since it is the inset image.
        for(int i = 0; i < imageContainers.size(); i++) {

            BarcelonaImageView imageView = imageContainers.get(i);

            ImageContentElement image = images.get(i);

            imageView.setShowPlaceholderOnError(this.showPlaceholderOnError);

            imageView.setParameters(new BarcelonaImageViewParameters(image.getUrl(), true, false,
                    BarcelonaImageViewParameters.Crop.CENTER_CROP, northCrop));
            imageView.setOnClickListener(new MediaContentElementClickListener(image));
        }

        // Show the last image as the inset image to the overlaid 5-image grid.
        showInsetImage(images.get(MAX_GRID_SIZE - 1).getUrl(),
                images.get(MAX_GRID_SIZE - 1),
                images.size() - MAX_GRID_SIZE,
                false,
                northCrop);

        featuredImageView = image1;
    }

    /**
     * INVISIBLE rather than GONE keeps both containers in the layout, so switching between grid
     * and single display does not change the view's measured size.
     */
    private void showGridImages(boolean visible) {
        findViewById(R.id.gallery_preview_view_multi_image_view_container)
                .setVisibility(visible ? VISIBLE : INVISIBLE);
        findViewById(R.id.gallery_preview_view_separators_container)
                .setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    /**
     * Uses GONE so the hidden views take no space. It also replaces this view's own layout
     * parameters with match-parent width and wrap-content height, so the view shrinks to the
     * category label.
     */
    private void collapseAllButCategoryLabel() {
        View[] views = new View[]{
                findViewById(R.id.gallery_preview_view_multi_image_view_container),
                findViewById(R.id.gallery_preview_view_separators_container),
                findViewById(R.id.gallery_preview_view_full_image),
                findViewById(R.id.gallery_preview_view_more_borders_container),
                findViewById(R.id.gallery_preview_view_more_text_container),
                findViewById(R.id.gallery_preview_view_inset_image_container),
        };

        for(View v : views) {
            // showGridImages, showInsetImageContainer and the single-image path set VISIBLE or
            // INVISIBLE on some of these views later. That is how a recycled view gets them back
            // after a collapse.
            v.setVisibility(GONE);
        }

        View categoryTextView = findViewById(R.id.gallery_preview_view_category_text_view);
        int margin = (int)getResources()
                .getDimension(R.dimen.barcelona_story_detail_category_margin_when_no_featured_media);

        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));

        // Margins on all four sides come from one dimension resource that is read in pixels and
        // truncated to int.
        LayoutParams params = (LayoutParams) categoryTextView.getLayoutParams();
        params.setMargins(margin, margin, margin, margin);
        categoryTextView.setLayoutParams(params);
    }

    /**
     * The northCrop parameter shadows the field of the same name. useListViewMoreUpText is true
     * only for forced single display and false for the grid and Tabloid callers.
     */
    private void showInsetImage(URI url,
                                MediaContentElement mediaContentElement,
                                int featuredImagesRemaining,
                                boolean useListViewMoreUpText,
                                boolean northCrop) {
        showInsetImageContainer(true);

        BarcelonaImageView image = findViewById(R.id.gallery_preview_view_image_5);
        image.setShowPlaceholderOnError(showPlaceholderOnError);

        image.setParameters(new BarcelonaImageViewParameters(url, true, false,
                BarcelonaImageViewParameters.Crop.CENTER_CROP, northCrop));
        image.setOnClickListener(new MediaContentElementClickListener(mediaContentElement));

        if(featuredImagesRemaining > 0) {
            TextView moreTextView = findViewById(R.id.gallery_preview_view_more_text);
            ImageView moreImageView = findViewById(R.id.gallery_preview_view_more_image);
            // Hidden first on every call. Only the resource-driven branch below can show it again,
            // and only for the without-plus format.
            moreImageView.setVisibility(View.GONE);

            String moreText = "";
            // The list-view text always uses the with-plus format. Only the typeface depends on
            // the paper: Post gets the configured italic font, and every other paper gets the
            // default typeface.
            if (useListViewMoreUpText){
                moreText = getContext().getString(
                        R.string.galleryViewMoreWithPlusStringFormat, String.valueOf(featuredImagesRemaining));
                if (Util.paperIsPost()){
                    moreTextView.setTypeface(PropertyManager.sharedInstance()
                            .lookUpKey(FontRef.GALLERY_VIEW_MORE_WITHOUT_PLUS_FONT), Typeface.ITALIC);
                }
                else {
                    moreTextView.setTypeface(null, Typeface.NORMAL);
                }
            }
            else {
                // Check the property for gallery view more text, that will tell what string format we are going to use.
                String moreTextStringFormat = PropertyManager.sharedInstance()
                                            .lookUpKey(StringRef.GALLERY_MORE_TEXT_STRING_FORMAT_KEY);

                String packageName = BarcelonaApplication.getApplication().getApplicationContext().getPackageName();
                // The property value is a string resource name, resolved at runtime inside the
                // application's package. getIdentifier returns 0 when no string resource has that
                // name.
                int moreTextStringResID = getContext().getResources().getIdentifier(
                                                moreTextStringFormat, "string", packageName);

                moreText = getContext().getString(moreTextStringResID, String.valueOf(featuredImagesRemaining));
                // Determine here if we need to apply the italic style. Not all supported apps will use
                // the galleryViewMoreWithoutPlusStringFormat as the more string resource.
                if (moreTextStringResID == R.string.galleryViewMoreWithoutPlusStringFormat){
                    moreTextView.setTypeface(PropertyManager.sharedInstance()
                            .lookUpKey(FontRef.GALLERY_VIEW_MORE_WITHOUT_PLUS_FONT), Typeface.ITALIC);
                    // The icon shows only with this format; it is hidden above for every other one.
                    moreImageView.setVisibility(View.VISIBLE);
                }
                else {
                    moreTextView.setTypeface(null, Typeface.NORMAL);
                }
            }

            moreTextView.setText(moreText);

            // On Tabloid, adjust the size of the inset image and more-images count.
            if (Util.paperIsTabloid()){
                // Runs only when there is a remaining count. The method itself also does nothing
                // unless the list-view text is in use.
                updateInsetContainersDimensionForTabloid(useListViewMoreUpText);
            }
        }

        View moreTextContainer = findViewById(R.id.gallery_preview_view_more_text_container);

        // A zero or negative count hides the text container even though
        // showInsetImageContainer(true) made it visible above.
        moreTextContainer.setVisibility(featuredImagesRemaining > 0 ? VISIBLE : INVISIBLE);
    }

    /**
     * Changes the percent sizes of the inset image and its Tabloid frame in place, making each a
     * third of the parent in both width and height. No method here sets them back to the layout's
     * values.
     */
    private void updateInsetContainersDimensionForTabloid(boolean useListViewMoreUpText){
        // Without the list view "more" text, keep the inset sizes from the layout.
        if (!useListViewMoreUpText){
            return;
        }


        BarcelonaImageView inset = findViewById(R.id.gallery_preview_view_image_5);
        LinearLayout insetContainer = findViewById(R.id.gallery_preview_view_tabloid_more_text_container_frame);

        PercentFrameLayout.LayoutParams insetParams = (LayoutParams) inset.getLayoutParams();
        PercentFrameLayout.LayoutParams insetContainerParams = (LayoutParams) insetContainer.getLayoutParams();

        PercentLayoutHelper.PercentLayoutInfo insetContentCalcParams = insetParams.getPercentLayoutInfo();
        PercentLayoutHelper.PercentLayoutInfo insetContainerCalcParams = insetContainerParams.getPercentLayoutInfo();

        insetContentCalcParams.widthPercent = 0.33f;
        insetContentCalcParams.heightPercent = 0.33f;

        insetContainerCalcParams.widthPercent = 0.33f;
        insetContainerCalcParams.heightPercent = 0.33f;

        // Percent values are only applied during layout, so both views must be laid out again
        // after the change.
        inset.requestLayout();
        insetContainer.requestLayout();


    }

    /**
     * The inset, its "more" text and its border container are switched together. On Tabloid, the
     * border is hidden whatever the flag says.
     */
    private void showInsetImageContainer(boolean visible) {
        View moreTextContainer = findViewById(R.id.gallery_preview_view_more_text_container);
        View inset = findViewById(R.id.gallery_preview_view_inset_image_container);
        View border = findViewById(R.id.gallery_preview_view_more_borders_container);

        moreTextContainer.setVisibility(visible ? VISIBLE : INVISIBLE);
        inset.setVisibility(visible ? VISIBLE : INVISIBLE);

        if(Util.paperIsTabloid()) {
            border.setVisibility(INVISIBLE);
        }
        else {
            border.setVisibility(visible ? VISIBLE : INVISIBLE);
        }
    }

    /**
     * Called at the start of every configureForMedia. It hides the grid and the inset and calls
     * clearImage on all six image views, but it leaves the full image view's visibility as it was.
     */
    private void stopAnyImageLoading() {
        showGridImages(false);
        showInsetImageContainer(false);
        BarcelonaImageView fullImageView = findViewById(R.id.gallery_preview_view_full_image);
        BarcelonaImageView image1 = findViewById(R.id.gallery_preview_view_image_1);
        BarcelonaImageView image2 = findViewById(R.id.gallery_preview_view_image_2);
        BarcelonaImageView image3 = findViewById(R.id.gallery_preview_view_image_3);
        BarcelonaImageView image4 = findViewById(R.id.gallery_preview_view_image_4);
        BarcelonaImageView image5 = findViewById(R.id.gallery_preview_view_image_5);
        fullImageView.clearImage();
        image1.clearImage();
        image2.clearImage();
        image3.clearImage();
        image4.clearImage();
        image5.clearImage();
    }

    /**
     * Absent only until the first grid or single-image configuration; after that it keeps the last
     * view set, even through a collapse.
     */
    public Optional<BarcelonaImageView> getFeaturedImageView() {
        return Optional.fromNullable(featuredImageView);
    }

    /**
     * Filters by reference identity, not equals. Only the exact object passed in is removed, and
     * every occurrence of it goes. An equal but separate element is kept, and so is the order of
     * the rest.
     */
    private ImmutableList<ImageContentElement> removeFeaturedImageFromFeaturedImages(
            ImmutableList<ImageContentElement> images, final ImageContentElement featured) {
        return FluentIterable.from(images).filter(new Predicate<ImageContentElement>() {
            @Override
            public boolean apply(ImageContentElement input) {
                return input != featured;
            }
        }).toList();
    }

    /**
     * The event object posted to the listener bus for every image click; it carries the element
     * that was tapped.
     */
    public static class MediaContentElementClickedEvent {
        private final MediaContentElement mediaContentElement;

        public MediaContentElementClickedEvent(MediaContentElement mediaContentElement) {
            this.mediaContentElement = mediaContentElement;
        }

        public MediaContentElement getMediaContentElement() {
            return mediaContentElement;
        }
    }

    /**
     * Binds one media element to a view at the time that view is configured. Replacing the
     * listener on each configuration keeps a reused view from posting an element from an earlier
     * story.
     */
    private class MediaContentElementClickListener implements View.OnClickListener {
        private final MediaContentElement mediaContentElement;

        public MediaContentElementClickListener(MediaContentElement mediaContentElement) {
            this.mediaContentElement = mediaContentElement;
        }

        @Override
        public void onClick(View v) {
            // The event goes to whichever listener the bus holds when the click happens, not when
            // the listener was attached.
            listenerBus.post(new MediaContentElementClickedEvent(mediaContentElement));
        }
    }
}
