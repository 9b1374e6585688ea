/*
 * Builds the Android views that a HybridWebView story page embeds in place of HTML placeholders:
 * story byline, related-topic buttons, inline ads, JW Player or YouTube video players, image
 * galleries and the inline font-size changer. Most public methods follow the same path. They make
 * a random holder name, format an empty div that carries it in the
 * data-msd-native-view-holder-name attribute, inflate and style a view against the web view's
 * context, and return both inside a NativeView sized by the native view. Everything is static and
 * keeps no state of its own. Styling comes from the ColorRef, FontRef, FontSizeRef and IntegerRef
 * lookups, and the video keys come from the cached AppConfig. When no LayoutInflater is available,
 * the NativeView is returned with a null view, so callers get only the placeholder markup.
 */
package com.solvalor.barcelona;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.percentlayout.widget.PercentFrameLayout;

import com.google.android.flexbox.FlexboxLayout;
import com.google.common.base.Optional;
import com.google.common.collect.FluentIterable;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jwplayer.pub.api.JWPlayer;
import com.jwplayer.pub.api.PlayerState;
import com.jwplayer.pub.api.configuration.PlayerConfig;
import com.jwplayer.pub.api.configuration.ads.ima.ImaAdvertisingConfig;
import com.jwplayer.pub.api.license.LicenseUtil;
import com.jwplayer.pub.api.media.ads.AdBreak;
import com.jwplayer.pub.view.JWPlayerView;
import com.welvotec.library.hybridwebview.HybridWebView;
import com.welvotec.library.hybridwebview.NativeView;
import com.welvotec.library.hybridwebview.NativeViewOrHtml;
import com.welvotec.library.logging.Log;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;
import com.solvalor.barcelona.activities.IndexFragmentWrapperActivity;
import com.solvalor.barcelona.ads.DFPAd;
import com.solvalor.barcelona.analytics.NavigationContext;
import com.solvalor.barcelona.feed.adapters.MediaClickDispatcher;
import com.solvalor.barcelona.layout.cells.gallery.GalleryPreviewView;
import com.solvalor.barcelona.layout.cells.gallery.GalleryPreviewViewNativeViewFactory;
import com.solvalor.barcelona.layout.cells.gallery.GalleryPreviewViewNativeViewProvider;
import com.solvalor.barcelona.persistence.StoryDetailContent;
import com.solvalor.barcelona.persistence.model.AppConfig;
import com.solvalor.barcelona.persistence.model.Author;
import com.solvalor.barcelona.persistence.model.Content;
import com.solvalor.barcelona.persistence.model.ImageContentElement;
import com.solvalor.barcelona.persistence.model.MediaContentElement;
import com.solvalor.barcelona.persistence.model.MediaContentListProvider;
import com.solvalor.barcelona.persistence.model.StoryTag;
import com.solvalor.barcelona.persistence.model.SunshineGirl;
import com.solvalor.barcelona.persistence.model.VideoContentElement;
import com.solvalor.barcelona.propertyManager.ColorRef;
import com.solvalor.barcelona.propertyManager.FontRef;
import com.solvalor.barcelona.propertyManager.FontSizeRef;
import com.solvalor.barcelona.propertyManager.IntegerRef;
import com.solvalor.barcelona.util.BarcelonaImageView;
import com.solvalor.barcelona.util.FontSizeChanger;
import com.solvalor.barcelona.util.JWEventsListener;
import com.solvalor.barcelona.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class NativeViewManager {


    /**
     * Pairs a gallery NativeView with the object that dispatches clicks on its media, so callers
     * can wire up clicks without searching the view tree. The dispatcher is null whenever the
     * gallery view was not built.
     */
    public static class GalleryPreviewNativeViewWithMediaClickDispatcher {
        public GalleryPreviewNativeViewWithMediaClickDispatcher(NativeView nativeView, MediaClickDispatcher mediaClickDispatcher) {
            this.nativeView = nativeView;
            this.mediaClickDispatcher = mediaClickDispatcher;
        }

        public final NativeView nativeView;
        public final MediaClickDispatcher mediaClickDispatcher;
    }

    /**
     * Delegates all gallery work to the provider that GalleryPreviewViewNativeViewFactory selects
     * for this story. The provider is first fed the story's content, then given its category
     * styling and the top margin. The provider's container becomes the native view, and its
     * preview view becomes the click dispatcher.
     */
    public static GalleryPreviewNativeViewWithMediaClickDispatcher cellGalleryPreviewNativeView(StoryDetailContent storyDetailContent, int topMargin, HybridWebView hybridWebView) {
        // Create a unique holder name for this NativeView that is different than any other holder name we create
        String holderName = UUID.randomUUID().toString();
        ViewGroup cellView = null;
        MediaClickDispatcher mediaClickDispatcher = null;

        // A null Locale tells String.format to apply no localization, so the holder name is
        // inserted exactly as generated. The same name goes into the div attribute and into the
        // NativeView, which is what pairs the placeholder with the view.
        String holderViewHTML = String.format((Locale) null, "<div data-msd-native-view-holder-name=\"%s\"></div>", holderName);

        LayoutInflater inflater = LayoutInflater.from(hybridWebView.getContext());
        if( null != inflater) {

            // The provider is created and used only inside the inflater check, so a null inflater
            // leaves both the container and the dispatcher null in the returned pair.
            GalleryPreviewViewNativeViewProvider galleryPreviewViewNativeViewProvider = new GalleryPreviewViewNativeViewFactory(hybridWebView).getGalleryPreviewViewNativeViewProvider(storyDetailContent);
            galleryPreviewViewNativeViewProvider.configureGalleryPreviewForMediaContentListProvider(storyDetailContent.getContent());
            galleryPreviewViewNativeViewProvider.applyStoryCategoryStyling(storyDetailContent, topMargin);
            // The preview view is stored as a MediaClickDispatcher, so it must implement that
            // type.
            mediaClickDispatcher = galleryPreviewViewNativeViewProvider.getGalleryPreviewView();
            cellView = galleryPreviewViewNativeViewProvider.getGalleryPreviewContainer();

        }

        return new GalleryPreviewNativeViewWithMediaClickDispatcher(
                new NativeView(holderName, cellView, holderViewHTML, NativeView.NativeViewLayoutOptions.UseNativeViewSize), mediaClickDispatcher);
    }

    /**
     * Builds the byline block: headline, then one line per author, then an optional last-modified
     * timestamp. All of them go into the container nested inside the byline RelativeLayout. The
     * timestamp is not added when the content is a SunshineGirl.
     */
    public static NativeView storyDetailBylineNativeView(StoryDetailContent storyDetailContent, HybridWebView hybridWebView) {
        Content content = storyDetailContent.getContent();

        // Create a unique holder name for this NativeView that is different than any other holder name we create
        String holderName = UUID.randomUUID().toString();
        String holderViewHTML = String.format((Locale) null, "<div data-msd-native-view-holder-name=\"%s\"></div>", holderName);

        ViewGroup storyDetailBylineView = null;

        LayoutInflater inflater = LayoutInflater.from(hybridWebView.getContext());
        if( null != inflater) {
            // The view root is the thing that is inflated, but we store it as a view group so when we
            // add it to the native view we know if we're adding it as it's own node in the DOM (if root
            // view is not a ViewGroup) or adding it as a child object of the holder (if the root view
            // is of ViewGroup type)
            storyDetailBylineView = (ViewGroup)inflater.inflate(R.layout.cell_story_detail_byline, hybridWebView, false);

            TextView headlineTextView = storyDetailBylineView.findViewById(R.id.cell_story_detail_byline_title_textview);
            BarcelonaImageView authorImageView = storyDetailBylineView.findViewById(R.id.cell_story_detail_byline_author_imageview);
            // Looks up the author and timestamp container through its parent RelativeLayout. New
            // lines are appended here in order, so authors always appear above the timestamp.
            LinearLayout bylineTextLayout = storyDetailBylineView.<RelativeLayout>findViewById(R.id.cell_story_detail_byline_layout).findViewById(R.id.cell_story_detail_byline_layout_container);

            headlineTextView.setText(content.getHeadline());
            headlineTextView.setTextColor(Util.swapColoursForMode(ColorRef.STORY_DETAIL_HEADLINE.get(), Color.WHITE));
            headlineTextView.setTypeface(FontRef.STORY_DETAIL_HEADLINE.get());
            headlineTextView.setTextSize(FontSizeRef.STORY_DETAIL_HEADLINE.get());

            // Both branches remove the author image, so the text block is always re-anchored under
            // the headline. Only the non-SunshineGirl branch adds author names and a timestamp.
            if (content instanceof SunshineGirl){
                //@todo add author image on sunshine girl
                removeAuthorImageFromBylineLayout(storyDetailBylineView);

            } else {
                removeAuthorImageFromBylineLayout(storyDetailBylineView);

                // Each author gets a separate TextView, in the order getAuthors returns them. An
                // empty author list adds nothing and leaves the timestamp, if any, directly under
                // the headline.
                for (Author author: content.getAuthors()) {
                    TextView authorWrapper = generateAuthorTextViewForName(author.getName());
                    bylineTextLayout.addView(authorWrapper);
                }

                if (content.getModifiedOn().isPresent()){
                    // Dates are parsed in UTC; the timestamp shows the device's own time.
                    DateTime modifiedDate = content.getModifiedOn().get().withZone(DateTimeZone.getDefault());
                    // Locale.CANADA fixes the month abbreviation and the AM/PM marker regardless
                    // of the device language. The pattern depends on the month, as
                    // buildDateFormatPattern shows.
                    DateTimeFormatter formatter = DateTimeFormat.forPattern(buildDateFormatPattern(modifiedDate)).withLocale(Locale.CANADA);
                    // The timestamp and author views are created from the application context
                    // rather than the inflater's context.
                    TextView timestampWrapper = new TextView(BarcelonaApplication.getApplication().getApplicationContext());
                    timestampWrapper.setText(formatter.print(modifiedDate));
                    timestampWrapper.setTextColor(Util.swapColoursForMode(ColorRef.STORY_DETAIL_TIMESTAMP.get(), Color.WHITE));
                    timestampWrapper.setTypeface(FontRef.STORY_DETAIL_TIMESTAMP.get());
                    timestampWrapper.setTextSize(FontSizeRef.STORY_DETAIL_TIMESTAMP.get());
                    bylineTextLayout.addView(timestampWrapper);
                }
            }
        }

        return new NativeView(holderName, storyDetailBylineView, holderViewHTML, NativeView.NativeViewLayoutOptions.UseNativeViewSize);
    }

    /**
     * Wraps an already-built DFP ad view. No inflation happens here, so this method does not
     * depend on a LayoutInflater.
     */
    public static NativeView smallAd(DFPAd smallAd) {
        String uuid = UUID.randomUUID().toString();
        // The "ad-" prefix, together with the barcelona-native-ad class on the div, marks this
        // placeholder as an ad holder rather than a content holder.
        String holderName = String.format((Locale) null, "ad-%s", uuid);
        String holderViewHTML = String.format((Locale) null, "<div class=\"barcelona-native-ad\" data-msd-native-view-holder-name=\"%s\"></div>", holderName);

        ViewGroup ad = smallAd.getAdView();

        // AbsoluteLayout params sized to wrap content at x=0 and y=0. They replace any layout
        // params the ad view carried before.
        ViewGroup.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                0,
                0);//x,y position

        ad.setLayoutParams(layoutParams);

        return new NativeView(holderName, ad, holderViewHTML, NativeView.NativeViewLayoutOptions.UseNativeViewSize);
    }

    /**
     * Lays out related-topic buttons in a FlexboxLayout. Up to three come from the main category
     * path, then story tags fill the remaining slots up to MAX_TOPIC_BUTTONS.
     */
    public static NativeView relatedTopics(StoryDetailContent storyDetailContent, HybridWebView hybridWebView, NavigationContext navigationContext) {

        // The cap counts category and tag buttons together. If the category path gives 3 buttons,
        // at most 3 tags are shown; if it gives 1, up to 5 tags are shown.
        final int MAX_TOPIC_BUTTONS = 6;
        Content content = storyDetailContent.getContent();
        Button relatedTopicButton;

        // Create a unique holder name for this NativeView that is different than any other holder name we create
        String holderName = UUID.randomUUID().toString();
        String holderViewHTML = String.format((Locale) null, "<div data-msd-native-view-holder-name=\"%s\" class=\"barcelona-related-topics\"></div>", holderName);

        ViewGroup relatedTopicsView = null;

        LayoutInflater inflater = LayoutInflater.from(hybridWebView.getContext());
        if( null != inflater) {
            relatedTopicsView = (ViewGroup)inflater.inflate(R.layout.cell_related_topics, hybridWebView, false);

            TextView titleText = relatedTopicsView.findViewById(R.id.cell_related_topics_text_view);
            titleText.setTypeface(FontRef.STORY_DETAIL_RELATED_TOPICS_HEADER.get());
            titleText.setTextSize(FontSizeRef.STORY_DETAIL_RELATED_TOPICS_HEADER.get());
            titleText.setTextColor(Util.swapColoursForMode(ColorRef.STORY_DETAIL_RELATED_TOPICS_HEADER.get(), Color.WHITE));
            
            FlexboxLayout flexboxLayout = relatedTopicsView.findViewById(R.id.cell_related_topics_flexbox_layout);

            Optional<List<StoryTag>> storyTags = content.getTags();

            int buttonsAdded = 0;
            // Takes the non-empty segments of the main category path. For example, "/news/local/"
            // gives "news" and "local", which become two buttons here.
            Iterator<String> categoriesForStoryDetailContent =  getRelatedTopicsCategoriesForStoryDetailContent(content).iterator();
            while (buttonsAdded < 3 && categoriesForStoryDetailContent.hasNext()) {
                String category = categoriesForStoryDetailContent.next();
                // The button is inflated with relatedTopicsView as its parent but is not attached.
                // It is attached explicitly to the flexbox further down, and
                // configureRelatedTopicButton replaces its layout params with plain WRAP_CONTENT
                // ones.
                relatedTopicButton = (Button) inflater.inflate(R.layout.button_related_topics, relatedTopicsView, false);
                // The label is capitalized for display, but the click listener receives the raw
                // path segment, so the category search uses the segment exactly as stored.
                configureRelatedTopicButton(relatedTopicButton, Util.capFirstLetterOfEachWordInString(category));
                configureOnClickListenerForRelatedCategoryButton(relatedTopicButton, category, inflater, navigationContext);
                flexboxLayout.addView(relatedTopicButton);
                buttonsAdded++;
            }

            // Tags are optional. When they are absent, only the category buttons appear, and an
            // empty path plus no tags leaves an empty flexbox under the header.
            if (storyTags.isPresent()){
                Iterator<StoryTag> tagIterator = storyTags.get().iterator();

                while (buttonsAdded < MAX_TOPIC_BUTTONS && tagIterator.hasNext()) {
                    StoryTag storyTag = tagIterator.next();
                    relatedTopicButton = (Button) inflater.inflate(R.layout.button_related_topics, relatedTopicsView, false);
                    // Tag buttons use the tag name unchanged, both for the label and for the
                    // search started on click.
                    configureRelatedTopicButton(relatedTopicButton, storyTag.getName());
                    configureOnClickListenerForRelatedTagButton(relatedTopicButton, storyTag.getName(), inflater, navigationContext);
                    // add button to inflated view
                    flexboxLayout.addView(relatedTopicButton);

                    buttonsAdded++;
                }
            }
        }

        return new NativeView(holderName, relatedTopicsView, holderViewHTML, NativeView.NativeViewLayoutOptions.UseNativeViewSize);
    }
    /**
     * Always takes the native-view branch of NativeViewOrHtml, even when the video header carries
     * no player view.
     */
    public static NativeViewOrHtml videoElementNativeViewOrHtml(VideoContentElement videoContentElement, HybridWebView hybridWebView) {
        return new NativeViewOrHtml(videoHeaderNativeView(videoContentElement, hybridWebView));
    }
    /**
     * Chooses the player from the element's origin. With an id and origin "jwplayer" it uses JW
     * Player; with an id and any other or absent origin it uses YouTube. Without an id, or when
     * the player layout fails to inflate, the NativeView holds only the placeholder.
     */
    public static NativeView videoHeaderNativeView(VideoContentElement videoElement, HybridWebView hybridWebView) {

        // Create a unique holder name for this NativeView that is different than any other holder name we create
        String holderName = UUID.randomUUID().toString();
        String holderViewHTML = String.format((Locale) null, "<div data-msd-native-view-holder-name=\"%s\"></div>", holderName);

        ViewGroup videoPlayerView = null;

        LayoutInflater inflater = LayoutInflater.from(hybridWebView.getContext());
        if (null != inflater) {
            Optional<String> videoID = videoElement.getOriginId();
            Optional<String> originCMS = videoElement.getOriginCMS();
            AppConfig appConfig = AppConfig.readCachedAppConfig();

            // Guava's Optional.equals compares the contained values, so this branch matches only
            // an origin exactly equal to "jwplayer". Case differs means the element falls through
            // to the YouTube branch.
            if (videoID.isPresent() && originCMS.isPresent() && originCMS.equals(Optional.of("jwplayer"))) {
                try {
                    videoPlayerView = (ViewGroup)inflater.inflate(R.layout.cell_story_detail_video_jwplayer, hybridWebView, false);

                } catch (InflateException ex){
                    // Records the inflation failure in Crashlytics and the log. It then returns
                    // early, skipping the sizing step below.
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    Log.e("JWPlayer inflate exception: %s", ex);
                    return new NativeView(holderName, null, holderViewHTML, NativeView.NativeViewLayoutOptions.UseNativeViewSize);
                }

                // Without a "jwplayer_api_key" entry in the cached config, the inflated JW layout
                // is still returned and sized, but no license, controls or media are set up.
                if (appConfig.getKeys().containsKey("jwplayer_api_key")) {
                    LicenseUtil licenseUtil = new LicenseUtil();
                    // The license key is applied before the player is fetched from the view and
                    // set up.
                    licenseUtil.setLicenseKey(hybridWebView.getContext(), appConfig.getKeys().get(("jwplayer_api_key")));
                    JWPlayerView playerView = videoPlayerView.findViewById(R.id.jw_player);
                    JWPlayer jwplayer = playerView.getPlayer();

                    // The custom control bar is added to the player's friendly ad-obstruction list
                    // and also serves as a tap target.
                    View controlBar = videoPlayerView.findViewById(R.id.custom_controlbar);
                    List<View> friendlyObstructions = jwplayer.getFriendlyAdObstructions();
                    friendlyObstructions.add(controlBar);

                    // A tap starts playback in any state other than PLAYING, such as paused, idle
                    // or complete, and pauses only while the player is actually playing.
                    controlBar.setOnClickListener((View v) -> {
                        if (jwplayer != null) {
                            if (jwplayer.getState() != PlayerState.PLAYING) {
                                jwplayer.play();
                            } else {
                                jwplayer.pause();
                            }
                        }
                    });

                    // Builds the JW Player delivery playlist URL for this media id. The player
                    // loads it as a playlist rather than as a single file.
                    String mediaURL =  String.format("https://cdn.jwplayer.com/v2/media/%s", videoID.get());

                    // Pre-roll ads need two things: the element must be flagged as monetized (an
                    // absent flag counts as false), and the config must hold a "google_ima_tag".
                    // With the flag set but no tag, no ad break is scheduled.
                    boolean monetizeThisTime = videoElement.isMonetized().or(false) && appConfig.getKeys().containsKey("google_ima_tag");
                    List<AdBreak> schedule = new ArrayList<>();
                    if (monetizeThisTime) {
                        schedule.add(new AdBreak.Builder()
                                .tag(appConfig.getKeys().get("google_ima_tag"))
                                .offset("pre").build());
                    }
                    // When the video is not monetized, the schedule is empty, so the IMA config is
                    // still built but has no breaks.
                    ImaAdvertisingConfig adConfig = new ImaAdvertisingConfig.Builder()
                            .schedule(schedule)
                            .build();

                    PlayerConfig playerConfig = new PlayerConfig.Builder()
                            .playlistUrl(mediaURL)
                            .advertisingConfig(adConfig)
                            .build();
                    // Chunkless preparation is enabled on the ExoPlayer settings before setup, so
                    // it applies to the media loaded by the config.
                    jwplayer.getExoPlayerSettings().enableChunkLessPreparation();
                    jwplayer.setup(playerConfig);


                    //force setup of events receiver
                    JWEventsListener receiver = new JWEventsListener(jwplayer);
                }
            } else if (videoID.isPresent()) {
                //Not JW player, treat as youtube
                try {
                    // Reached for any element that has an id and an origin other than "jwplayer",
                    // including one with no origin at all.
                    videoPlayerView = (ViewGroup)inflater.inflate(R.layout.cell_story_detail_video_youtube, hybridWebView, false);

                } catch (InflateException ex){
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    Log.e("Youtube player inflate exception: %s", ex);
                    return new NativeView(holderName, null, holderViewHTML, NativeView.NativeViewLayoutOptions.UseNativeViewSize);
                }

                YouTubePlayerView youTubePlayerView = videoPlayerView.findViewById(R.id.youtube_player_view);

                //code to load video in view (so this is after you've inflated)
                youTubePlayerView.initialize( new AbstractYouTubePlayerListener() {
                                   @Override
                                   public void onReady(final YouTubePlayer youTubePlayer) {
                                       youTubePlayer.cueVideo(videoID.get(), 0);
                                   }

                                   @Override
                                   public void onError(final YouTubePlayer youTubePlayer, PlayerConstants.PlayerError error) {
                                       // Player errors are wrapped in an Error carrying the enum's
                                       // text, so they show up in Crashlytics as non-fatal
                                       // reports.
                                       FirebaseCrashlytics.getInstance().recordException(new Error(String.valueOf(error)));
                                       Log.e(String.valueOf(error));
                                   }
                });
            }

            // The view is null when the element has no id, and sizing would fail without the
            // wrapper, so only inflated players are resized.
            if (videoPlayerView != null) {
                updateVideoSize(videoPlayerView);
            }

        } else {
            FirebaseCrashlytics.getInstance().recordException(new Error("Unable to add video player due to a null inflater. Content may not render as expected"));
            Log.e("Unable to add video player due to a null inflater. Content may not render as expected");

        }


        return new NativeView(holderName, videoPlayerView, holderViewHTML, NativeView.NativeViewLayoutOptions.UseNativeViewSize);
    }

    /**
     * Sets the player wrapper's width to the full screen width minus 32dp. For example, on a 1080
     * px wide screen where 32dp is 96 px, the wrapper becomes 984 px wide. The width comes from
     * the system display metrics, not from the web view.
     */
    private static void updateVideoSize(ViewGroup videoPlayerView){
        View wrapper = videoPlayerView.findViewById(R.id.video_player_wrapper);
        int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        float margin = Util.pixelsFromDp(32);
        ViewGroup.LayoutParams layoutParams = wrapper.getLayoutParams();
        layoutParams.width = Math.round(screenWidth-margin);
        wrapper.setLayoutParams(layoutParams);

    }

    /**
     * Builds an embedded gallery or single image from a media list. It returns the view together
     * with its GalleryPreviewView, which doubles as the click dispatcher.
     */
    public static GalleryPreviewNativeViewWithMediaClickDispatcher  mediaContentListProviderNativeView(MediaContentListProvider mediaContentElements, HybridWebView hybridWebView,
                                     StoryDetailContent storyDetailContent) {

        // Create a unique holder name for this NativeView that is different than any other holder name we create
        String holderName = UUID.randomUUID().toString();
        String holderViewHTML = String.format((Locale) null, "<div data-msd-native-view-holder-name=\"%s\" class=\"gallery-chunk\"></div>", holderName);

        ViewGroup galleryView = null;
        MediaClickDispatcher mediaClickDispatcher = null;
        LayoutInflater inflater = LayoutInflater.from(hybridWebView.getContext());
        if( null != inflater) {
            // The view root is the thing that is inflated, but we store it as a view group so when we
            // add it to the native view we know if we're adding it as it's own node in the DOM (if root
            // view is not a ViewGroup) or adding it as a child object of the holder (if the root view
            // is of ViewGroup type)
            galleryView = (LinearLayout)inflater.inflate(Util.paperIsTabloid() ? R.layout.cell_story_detail_embedded_image_media_tabloid : R.layout.cell_story_detail_embedded_image_media, hybridWebView, false);
            // Assumes the gallery preview is the first child of the PercentFrameLayout. A
            // different first child in the layout makes this cast fail.
            GalleryPreviewView galleryPreviewView = (GalleryPreviewView)((PercentFrameLayout)galleryView.findViewById(R.id.cell_story_detail_embedded_image_media_gallery_preview_view)).getChildAt(0);
            configureGalleryPreviewForMediaContentListProvider(galleryPreviewView, mediaContentElements, storyDetailContent);
            mediaClickDispatcher = galleryPreviewView;

        } else {
            Log.d("Unable to inflate embedded gallery preview due to a null inflater. Content may not render as expected");
        }

        // TODO - why are we checking for single media here?
        if (galleryView != null && mediaContentElements.getAllMedia().size() == 1) {
            configureImageCaptionTextView(mediaContentElements, galleryView.findViewById(R.id.cell_story_detail_embedded_image_media_caption_text_view));
        }

        return new GalleryPreviewNativeViewWithMediaClickDispatcher(
                new NativeView(holderName, galleryView, holderViewHTML, NativeView.NativeViewLayoutOptions.UseNativeViewSize), mediaClickDispatcher);
    }

    /**
     * Sizes the preview inside its PercentFrameLayout before loading media. Width always matches
     * the parent, and height depends on the paper and on whether there is any media.
     */
    private static void configureGalleryPreviewForMediaContentListProvider(GalleryPreviewView galleryPreviewView,
                                                                           MediaContentListProvider mediaContentListProvider, StoryDetailContent story) {
        List<MediaContentElement> mediaList = mediaContentListProvider.getAllMedia();

        PercentFrameLayout.LayoutParams layoutParams = (PercentFrameLayout.LayoutParams)galleryPreviewView.getLayoutParams();
        layoutParams.width = PercentFrameLayout.LayoutParams.MATCH_PARENT;
        // On Post papers, media gets a 1.33 width-to-height ratio. For example, a 984 px wide
        // preview becomes about 740 px tall. An empty list hides the preview entirely.
        if (Util.paperIsPost()){
            if (!mediaList.isEmpty()) {
                // Height 0 leaves the height to the percent layout's aspect ratio, which derives
                // it from the width.
                layoutParams.height = 0;
                layoutParams.getPercentLayoutInfo().aspectRatio = 1.33f;
                galleryPreviewView.setVisibility(View.VISIBLE);
            } else {
                layoutParams.height = 0;
                galleryPreviewView.setVisibility(View.GONE);
            }
        } else {
            if (!mediaList.isEmpty()) {
                // For SunshineGirl, the outer params keep their layout height, and only the
                // full-size image inside the preview is set to match the width and wrap its
                // height.
                if (story instanceof SunshineGirl) {

                    BarcelonaImageView fullImageView = galleryPreviewView.findViewById(R.id.gallery_preview_view_full_image);
                    fullImageView.setLayoutParams(new PercentFrameLayout.LayoutParams(PercentFrameLayout.LayoutParams.MATCH_PARENT,
                            PercentFrameLayout.LayoutParams.WRAP_CONTENT));

                } else {

                    layoutParams.height = 0;
                    layoutParams.getPercentLayoutInfo().aspectRatio = 1.33f;
                }

            } else {
                // On other papers, an empty media list keeps a fixed 40dp strip visible instead of
                // hiding the preview.
                layoutParams.height = Util.pixelsFromDp(40);
            }
        }
        // Media is loaded only after the layout params are set, for every branch, including the
        // empty and hidden cases.
        galleryPreviewView.configureForMedia(mediaContentListProvider, false, false, false, false);
    }

    /**
     * "MMM." adds a period after the abbreviated month, e.g. "Jun. 05, 3:07 PM". May is written
     * out in full, so it gets no period: "May 05, 3:07 PM". "h" is the 1-12 hour, so 12:30 prints
     * as "12:30 PM".
     */
    private static String buildDateFormatPattern(DateTime dateTime){
        // Joda's monthOfYear runs from 1 to 12, so 5 is May.
        Boolean isMay = (dateTime.monthOfYear().get() == 5);
        return isMay ?  "MMM dd, h:mm a" :  "MMM. dd, h:mm a";
    }

    /**
     * Returns the category path split on "/", with empty segments dropped. Leading, doubled and
     * trailing slashes therefore produce no blank buttons. A missing path yields an empty list.
     */
    private static List<String> getRelatedTopicsCategoriesForStoryDetailContent(Content content) {
        Optional<String> path = content.getMainCategory().getPath();

        if (!path.isPresent()) {
            return new ArrayList<>();
        }

        // String.split already drops trailing empty strings. The filter removes the leading empty
        // string a path starting with "/" produces, and any empty string between doubled slashes.
        return FluentIterable.from(
                path.get().split("/")
        )
                .filter(section -> !section.isEmpty())
                .toList();
    }

    /**
     * Gives every topic button the same size, text style and bordered background, and returns the
     * same button for convenience.
     */
    private static Button configureRelatedTopicButton(Button relatedTopicsButton, String name) {
        relatedTopicsButton.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        relatedTopicsButton.setText(name);
        relatedTopicsButton.setTextColor(ColorRef.STORY_DETAIL_RELATED_TOPICS_CELL_TEXT.get());
        relatedTopicsButton.setTextSize(FontSizeRef.STORY_DETAIL_RELATED_TOPICS_CELL.get());
        relatedTopicsButton.setTypeface(FontRef.STORY_DETAIL_RELATED_TOPICS_CELL.get());
        applyRelatedTopicsButtonBorder(relatedTopicsButton);
        return relatedTopicsButton;
    }

    private static void configureOnClickListenerForRelatedTagButton(Button relatedTopicsButton, final String tag, final LayoutInflater inflater, final NavigationContext navigationContext) {
        relatedTopicsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Starts a tag search from the inflater's context, with 0 as the third argument
                // and the caller's navigation context wrapped in an Optional.
                Intent intent = IndexFragmentWrapperActivity.createIntentForTagSearch(inflater.getContext(), tag, 0, Optional.of(navigationContext));
                inflater.getContext().startActivity(intent);
            }
        });
    }

    private static void configureOnClickListenerForRelatedCategoryButton(Button relatedTopicsButton, final String category, final LayoutInflater inflater, final NavigationContext navigationContext) {
        relatedTopicsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Same as the tag listener, except that it builds a category-search intent from
                // the raw path segment.
                Intent intent = IndexFragmentWrapperActivity.createIntentForCategorySearch(inflater.getContext(), category, 0, Optional.of(navigationContext));
                inflater.getContext().startActivity(intent);
            }
        });
    }

    /**
     * Both states share the corner radius, stroke width and stroke colour, converted from dp. Only
     * the fill differs, so a press changes just the background colour.
     */
    private static void applyRelatedTopicsButtonBorder(Button button) {
        GradientDrawable defaultBorder = new GradientDrawable();
        defaultBorder.setShape(GradientDrawable.RECTANGLE);
        defaultBorder.setCornerRadius(Util.pixelsFromDp(IntegerRef.STORY_DETAIL_RELATED_TOPICS_CELL_BORDER_RADIUS.get()));
        defaultBorder.setStroke(Util.pixelsFromDp(IntegerRef.STORY_DETAIL_RELATED_TOPICS_CELL_BORDER_WIDTH.get()), ColorRef.STORY_DETAIL_RELATED_TOPICS_CELL.get());
        defaultBorder.setColor(ColorRef.STORY_DETAIL_RELATED_TOPICS_CELL_BACKGROUND.get());

        GradientDrawable selectedBorder = new GradientDrawable();
        selectedBorder.setShape(GradientDrawable.RECTANGLE);
        selectedBorder.setCornerRadius(Util.pixelsFromDp(IntegerRef.STORY_DETAIL_RELATED_TOPICS_CELL_BORDER_RADIUS.get()));
        selectedBorder.setStroke(Util.pixelsFromDp(IntegerRef.STORY_DETAIL_RELATED_TOPICS_CELL_BORDER_WIDTH.get()), ColorRef.STORY_DETAIL_RELATED_TOPICS_CELL.get());
        selectedBorder.setColor(ColorRef.STORY_DETAIL_RELATED_TOPICS_CELL_SELECTED.get());

        StateListDrawable borderStateList = new StateListDrawable();
        // StateListDrawable uses the first entry whose states match. The empty state set matches
        // everything, so it must come after the pressed entry, or the pressed look would never
        // show.
        borderStateList.addState(new int[] { android.R.attr.state_pressed },  selectedBorder);
        borderStateList.addState(new int[0],  defaultBorder);

        button.setBackground(borderStateList);
    }

    /**
     * Takes the author image out of the byline layout and re-anchors the text block below the
     * headline, aligned with its left edge.
     */
    private static void removeAuthorImageFromBylineLayout(ViewGroup storyDetailByline) {
        TextView headlineTextView = storyDetailByline.findViewById(R.id.cell_story_detail_byline_title_textview);
        ImageView authorImageView = storyDetailByline.findViewById(R.id.cell_story_detail_byline_author_imageview);
        RelativeLayout bylineTextLayout = storyDetailByline.findViewById(R.id.cell_story_detail_byline_layout);

        storyDetailByline.removeView(authorImageView);

        // New params replace the text layout's previous ones, so any margins or rules from the XML
        // are dropped. Only the two headline rules remain.
        RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, headlineTextView.getId());
        textLayoutParams.addRule(RelativeLayout.BELOW, headlineTextView.getId());
        bylineTextLayout.setLayoutParams(textLayoutParams);
    }

    /**
     * Builds one author line. The 3dp bottom padding spaces stacked author names and the timestamp
     * that follows.
     */
    private static TextView generateAuthorTextViewForName(String name) {
        TextView authorTextView = new TextView(BarcelonaApplication.getApplication().getApplicationContext());
        authorTextView.setText(name);
        authorTextView.setTextColor(Util.swapColoursForMode(ColorRef.STORY_DETAIL_BYLINE_AUTHOR.get(), Color.WHITE));
        authorTextView.setTypeface(FontRef.STORY_DETAIL_BYLINE_AUTHOR.get());
        authorTextView.setTextSize(FontSizeRef.STORY_DETAIL_BYLINE_AUTHOR.get());
        authorTextView.setPadding(0, 0, 0, Util.pixelsFromDp(3));
        return authorTextView;
    }

    /**
     * Fills the caption from the first media element, but only when it is an image with a caption
     * or credit. Otherwise the caption view keeps its layout state.
     */
    private static void configureImageCaptionTextView(MediaContentListProvider mediaContentListProvider, TextView imageCaptionTextView) {
        MediaContentElement mediaContentElement = mediaContentListProvider.getAllMedia().get(0);

        if (mediaContentElement instanceof ImageContentElement) {
            ImageContentElement imageContentElement = (ImageContentElement) mediaContentElement;
            Optional<String> caption = imageContentElement.getCaption();
            Optional<String> credit = imageContentElement.getCredit();

            // A caption and credit that are present but empty still pass this check. They produce
            // empty text, and the view is still made visible.
            if (caption.isPresent() || credit.isPresent()) {
                StringBuilder sb = new StringBuilder();
                String captionString = caption.or("");
                String creditString = credit.or("");

                // With both parts present, the text is "caption credit." For a caption alone it is
                // just the caption, and for a credit alone it is "credit." The trim removes any
                // surrounding whitespace the parts carried.
                if (!captionString.isEmpty()) {
                    sb.append(captionString);

                    if (!creditString.isEmpty()) {
                        sb.append(" ").append(creditString).append(".");
                    }
                } else if (!creditString.isEmpty()) {
                    sb.append(creditString).append(".");
                }

                imageCaptionTextView.setText(sb.toString().trim());
                imageCaptionTextView.setTextColor(ColorRef.STORY_DETAIL_IMAGE_CAPTION.get());
                imageCaptionTextView.setTypeface(FontRef.STORY_DETAIL_IMAGE_CAPTION.get());
                imageCaptionTextView.setTextSize(FontSizeRef.STORY_DETAIL_IMAGE_CAPTION.get());
                // The caption is expected to sit directly in a LinearLayout, because its params
                // are cast to LinearLayout.LayoutParams before the 15dp side and 5dp top margins
                // are set.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageCaptionTextView.getLayoutParams();
                layoutParams.setMargins(Util.pixelsFromDp(15), Util.pixelsFromDp(5), Util.pixelsFromDp(15), 0);
                imageCaptionTextView.setLayoutParams(layoutParams);
                imageCaptionTextView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Wraps the inline font-size changer from FontSizeChanger in a NativeView. The flags and the
     * size offset are passed through unchanged, together with the caption string, colours and font
     * for the changer. Unlike the other builders, it uses a plain WebView's context.
     */
    public static NativeView fontSizeChangeView(final WebView webView, Boolean showsymbols, int sizeOffset, Boolean fontSizeAvailable, Boolean showTooltip, Boolean userLandscape) {
        // Create a unique holder name for this NativeView that is different than any other holder name we create
        String holderName = UUID.randomUUID().toString();
        String holderViewHTML = String.format((Locale) null, "<div data-msd-native-view-holder-name=\"%s\"></div>", holderName);

        LayoutInflater inflater = LayoutInflater.from(webView.getContext());

        ViewGroup fontSelectorView = null;
        if (inflater != null) {
            fontSelectorView = FontSizeChanger.getInlineFontChangerView(inflater,
                                                                        webView,
                                                                        ColorRef.SETTINGS_FONT_SIZE_SELECTED_BACKGROUND.get(),
                                                                        ColorRef.SETTINGS_FONT_SIZE_UNSELECTED_BACKGROUND.get(),
                                                                        showsymbols,
                                                                        webView.getContext().getResources().getString(R.string.inline_font_size_changer_caption),
                                                                        FontRef.CTA_TITLE_LABEL.get(),
                                                                        ColorRef.STORY_DETAIL_HEADLINE.get(),
                                                                        FontSizeRef.CTA_TITLE_LABEL.get(),
                                                                        sizeOffset,
                                                                        fontSizeAvailable,
                                                                        showTooltip,
                                                                        userLandscape);
        }

        return new NativeView(holderName,
                              fontSelectorView,
                              holderViewHTML,
                              NativeView.NativeViewLayoutOptions.UseNativeViewSize);
    }
}
