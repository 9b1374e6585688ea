/*
 * Binds story and gallery content to the views of a small or large index cell. The constructor
 * looks up and styles the shared views. One of the two configure overloads then sets the category
 * label, headline, video marker, snippet and share action, and addGalleryContent moves a reused
 * gallery preview into the cell's image layout. For small tabloid cells, the cell registers on the
 * preview's featured image event bus. When that image's bitmap is ready, the cell blurs it into a
 * background view and then unregisters. Taps in the preview are reposted, with the bound content,
 * to the single listener set on this cell.
 */
package com.solvalor.barcelona.layout.cells.story;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.percentlayout.widget.PercentFrameLayout;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.eventbus.Subscribe;
import com.welvotec.library.logging.Log;
import com.solvalor.barcelona.BarcelonaApplication;
import com.solvalor.barcelona.R;
import com.solvalor.barcelona.fragments.IndexFragment;
import com.solvalor.barcelona.layout.AbstractViewManager;
import com.solvalor.barcelona.layout.ManagedViewHolder;
import com.solvalor.barcelona.layout.ViewManagerFactory;
import com.solvalor.barcelona.layout.cells.ItemViewType;
import com.solvalor.barcelona.layout.cells.gallery.GalleryPreviewView;
import com.solvalor.barcelona.persistence.model.Category;
import com.solvalor.barcelona.persistence.model.Content;
import com.solvalor.barcelona.persistence.model.ContentElement;
import com.solvalor.barcelona.persistence.model.Gallery;
import com.solvalor.barcelona.persistence.model.MediaContentElement;
import com.solvalor.barcelona.persistence.model.SunshineGirl;
import com.solvalor.barcelona.persistence.model.TextContentElement;
import com.solvalor.barcelona.propertyManager.ColorRef;
import com.solvalor.barcelona.propertyManager.FontRef;
import com.solvalor.barcelona.propertyManager.FontSizeRef;
import com.solvalor.barcelona.propertyManager.PropertyManager;
import com.solvalor.barcelona.sharing.MediaSharingManager;
import com.solvalor.barcelona.util.BarcelonaImageView;
import com.solvalor.barcelona.util.LetterSpacingTextView;
import com.solvalor.barcelona.util.SingleListenerBus;
import com.solvalor.barcelona.util.Util;
import com.solvalor.barcelona.util.VibrantBlurEffect;

import java.util.Locale;

import org.jsoup.parser.Parser;

/**
 * Subclasses supply the layout. Headline, hasVideoText, save, categoryLabel and the gallery
 * placeholder are used without null checks, while the snippet, share and blur views may be absent.
 */
public abstract class StoryCell extends AbstractViewManager {

    /**
     * Delivers MediaContentElementClickedOnContentEvent posts to the object passed to
     * setOnMediaClickedListener.
     */
    private SingleListenerBus listenerBus = new SingleListenerBus();
    /**
     * One listener per cell, kept across rebinds; addGalleryContent overwrites its content field
     * so taps report the most recently bound content.
     */
    private GalleryPreviewViewClickListener galleryPreviewViewClickListener = new GalleryPreviewViewClickListener();

    private TextView titleView;
    private TextView hasVideoText;
    private ImageView hasVideoIcon;
    private TextView snippetView;
    private LetterSpacingTextView categoryLabelTextView;

    private View galleryViewPlaceholder;
    private ImageView blurImageView;

    public StoryCell(View view) {
        super(view);

        titleView = view.findViewById(R.id.headline);
        hasVideoText = view.findViewById(R.id.hasVideoText);
        hasVideoIcon = view.findViewById(R.id.hasVideoIcon);
        snippetView = view.findViewById(R.id.snippet);
        categoryLabelTextView = view.findViewById(R.id.categoryLabel);
        galleryViewPlaceholder = view.findViewById(R.id.cell_gallery_placeholder);
        blurImageView =  view.findViewById(R.id.cell_story_small_blur_image_view);

        // The save view must exist in every story cell layout, since its drawable is tinted
        // unconditionally; the optional share view is tinted only when present.
        ImageView thumbnailSave = view.findViewById(R.id.save);
        ImageView thumbnailShare = view.findViewById(R.id.share);
        Util.setDrawableTint(thumbnailSave.getDrawable(), PropertyManager.sharedInstance().lookUpKey(ColorRef.STORY_CELL_SAVE_BUTTON_TINT));
        if (thumbnailShare != null) {
            Util.setDrawableTint(thumbnailShare.getDrawable(), PropertyManager.sharedInstance().lookUpKey(ColorRef.STORY_CELL_SHARE_BUTTON_TINT));
        }

        // The save button starts hidden, and nothing in this class makes it visible again.
        thumbnailSave.setVisibility(View.INVISIBLE);

        // Only layouts that include a snippet view get the snippet font and size.
        TextView snippet = getSnippetView().orNull();
        if (snippet != null) {
            snippet.setTypeface(FontRef.CELL_TEXT_SNIPPET.get());
            snippet.setTextSize(FontSizeRef.CELL_TEXT_SNIPPET.get().floatValue());
        }

        view.setBackgroundColor(Util.swapColoursForMode(Color.WHITE, Color.BLACK));
        titleView.setTextColor(Util.swapColoursForMode(ColorRef.LARGE_CELL_HEADLINE.get(), Color.WHITE));
        hasVideoText.setTextColor(Util.swapColoursForMode(ColorRef.LARGE_CELL_HEADLINE.get(), Color.WHITE));

    }

    /**
     * Sets the receiver of the events that GalleryPreviewViewClickListener posts when a media
     * element in the preview is tapped.
     */
    public void setOnMediaClickedListener(Object listener) {
        listenerBus.setListener(listener);
    }

    public TextView getTitleView() {
        return titleView;
    }

    public TextView getVideoText() {
        return hasVideoText;
    }

    public ImageView getVideoIcon() {
        return hasVideoIcon;
    }

    public LetterSpacingTextView getCategoryLabelTextView() {
        return categoryLabelTextView;
    }

    /**
     * Looks the view up on every call rather than caching it, and returns null when the current
     * layout has no such label.
     */
    public LetterSpacingTextView getNoFeaturedMediaCategoryLabelTextView() {
        if(getRootView().findViewById(R.id.cell_no_featured_media_category_label)!=null)
            return getRootView().findViewById(R.id.cell_no_featured_media_category_label);
        else
            return null;
    }

    public Optional<TextView> getSnippetView() {
        return Optional.fromNullable(snippetView);
    }

    /**
     * Gallery variant of configure: unlike the Content overload, it leaves the video marker and
     * snippet untouched, and its share button shares the gallery without disabling index events.
     */
    public void configure(Gallery  contentWithGallery, int viewType, int categoryIndex){

        // Only large cells call showHeaderImage, which makes the image layout visible again after
        // an earlier configureForNoFeaturedMedia hid it.
        if (viewType == ItemViewType.STORY_CELL_LARGE.ordinal()) {
            showHeaderImage();
        }
        // The preview must be detached before addGalleryContent runs, because that method
        // re-attaches it only when no preview is found in the cell.
        resetViews();

        // categoryIndex picks which component of the main category path is shown; when none is
        // present, the label keeps the text from the previous bind.
        Optional<String> categoryLabelName = Category.getCategoryPathComponentName(contentWithGallery.getMainCategory(), categoryIndex);
        if(categoryLabelName.isPresent()) {
            // Upper-casing follows Canadian locale rules regardless of the device locale.
            categoryLabelTextView.setText(categoryLabelName.get().toUpperCase(Locale.CANADA));
            if(Util.paperIsTabloid()) {
                categoryLabelTextView.setBackgroundColor(Util.getCategoryBackgroundColorForContent(contentWithGallery));
            }
        }

        titleView.setText(contentWithGallery.getHeadline());

        // The click listener is replaced on every bind, so sharing always uses the content
        // captured here.
        ImageView shareImageView = getRootView().findViewById(R.id.share);
        if (shareImageView != null) {
            shareImageView.setOnClickListener(view -> {
                MediaSharingManager.getInstance().shareGallery(BarcelonaApplication.getApplication().getApplicationContext(), contentWithGallery);
            });
        }

        // For example, STORY_CELL_SMALL gives false and false, STORY_CELL_LARGE gives true and
        // true, and any other type gives true and false.
        boolean displayMediaThumbnail = viewType != ItemViewType.STORY_CELL_SMALL.ordinal();
        boolean isLargeCell = viewType == ItemViewType.STORY_CELL_LARGE.ordinal();

        addGalleryContent(contentWithGallery, displayMediaThumbnail, isLargeCell);
    }

    public void configure(Content content, int viewType, int categoryIndex) {

        if (viewType == ItemViewType.STORY_CELL_LARGE.ordinal()) {
            showHeaderImage();
        }
        resetViews();

        Optional<String> categoryLabelName = Category.getCategoryPathComponentName(content.getMainCategory(), categoryIndex);
        if(categoryLabelName.isPresent()) {
            categoryLabelTextView.setText(categoryLabelName.get().toUpperCase(Locale.CANADA));
            if(Util.paperIsTabloid()) {
                categoryLabelTextView.setBackgroundColor(Util.getCategoryBackgroundColorForContent(content));
            }
        }

        titleView.setText(content.getHeadline());

        // The video marker appears only when the featured media carries a video; otherwise it is
        // made invisible, which keeps its space in the layout.
        if (content.getFeaturedMedia().isPresent() && content.getFeaturedMedia().get().getVideo().isPresent()) {
            hasVideoText.setVisibility(View.VISIBLE);
            hasVideoIcon.setVisibility(View.VISIBLE);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BarcelonaApplication.getApplication());
            // Only non-tabloid papers swap the icon by the DARK_MODE preference, which defaults to
            // false; tabloid cells keep the icon set by the layout.
            if(!Util.paperIsTabloid()){
                if(prefs.getBoolean("DARK_MODE", false)){
                    hasVideoIcon.setImageResource(R.drawable.has_video_white);
                } else {
                    hasVideoIcon.setImageResource(R.drawable.has_video);
                }
            }
        } else {
            hasVideoText.setVisibility(View.INVISIBLE);
            hasVideoIcon.setVisibility(View.INVISIBLE);
        }

        boolean displayMediaThumbnail = viewType != ItemViewType.STORY_CELL_SMALL.ordinal();
        boolean isLargeCell = viewType == ItemViewType.STORY_CELL_LARGE.ordinal();

        addGalleryContent(content, displayMediaThumbnail, isLargeCell);

        // The snippet is the content of the first TextContentElement, or empty when there is none.
        // Html.fromHtml strips the tags and jsoup then decodes leftover entities, so "<p>Tom
        // &amp;amp; Jerry</p>" becomes "Tom &amp; Jerry" and then "Tom & Jerry".
        if (snippetView != null) {
            String text = FluentIterable.from(content.getContentElements())
                    .firstMatch(new Predicate<ContentElement>() {
                        @Override
                        public boolean apply(ContentElement contentElement) {
                            return contentElement instanceof TextContentElement;
                        }
                    })
                    .transform(new Function<ContentElement, String>() {
                        @Override
                        public String apply(ContentElement contentElement) {
                            return ((TextContentElement)contentElement).getContent();
                        }
                    })
                    .or("");

            snippetView.setText(Parser.unescapeEntities(Html.fromHtml(text).toString(), true));
        }

        ImageView shareImageView = getRootView().findViewById(R.id.share);
        if (shareImageView != null) {
            shareImageView.setOnClickListener(view -> {
                // Index events are disabled before sharing, and only in this Content variant.
                IndexFragment.disableEvents();
                MediaSharingManager.getInstance().shareIndexContent(BarcelonaApplication.getApplication().getApplicationContext(), content);
            });
        }

    }

    /**
     * These fields survive rebinds: the preview and its parent are inflated once per cell and
     * reused for every later content.
     */
    private PercentFrameLayout galleryPreviewViewParent;
    private GalleryPreviewView galleryPreviewView;
    private BarcelonaImageView galleryPreviewViewFeaturedMediaImageView; // used to blur small index cell tabloid backgrounds

    /**
     * Accepts any Content. Empty media is logged and, for small tabloid cells, clears the blur
     * image, but the method carries on so the preview is still attached and configured.
     */
    private void addGalleryContent(Content contentWithGallery, boolean displayMediaThumbnail, boolean isLargeCell) {
        if (contentWithGallery.getAllMedia().isEmpty()) {
            Log.e("Gallery has no media!");
            if(!isLargeCell && Util.paperIsTabloid()){
                if(blurImageView != null){
                    blurImageView.setImageDrawable(null);
                }
            }
        }

        ViewGroup imageLayout = getRootView().findViewById(R.id.cell_image_layout);
        if (imageLayout != null) {
            LayoutInflater inflater = LayoutInflater.from(getRootView().getContext());
            // Inflated only on the first bind, so the choice between the tabloid and the standard
            // preview layout is made once per cell.
            if (galleryPreviewView == null) {
                galleryPreviewViewParent = (PercentFrameLayout)inflater.inflate(Util.paperIsTabloid() ? R.layout.gallery_preview_view_tabloid : R.layout.gallery_preview_view, imageLayout, false);
                galleryPreviewView = (GalleryPreviewView) galleryPreviewViewParent.getChildAt(0);
                galleryPreviewView.setMediaClickListener(galleryPreviewViewClickListener);
            }
            // Updated on every bind so the single click listener reports the content currently
            // shown.
            galleryPreviewViewClickListener.contentWithGallery = contentWithGallery;

            // The preview is attached only when the cell has none, taking the placeholder's layout
            // params and child index 0, so it is drawn beneath the image layout's other children.
            if(getRootView().findViewById(R.id.gallery_preview_view) == null){
                galleryPreviewViewParent.setLayoutParams(galleryViewPlaceholder.getLayoutParams());
                imageLayout.addView(galleryPreviewViewParent, 0);
            }

            // The second argument is true exactly for small cells, where displayMediaThumbnail is
            // false.
            galleryPreviewView.configureForMedia(contentWithGallery, !displayMediaThumbnail, contentWithGallery instanceof SunshineGirl, true, true);
        }

        // Only small tabloid cells get a blurred background.
        if(!isLargeCell && Util.paperIsTabloid()){
            configureSmallStoryCellBlurImageView();
        }
    }

    /**
     * Requires cell_image_layout in the layout; on broadsheet it also hides the label that
     * configureForNoFeaturedMedia shows.
     */
    private void showHeaderImage(){
        getRootView().findViewById(R.id.cell_image_layout).setVisibility(View.VISIBLE);
        if(Util.paperIsBroadsheet()) {
            getRootView().findViewById(R.id.cell_no_featured_media_category_label).setVisibility(View.GONE);
        }
    }

    /**
     * Does not blur directly: it registers this cell on the featured image view's event bus, so
     * imageViewResourceReady runs once that image loads. It logs and returns without registering
     * when either view is missing.
     */
    private void configureSmallStoryCellBlurImageView() {
        if(blurImageView == null) {
            Log.exception(new IllegalStateException(), "Blur image view was null, you can only apply a blur image background to a tabloid small story cell");
            return;
        }

        if(galleryPreviewView == null) {
            Log.exception(new IllegalStateException(), "Blur image view requires a non-null gallery preview view to provide to work");
            return;
        }

        Optional<BarcelonaImageView> optionalBarcelonaImageView = galleryPreviewView.getFeaturedImageView();
        if(optionalBarcelonaImageView.isPresent()){
            galleryPreviewViewFeaturedMediaImageView = optionalBarcelonaImageView.get();
            galleryPreviewViewFeaturedMediaImageView.getEventBus().register(this);
        } else {
            Log.d("Story Cell: Gallery Preview View wasn't able to provide the featured image view, so we are unable to blur the small tabloid index cell image, using the default background");
        }
    }

    /**
     * Reached through the featured image view's bus. Only a GlideBitmapDrawable resource can be
     * blurred; null or other drawables are logged and leave the background as it was.
     */
    @Subscribe
    public void imageViewResourceReady(BarcelonaImageView.BarcelonaImageViewEventResourceReady barcelonaBlurImageViewEventResourceReady) {
        if(blurImageView == null){
            return;
        }

        GlideDrawable resource = barcelonaBlurImageViewEventResourceReady.getResource();
        if(resource != null && resource instanceof GlideBitmapDrawable) {
            GlideBitmapDrawable glideBitmapDrawable = (GlideBitmapDrawable) resource;
            applyBlurForBlurImageView(glideBitmapDrawable.getBitmap());
        } else {
            Log.exception(new IllegalStateException(), "BarcelonaImageViewEventResourceReady event was unable to provide a valid GlideBitmapDrawable resource for the blur image view");
        }
    }

    /**
     * Any Throwable from doBlur falls back to a flat colour: the overlay colour alpha-blended over
     * the app background. For example, an overlay alpha of 128 gives a factor of about 0.502, so
     * an overlay red of 0 over a background red of 255 becomes round(255 × 0.498) = 127.
     */
    private void applyBlurForBlurImageView(Bitmap bitmap) {
        try {
            Bitmap blurredBitmap = VibrantBlurEffect.doBlur(BarcelonaApplication.getApplication().getApplicationContext(), bitmap);
            blurImageView.setImageBitmap(blurredBitmap);
            // Clears any fallback colour left by an earlier failed blur.
            blurImageView.setBackgroundColor(Color.TRANSPARENT);
        }
        catch (Throwable throwable) {
            Log.exception(throwable, "Exception calling doBlur; falling back to color");

            blurImageView.setImageDrawable(null);

            final int background = ColorRef.APP_BACKGROUND.get();
            final int overlay = VibrantBlurEffect.OVERLAY_COLOR;
            double factor = Color.alpha(overlay) / 255.0;

            final int blurred = Color.rgb(
                    (int) Math.round(Color.red(overlay) * factor + Color.red(background) * (1 - factor)),
                    (int) Math.round(Color.green(overlay) * factor + Color.green(background) * (1 - factor)),
                    (int) Math.round(Color.blue(overlay) * factor + Color.blue(background) * (1 - factor))
            );

            blurImageView.setBackgroundColor(blurred);
        }

        // The cell unregisters after the first result, whether success or fallback, so later
        // resource events from that image view no longer reach it.
        if(galleryPreviewViewFeaturedMediaImageView != null){
            galleryPreviewViewFeaturedMediaImageView.getEventBus().unregister(this);
        }
    }

    /**
     * Removes the preview from whichever parent holds it and forgets the featured image view,
     * which configureSmallStoryCellBlurImageView sets again for the new content.
     */
    private void resetViews() {
        View view = getRootView().findViewById(R.id.gallery_preview_view);
        if (view != null) {
            // just need to "pick up" the view and add to new parent
            ((ViewGroup) view.getParent()).removeView(view);
        }
        galleryPreviewViewFeaturedMediaImageView = null;
    }

    /**
     * Hides the whole image layout. On broadsheet, it copies the category label's current text
     * into the no-featured-media label, so it must run after configure has set that text.
     */
    public void configureForNoFeaturedMedia() {
        getRootView().findViewById(R.id.cell_image_layout).setVisibility(View.GONE);
        if(Util.paperIsBroadsheet()) {
            LetterSpacingTextView letterSpacingTextView = getNoFeaturedMediaCategoryLabelTextView();
            letterSpacingTextView.setVisibility(View.VISIBLE);
            letterSpacingTextView.setText(categoryLabelTextView.getText());
        }
    }

    /**
     * Non-static inner event pairing the bound content with the tapped media element, posted on
     * the cell's listener bus.
     */
    public class MediaContentElementClickedOnContentEvent {
        private final Content content;
        private final MediaContentElement mediaContentElement;

        public MediaContentElementClickedOnContentEvent(Content content, MediaContentElement mediaContentElement) {
            this.content = content;
            this.mediaContentElement = mediaContentElement;
        }

        public Content getContent() {
            return content;
        }

        public MediaContentElement getMediaContentElement() {
            return mediaContentElement;
        }
    }

    /**
     * Registered on the gallery preview through setMediaClickListener; it turns preview click
     * events into MediaContentElementClickedOnContentEvent posts.
     */
    private class GalleryPreviewViewClickListener {
        Content contentWithGallery;

        @Subscribe
        public void imageTapped(GalleryPreviewView.MediaContentElementClickedEvent mediaContentElementClickedEvent) {
            listenerBus.post(new MediaContentElementClickedOnContentEvent(contentWithGallery, mediaContentElementClickedEvent.getMediaContentElement()));
        }
    }

    /**
     * Maps an ItemViewType ordinal to the small or large subclass factory for the current paper
     * type, inflates without attaching to the parent and returns its view holder. Other types
     * throw IllegalArgumentException, and an ordinal out of range throws
     * ArrayIndexOutOfBoundsException.
     */
    public static ManagedViewHolder createViewHolderForItemViewType(ViewGroup parentView, int itemViewTypeId) {
        ViewManagerFactory factory;
        switch (ItemViewType.values()[itemViewTypeId]) {
            case STORY_CELL_SMALL:
                factory = SmallStoryCell.getFactoryForCurrentPaperType();
                break;

            case STORY_CELL_LARGE:
                factory = LargeStoryCell.getFactoryForCurrentPaperType();
                break;

            default:
                throw new IllegalArgumentException("Unsupported itemViewType " + itemViewTypeId);
        }

        return factory.inflate(LayoutInflater.from(parentView.getContext()), parentView, false).createViewHolder();
    }
}
