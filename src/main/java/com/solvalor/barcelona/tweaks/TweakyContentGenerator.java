/*
 * Builds Story objects and gallery sources from fixed values, driven by tweak settings read from
 * the default SharedPreferences. getTweakyContent checks one boolean preference per story variant
 * and calls a builder for each one that is on. Every builder fills a Story from shared helpers for
 * text, image, video, gallery and featured media, then writes it synchronously into the stored
 * collection for the main section's list before returning it. The static storyId counter is shared
 * by all builders, so ids follow call order. tweakedGallerySource separately swaps a
 * MediaCollectionSource for one that always fails or one that inserts extra video elements,
 * depending on two more preferences.
 */
package com.solvalor.barcelona.tweaks;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.welvotec.library.logging.Log;
import com.solvalor.barcelona.BarcelonaApplication;
import com.solvalor.barcelona.R;
import com.solvalor.barcelona.mediaDetail.MediaCollectionSource;
import com.solvalor.barcelona.persistence.CollectionFactoryResult;
import com.solvalor.barcelona.persistence.DatabaseManager;
import com.solvalor.barcelona.persistence.ParsedCollectionMetadata;
import com.solvalor.barcelona.persistence.model.AppConfig;
import com.solvalor.barcelona.persistence.model.Author;
import com.solvalor.barcelona.persistence.model.Category;
import com.solvalor.barcelona.persistence.model.Content;
import com.solvalor.barcelona.persistence.model.ContentElement;
import com.solvalor.barcelona.persistence.model.FeaturedMedia;
import com.solvalor.barcelona.persistence.model.GalleryContentElement;
import com.solvalor.barcelona.persistence.model.ImageContentElement;
import com.solvalor.barcelona.persistence.model.MediaContentElement;
import com.solvalor.barcelona.persistence.model.RemoteImage;
import com.solvalor.barcelona.persistence.model.Story;
import com.solvalor.barcelona.persistence.model.StoryTag;
import com.solvalor.barcelona.persistence.model.TextContentElement;
import com.solvalor.barcelona.persistence.model.VideoContentElement;
import com.solvalor.barcelona.requests.APIManager;
import com.solvalor.barcelona.sharing.MediaSharer;
import com.solvalor.barcelona.util.Util;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.joda.time.DateTime;

/**
 * This class creates content without using networking, for the
 * purpose of testing/tweaking app behaviour under specific conditions.
 */
public class TweakyContentGenerator {

    /**
     * Source URLs for generated images. tweakyImageContentElements cycles through them by index
     * modulo the length (3), and the inline gallery in tweakyStory uses only the first.
     */
    private static String[] IMAGE_URLS = {
            "https://images.example/2018/03/sample-image-1.jpg?quality=100&strip=all",
            "https://images.example/2018/01/sample-image-2.jpg?quality=100&strip=all",
            "https://images.example/2018/03/sample-image-3.jpg?quality=100&strip=all"
    };

    /**
     * Origin ids for generated videos marked with the youtube origin CMS. tweakyYouTubeVideo picks
     * one uniformly at random per call, so the same id can appear more than once in a story.
     */
    private static String[] YOUTUBE_TWEAK_IDS = {
            "w34xSgB34vo", "7k7anW4MptU", "qzlGB3eOjlU", "yuDkDe9lwtE", "MzrbqsBNh8Q"
    };

    /**
     * Shared counter behind every generated story id. Each builder post-increments it, so across
     * all three builders the first story built in the process is tweak-story-0, the next
     * tweak-story-1, and so on.
     */
    private static int storyId = 0;

    /**
     * Returns the enabled stories in the fixed order of the checks below, one per preference that
     * is true. Every preference defaults to false, so with nothing set the list is empty. Building
     * a story also saves it to the main section collection, so each call stores new copies with
     * fresh ids.
     */
    public static ArrayList<Content> getTweakyContent() {
        ArrayList<Content> tweakyContent = new ArrayList<>();

        BarcelonaApplication app = BarcelonaApplication.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BarcelonaApplication.getApplication());

        if (prefs.getBoolean(app.getString(R.string.barcelona_tweak_inject_story_with_no_featured_media), false)) {
            tweakyContent.add(tweakyStory(false, false, false));
        }
        if (prefs.getBoolean(app.getString(R.string.barcelona_tweak_inject_story_with_featured_image), false)) {
            tweakyContent.add(tweakyStory(true, false, false));
        }
        if (prefs.getBoolean(app.getString(R.string.barcelona_tweak_inject_story_with_featured_video), false)) {
            tweakyContent.add(tweakyStory(false, true, false));
        }
        if (prefs.getBoolean(app.getString(R.string.barcelona_tweak_inject_story_with_featured_gallery), false)) {
            tweakyContent.add(tweakyStory(false, false, true));
        }
        if (prefs.getBoolean(app.getString(R.string.barcelona_tweak_inject_story_with_featured_video_and_image), false)) {
            tweakyContent.add(tweakyStory(true, true, false));
        }
        if (prefs.getBoolean(app.getString(R.string.barcelona_tweak_inject_story_with_featured_gallery_and_image), false)) {
            tweakyContent.add(tweakyStory(true, false, true));
        }
        if (prefs.getBoolean(app.getString(R.string.barcelona_tweak_inject_story_with_featured_video_and_gallery), false)) {
            tweakyContent.add(tweakyStory(false, true, true));
        }
        // Both YouTube variants are gated by this same preference key, so turning it on adds two
        // stories, the featured-video one first.
        if (prefs.getBoolean(app.getString(R.string.barcelona_tweak_inject_story_with_featured_and_inline_youTube_video), false)) {
            tweakyContent.add(tweakyYouTubeStory());
        }
        if (prefs.getBoolean(app.getString(R.string.barcelona_tweak_inject_story_with_featured_and_inline_youTube_video), false)) {
            tweakyContent.add(tweakyYouTubeStory2());
        }
        return tweakyContent;
    }

    /**
     * Builds a story whose featured media matches the three flags and whose body is eight text
     * elements, preceded by an inline gallery when gallery is true. The flags combine freely. With
     * all of them false the story still gets a present FeaturedMedia holder whose three slots are
     * all absent, not an absent Optional.
     */
    private static Story tweakyStory(boolean image, boolean video, boolean gallery) {

        Optional<URI> derivativeUri = Optional.absent();
        Optional<String> summary = Optional.absent();
        Optional<DateTime> createdTime = Optional.absent();
        // Post-increment reads the counter before bumping it. For example, with storyId at 3 this
        // id is tweak-story-3 and the next builder gets 4.
        String id = "tweak-story-" + storyId++;
        Author author = new Author("Sam Ridley", Optional.absent());
        ArrayList<Author> authors = new ArrayList<>();
        authors.add(author);
        // Each enabled flag appends a phrase that starts with a space, after a prefix that already
        // ends in one. So image plus video gives "Tweaky story with:  featured image featured
        // video", with two spaces after the colon.
        String title = "Tweaky story with: ";
        if (image) {
            title += " featured image";
        }
        if (video) {
            title += " featured video";
        }
        if (gallery) {
            title += " featured gallery with embedded gallery";
        }
        // The title says "no featured media" only when no flag is set; any combination of flags
        // skips this.
        if (!image && !video && !gallery) {
            title += " no featured media";
        }
        Optional<String> subtitle = Optional.absent();
        StoryTag tag = new StoryTag("studio-slug", "studio-tag");
        ArrayList<StoryTag> tags = new ArrayList<>();
        tags.add(tag);
        Category cat = new Category(Optional.of("category"), "tweak", Optional.of("tweak-slug"), Optional.of("/tweak"), true);
        ArrayList<Category> cats = new ArrayList<>();
        cats.add(cat);

        List<TextContentElement> textElements = tweakyTextContentElements(8);

        List<ContentElement> contentElements = new ArrayList<>();
        // The loop bound is inclusive, so the inline gallery holds six identical images, all from
        // the first URL, each with fixed 100 by 100 dimensions.
        if (gallery) {
            List<MediaContentElement> galleryImages = new ArrayList<>();
            for (int i = 0; i <= 5; i++) {
                try {
                    galleryImages.add(new ImageContentElement(Optional.of("id"), Optional.of("type"), Optional.of("originId"), Optional.of("mimeType"), Optional.<DateTime>absent(), new URI(IMAGE_URLS[0]), Optional.of("title"), Optional.of("caption"), Optional.of("description"), Optional.of("credit"), Optional.of("distributor"), Optional.of(100), Optional.of(100), Optional.<String>absent(), Optional.<String>absent(), false));
                } catch (URISyntaxException e) {
                    throw new IllegalArgumentException("Tweaky gallery story requires valid ImageContentElement URLs");
                }
            }
            contentElements.add(new GalleryContentElement(Optional.of("id"), Optional.of("galleryId"), Optional.of("title"), galleryImages));
        }
        // Text is added after the inline gallery, so the gallery is the first body element when
        // present.
        contentElements.addAll(textElements);
        Optional<FeaturedMedia> featuredMedia = Optional.of(tweakyFeaturedMedia(image, video, gallery));

        // Both time slots of the Story receive the same absent createdTime.
        Story story = new Story(derivativeUri, createdTime, createdTime, id, ImmutableList.copyOf(authors), title, summary, subtitle, Optional.of(tags), Optional.absent(), cats, contentElements, featuredMedia, Optional.of(false), Optional.of(""), Optional.of(""), Optional.of(true), Optional.of(""));

        // The save blocks until the database write finishes or fails. A failure is only logged,
        // and the story is returned either way.
        saveTweakyStoryToMainIndex(story);

        return story;
    }

    /**
     * Builds a story with video-only featured media and a body of eight text elements, four inline
     * YouTube-style videos, then eight more text elements. Each tweakyYouTubeVideo call picks its
     * own random origin id, so both the inline and the featured videos can differ between runs.
     */
    private static Story tweakyYouTubeStory() {

        Optional<URI> derivativeUri = Optional.absent();
        Optional<String> summary = Optional.absent();
        Optional<DateTime> createdTime = Optional.absent();
        String id = "tweak-story-" + storyId++;
        Author author = new Author("Pat Lorne", Optional.absent());
        ArrayList<Author> authors = new ArrayList<>();
        authors.add(author);
        String title = "Tweaky story with: " + "YouTube video";
        Optional<String> subtitle = Optional.absent();
        StoryTag tag = new StoryTag("studio-slug", "studio-tag");
        ArrayList<StoryTag> tags = new ArrayList<>();
        tags.add(tag);
        Category cat = new Category(Optional.of("category"), "tweak", Optional.of("tweak-slug"), Optional.of("/tweak"), true);
        ArrayList<Category> cats = new ArrayList<>();
        cats.add(cat);

        List<ContentElement> contentElements = new ArrayList<>();

        // Both text blocks reuse the ids twaeky-text-0 to twaeky-text-7, so the body holds each
        // text id twice.
        contentElements.addAll(tweakyTextContentElements(8));
        contentElements.add(tweakyYouTubeVideo());
        contentElements.add(tweakyYouTubeVideo());
        contentElements.add(tweakyYouTubeVideo());
        contentElements.add(tweakyYouTubeVideo());
        contentElements.addAll(tweakyTextContentElements(8));

        Optional<FeaturedMedia> featuredMedia = Optional.of(new FeaturedMedia(Optional.<ImageContentElement>absent(), Optional.<GalleryContentElement>absent(), Optional.of(tweakyYouTubeVideo())));

        Story story = new Story(derivativeUri, createdTime, createdTime, id, ImmutableList.copyOf(authors), title, summary, subtitle, Optional.of(tags), Optional.absent(), cats, contentElements, featuredMedia, Optional.of(false), Optional.of(""), Optional.of(""), Optional.of(true), Optional.of(""));

        saveTweakyStoryToMainIndex(story);

        return story;
    }

    /**
     * Same body layout as tweakyYouTubeStory (eight text, four inline videos, eight text), but
     * with a featured image instead of the featured video.
     */
    private static Story tweakyYouTubeStory2() {

        Optional<URI> derivativeUri = Optional.absent();
        Optional<String> summary = Optional.absent();
        Optional<DateTime> createdTime = Optional.absent();
        String id = "tweak-story-" + storyId++;
        Author author = new Author("Pat Lorne", Optional.absent());
        ArrayList<Author> authors = new ArrayList<>();
        authors.add(author);
        String title = "Tweaky story with: " + "Featured Image And Inline video";
        Optional<String> subtitle = Optional.absent();
        StoryTag tag = new StoryTag("studio-slug", "studio-tag");
        ArrayList<StoryTag> tags = new ArrayList<>();
        tags.add(tag);
        Category cat = new Category(Optional.of("category"), "tweak", Optional.of("tweak-slug"), Optional.of("/tweak"), true);
        ArrayList<Category> cats = new ArrayList<>();
        cats.add(cat);

        List<ContentElement> contentElements = new ArrayList<>();

        contentElements.addAll(tweakyTextContentElements(8));
        contentElements.add(tweakyYouTubeVideo());
        contentElements.add(tweakyYouTubeVideo());
        contentElements.add(tweakyYouTubeVideo());
        contentElements.add(tweakyYouTubeVideo());
        contentElements.addAll(tweakyTextContentElements(8));

        // Only the image flag is set, so the featured media holds the image built by tweakyImage
        // with id 100 and has no video or gallery.
        Optional<FeaturedMedia> featuredMedia = Optional.of(tweakyFeaturedMedia(true, false, false));

        Story story = new Story(derivativeUri, createdTime, createdTime, id, ImmutableList.copyOf(authors), title, summary, subtitle, Optional.of(tags), Optional.absent(), cats, contentElements, featuredMedia, Optional.of(false), Optional.of(""), Optional.of(""), Optional.of(true), Optional.of(""));

        saveTweakyStoryToMainIndex(story);

        return story;
    }

    /**
     * Wraps the single story in a collection result and appends it to the stored keyed model
     * collection for the main section's list id, blocking on the returned future. Both get calls
     * on the main section and its list id throw if either Optional is absent. An app config
     * without a main section list therefore fails here, before any write.
     */
    private static void saveTweakyStoryToMainIndex(Story tweakyStory) {
        String listId = AppConfig.getMainSection().get().getListId().get();

        final URI mainSectionURI = APIManager.INSTANCE.getListsURI(listId, 0);
        AsyncFunction<Void, URI> voidToMainSectionListURI = new AsyncFunction<Void, URI>() {
            @Override
            public ListenableFuture<URI> apply(Void input) throws Exception {
                return Futures.immediateFuture(mainSectionURI);
            }
        };

        // The append function is keyed by the database's formatted form of the list id.
        AsyncFunction saveStoryCollection = DatabaseManager.sharedInstance().createAsyncFunctionForAppendToKeyedModelCollection(DatabaseManager.sharedInstance().getFormattedSectionListId(listId));
        ArrayList<Story> mainIndexTweakyStories = new ArrayList<>();
        mainIndexTweakyStories.add(tweakyStory);
        CollectionFactoryResult<Story, ParsedCollectionMetadata> parsedTweakyStories = new CollectionFactoryResult<Story, ParsedCollectionMetadata>(mainIndexTweakyStories, new ParsedCollectionMetadata(0));

        try {
            // get waits on the calling thread. Any exception from apply or from the future,
            // including interruption, is caught and only logged at info level.
            saveStoryCollection.apply(parsedTweakyStories).get();
        } catch (Exception ex) {
            Log.i("Error saving tweaky story");
        }
    }

    /**
     * Produces numberOfElements plain paragraphs whose ids and text are suffixed by their index.
     * For example, 3 gives ids twaeky-text-0 to twaeky-text-2; zero or a negative count returns an
     * empty list.
     */
    private static List<TextContentElement> tweakyTextContentElements(int numberOfElements) {
        ArrayList<TextContentElement> textElements = new ArrayList<>();
        for (int i = 0; i < numberOfElements; i++) {
            String id = "twaeky-text-" + i;
            String content = "This is some test content. (" + i + ")";
            TextContentElement textContentElement = new TextContentElement(id, content, TextContentElement.ParagraphType.NONE);
            textElements.add(textContentElement);
        }
        return textElements;
    }

    /**
     * Builds a JPEG image element tagged with the given numeric id and URL, with no size, crop or
     * rendition. URI.create throws IllegalArgumentException for a malformed url, unlike the
     * checked exception thrown by the URI constructor used in tweakyStory.
     */
    private static ImageContentElement tweakyImage(int id, String url) {
        Optional<String> type = Optional.of("image");
        Optional<String> originId = Optional.of("tweaky-image-" + id);
        Optional<String> originCms = Optional.absent();
        Optional<String> mimeType = Optional.of("image/jpeg");
        Optional<DateTime> lastModified = Optional.absent();
        URI sourceUrl = URI.create(url);
        Optional<String> title = Optional.of("Tweaky image title");
        Optional<String> caption = Optional.of("Tweaky image caption");
        Optional<String> description = Optional.of("Tweaky image description");
        Optional<String> credit = Optional.of("Tweaky image credit");
        Optional<String> distributor = Optional.of("Tweaky image distributor");
        Optional<Integer> width = Optional.absent();
        Optional<Integer> height = Optional.absent();
        Optional<String> crop = Optional.absent();
        Optional<String> specialRendition = Optional.absent();

        return new ImageContentElement(originId, type, originCms, mimeType, lastModified, sourceUrl, title, caption, description, credit, distributor, width, height, crop, specialRendition, false);
    }

    /**
     * Creates numberOfElements images whose ids count up from 0 and whose URLs cycle through
     * IMAGE_URLS. For example, 4 elements use the URLs at index 0, 1, 2, then 0 again.
     */
    private static List<ImageContentElement> tweakyImageContentElements(int numberOfElements) {
        ArrayList<ImageContentElement> imageElements = new ArrayList<>();
        for (int i = 0; i < numberOfElements; i++) {
            ImageContentElement image = tweakyImage(i, TweakyContentGenerator.IMAGE_URLS[i % TweakyContentGenerator.IMAGE_URLS.length]);
            imageElements.add(image);
        }
        return imageElements;
    }

    /**
     * Gallery size comes from a string preference parsed as an integer, defaulting to "4". A
     * non-numeric value makes Integer.valueOf throw NumberFormatException, and zero or a negative
     * size yields an empty gallery. The gallery id is fixed, so every generated gallery shares it.
     */
    private static GalleryContentElement tweakyGalleryContentElement() {
        Optional<String> uuid = Optional.of("tweaky-gallery-0");
        Optional<String> originId = Optional.absent();
        Optional<String> title = Optional.of("Tweaky gallery title");

        BarcelonaApplication app = BarcelonaApplication.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BarcelonaApplication.getApplication());
        int size = Integer.valueOf(prefs.getString(app.getString(R.string.barcelona_tweak_injected_story_with_featured_gallery_gallery_size), "4"));

        List<MediaContentElement> items = new ArrayList<>();
        items.addAll(tweakyImageContentElements(size));
        return new GalleryContentElement(uuid, originId, title, items);
    }

    /**
     * Builds numberOfElements inline videos that differ only in their origin id, from
     * tweaky-video-0 upward. None has a publication id, origin CMS or external resource, and all
     * share one thumbnail.
     */
    private static List<VideoContentElement> tweakyVideoContentElements(int numberOfElements) {
        ArrayList<VideoContentElement> videoElements = new ArrayList<>();
        for (int i = 0; i < numberOfElements; i++) {
            Optional<String> publicationId = Optional.absent();
            Optional<String> originId = Optional.of("tweaky-video-" + i);
            Optional<String> originCms = Optional.absent();
            Optional<String> title = Optional.of("Tweaky image title");
            Optional<String> description = Optional.of("Tweaky image description");
            Optional<RemoteImage> thumbnail = Optional.of(new RemoteImage(URI.create("https://images.example/2018/01/sample-image-2.jpg?quality=100&strip=all"), Optional.<Integer>absent(), Optional.<Integer>absent()));
            Optional<String> videoDataExternalResourceURI = Optional.absent();
            Optional<Boolean> inline = Optional.of(true);

            VideoContentElement video = new VideoContentElement(publicationId, originId, originCms, title, description, thumbnail, videoDataExternalResourceURI, inline);
            videoElements.add(video);
        }
        return videoElements;
    }

    /**
     * Builds one inline video marked with the youtube origin CMS. A new Random per call chooses
     * its origin id from YOUTUBE_TWEAK_IDS, with nextInt(5) giving an index from 0 to 4.
     */
    private static VideoContentElement tweakyYouTubeVideo() {
        Optional<String> tweak_publication_id = Optional.of("tweak_publication_id");
        Optional<String> originId = Optional.of(TweakyContentGenerator.YOUTUBE_TWEAK_IDS[new Random().nextInt(TweakyContentGenerator.YOUTUBE_TWEAK_IDS.length)]);
        Optional<String> originCms = Optional.of("youtube");
        Optional<String> title = Optional.of("Tweak YouTube video title");
        Optional<String> description = Optional.of("Tweak YouTube video description");
        Optional<RemoteImage> thumbnail = Optional.of(new RemoteImage(URI.create("https://images.example/2018/01/sample-image-2.jpg?quality=100&strip=all"), Optional.<Integer>absent(), Optional.<Integer>absent()));
        Optional<String> videoDataExternalResourceURI = Optional.absent();
        Optional<Boolean> inline = Optional.of(true);

        return new VideoContentElement(tweak_publication_id, originId, originCms, title, description, thumbnail, videoDataExternalResourceURI, inline);
    }

    /**
     * Each flag independently fills its own slot. The FeaturedMedia constructor takes image,
     * gallery, video in that order, which differs from this method's parameter order. The featured
     * video is the only element of a one-element tweakyVideoContentElements list, and the gallery
     * reads its size preference on every call.
     */
    private static FeaturedMedia tweakyFeaturedMedia(boolean image, boolean video, boolean gallery) {

        Optional<ImageContentElement> mediaImage = image ? Optional.of(tweakyImage(100, "http://qa.images.example/wp-content/uploads/sites/4/2015/01/detroit_auto_show.jpg")) : Optional.<ImageContentElement>absent();
        Optional<VideoContentElement> mediaVideo = video ? Optional.of(tweakyVideoContentElements(1).get(0)) : Optional.<VideoContentElement>absent();
        Optional<GalleryContentElement> mediaGallery = gallery ? Optional.of(tweakyGalleryContentElement()) : Optional.<GalleryContentElement>absent();

        return new FeaturedMedia(mediaImage, mediaGallery, mediaVideo);
    }

    /**
     * Chooses the source the gallery screen should use. The fail preference is checked first and
     * wins when both are on; with neither set, the given source is returned unchanged.
     */
    public static MediaCollectionSource tweakedGallerySource(MediaCollectionSource mediaCollectionSource) {

        BarcelonaApplication app = BarcelonaApplication.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

        MediaCollectionSource tweakedMediaCollectionSource;

        if (prefs.getBoolean(app.getString(R.string.barcelona_tweak_gallery_loads_fail), false)) {
            tweakedMediaCollectionSource = new AlwaysFailsTweakyGallerySource();
        } else if (prefs.getBoolean(app.getString(R.string.barcelona_tweak_gallery_inject_video_key), false)) {
            tweakedMediaCollectionSource = new InjectedVideoTweakyGallerySource(mediaCollectionSource);
        } else {
            tweakedMediaCollectionSource = mediaCollectionSource;
        }

        return tweakedMediaCollectionSource;
    }

    /**
     * Source with no containing content and no sharer, whose media collection future is already
     * failed. Any listener or get on it sees the RuntimeException at once.
     */
    private static class AlwaysFailsTweakyGallerySource implements MediaCollectionSource {

        @Override
        public Optional<? extends Content> getContainingContent() {
            return Optional.absent();
        }

        @Override
        public ListenableFuture<Collection<MediaContentElement>> getMediaCollection() {
            return Futures.immediateFailedFuture(new RuntimeException("Forced to fail by tweak setting"));
        }

        @Override
        public Optional<MediaSharer> getSharer(Context context, int position, Optional<Bitmap> placeholderImage, Optional<URI> thumbnailUri) {
            return Optional.absent();
        }
    }

    /**
     * Decorator that passes containing content straight through to the wrapped source. It adds a
     * random number of video elements at random positions to the wrapped source's media
     * collection.
     */
    private static class InjectedVideoTweakyGallerySource implements MediaCollectionSource {
        private final MediaCollectionSource wrappedMediaCollectionSource;

        public InjectedVideoTweakyGallerySource(MediaCollectionSource wrappedMediaCollectionSource) {
            this.wrappedMediaCollectionSource = wrappedMediaCollectionSource;
        }

        @Override
        public Optional<? extends Content> getContainingContent() {
            return wrappedMediaCollectionSource.getContainingContent();
        }

        @Override
        public ListenableFuture<Collection<MediaContentElement>> getMediaCollection() {
            // The transform runs on Util.BACKGROUND_EXECUTOR once the wrapped future completes. If
            // the wrapped future fails, the function does not run and the same failure reaches the
            // caller.
            return Futures.transform(wrappedMediaCollectionSource.getMediaCollection(), new Function<Collection<MediaContentElement>, Collection<MediaContentElement>>() {
                @Override
                public Collection<MediaContentElement> apply(Collection<MediaContentElement> input) {
                    // Seeding with the collection size makes the count and positions of injected
                    // videos repeat for any input of the same size. Repeated calls over the same
                    // wrapped collection therefore place videos in the same slots, which keeps the
                    // position used by getSharer pointing at the same slot.
                    Random rnd = new Random(input.size());
                    // Copying into a new list leaves the wrapped source's collection untouched.
                    ArrayList<MediaContentElement> injectedMediaCollection = Lists.newArrayList(input);

                    // At most about a third of the original size is injected. For 7 items the
                    // bound is 7 / 3 + 1 = 3, so nextInt gives 0, 1 or 2 videos; any collection
                    // with fewer than 3 items gets none.
                    int injectedCount = rnd.nextInt((injectedMediaCollection.size() / 3) + 1);
                    for (int injectedIndex = 0; injectedIndex < injectedCount; injectedIndex++) {

                        String temporaryJSON = "{\"description\":\"Replace description\",\"type\":\"video\",\"thumbnail\":\"\",\"title\":\"Replace title\",\"origin_id\":\"w34xSgB34vo\",\"inline\":false,\"origin_cms\":\"youtube\",\"channels\":[\"desktop\",\"tablet\",\"phone\"]}\"";

                        JsonNode tree;
                        try {
                            // The JSON is parsed afresh on each pass, so every injected element
                            // gets its own tree. A parse failure is wrapped in RuntimeException,
                            // which fails the transformed future.
                            tree = new ObjectMapper().reader().readTree(temporaryJSON);
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }

                        ((ObjectNode) tree).put("title", String.format(Locale.CANADA, "Injected video %d", injectedIndex + 1));
                        ((ObjectNode) tree).put("description", String.format(Locale.CANADA, "Injected video %d - description", injectedIndex + 1));
                        // Title and description are overwritten with a one-based number before the
                        // tree is turned into a video element; for example, the first pass yields
                        // "Injected video 1". The casts assume the JSON root is an object.
                        VideoContentElement videoElement = VideoContentElement.FROM_JSON_FACTORY.createFromJSON(tree);
                        // The insertion index ranges from 0 to the current size inclusive, so a
                        // video can land at the very end. Because the list grows on each pass,
                        // later videos can sit before or after earlier ones.
                        injectedMediaCollection.add(rnd.nextInt(injectedMediaCollection.size() + 1), videoElement);
                    }

                    return injectedMediaCollection;
                }
            }, Util.BACKGROUND_EXECUTOR);
        }

        /**
         * Rebuilds the whole media collection by blocking on getMediaCollection, then wraps the
         * element at position, together with the containing content, in a new MediaSharer. Any
         * failure of that future yields absent after a debug log. A position outside the list is
         * not caught, and ArrayList.get throws IndexOutOfBoundsException.
         */
        @Override
        public Optional<MediaSharer> getSharer(Context context, int position, Optional<Bitmap> placeholderImage, Optional<URI> thumbnailUri) {
            ArrayList<MediaContentElement> mediaContentElements;
            try {
                mediaContentElements = new ArrayList<MediaContentElement>(getMediaCollection().get());
            } catch (Exception e) {
                Log.d("Unable to get construct a MediaSharer for ContentMediaSource: %s", e.getMessage());
                return Optional.absent();
            }

            final Optional<MediaContentElement> currentMediaContentElement = Optional.of(mediaContentElements.get(position));
            final Optional<? extends Content> innerContent = getContainingContent();

            return Optional.of(new MediaSharer(context, currentMediaContentElement, placeholderImage, thumbnailUri, innerContent));
        }
    }
}
