/*
 * Tests index and gallery feeds all the way from data to bound RecyclerView cells. Two tests start
 * MainActivity against NewsApiServer. They lay out the index fragment's story list and idle the
 * main looper until rows appear, then check cell types, headlines and the ad cell, or page to the
 * end and refresh. The others build pieces by hand: a one-story adapter to see which media click
 * listener gets events, and an IndexFeed whose request futures the test completes itself, to
 * follow a cancel and reload. The last transforms a GalleryFeed after storing a configuration with
 * a story frequency of 0.
 */
package com.solvalor.barcelona.feed;

import static com.solvalor.barcelona.TestApp.idleUntil;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.util.Pair;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.solvalor.barcelona.R;
import com.solvalor.barcelona.TestApp;
import com.solvalor.barcelona.activities.MainActivity;
import com.solvalor.barcelona.ads.DFPAd;
import com.solvalor.barcelona.feed.adapters.RecyclerViewIndexFeedViewAdapter;
import com.solvalor.barcelona.feed.transformers.GalleryFeedTransformer;
import com.solvalor.barcelona.feed.transformers.IndexTransformer;
import com.solvalor.barcelona.fragments.IndexFragment;
import com.solvalor.barcelona.layout.ManagedViewHolder;
import com.solvalor.barcelona.layout.cells.ads.DFPAdCellView;
import com.solvalor.barcelona.layout.cells.story.LargeStoryCell;
import com.solvalor.barcelona.layout.cells.story.SmallStoryCell;
import com.solvalor.barcelona.layout.cells.story.StoryCell;
import com.solvalor.barcelona.persistence.DatabaseListFetchResult;
import com.solvalor.barcelona.persistence.DatabaseManager;
import com.solvalor.barcelona.persistence.PersistedCollectionMetadata;
import com.solvalor.barcelona.persistence.model.AppConfig;
import com.solvalor.barcelona.persistence.model.Content;
import com.solvalor.barcelona.requests.APIManager;
import com.solvalor.barcelona.requests.Host;
import com.solvalor.barcelona.requests.IndexDefinition;
import com.welvotec.library.feeds.Feed;
import com.welvotec.library.feeds.RecyclerViewFeedAdapter;
import com.welvotec.library.feeds.TransformedFeed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import newsapi.ContentStore;
import newsapi.NewsApiServer;

@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    /**
     * A RecyclerView creates its child views only during layout, so it must be measured and laid
     * out at a fixed 1080x1920 before its children can be counted or read.
     */
    private static void layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    /**
     * The casts assume the row is a story row whose ManagedViewHolder holds a StoryCell; on an ad
     * row they throw ClassCastException.
     */
    private static String headline(RecyclerView.ViewHolder holder) {
        return ((StoryCell) ((ManagedViewHolder) holder).getViewManager()).getTitleView().getText().toString();
    }

    @Test
    public void theMainIndexBindsItsStoriesIntoLargeAndSmallCellsAndItsAdIntoAnAdCell() throws Exception {
        NewsApiServer server = NewsApiServer.start();
        try {
            APIManager.INSTANCE.setHost(new Host(server.getBaseUrl(), "test-api-key"));
            final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The index fragment is looked up by its tag only after it exists, so that getView
            // below is not called on null.
            idleUntil(() -> activity.getFragmentManager().findFragmentByTag(IndexFragment.TAG) != null);
            final RecyclerView list = activity.getFragmentManager().findFragmentByTag(IndexFragment.TAG).getView().findViewById(R.id.storyListView);
            // Layout runs inside the condition, so each poll lays out rows whose data arrived on
            // an earlier looper turn. Four children cover the large row, the two small rows and
            // the ad row checked below.
            idleUntil(() -> {
                layOut(list);
                return list.getChildCount() >= 4;
            });

            // The first page of the main list, newest first: a large cell, then small ones (the
            // gallery through the gallery adapter), then an ad.
            List<RecyclerView.ViewHolder> holders = new ArrayList<>();
            for (int i = 0; i < list.getChildCount(); i++) {
                holders.add(list.getChildViewHolder(list.getChildAt(i)));
            }
            assertTrue(((ManagedViewHolder) holders.get(0)).getViewManager() instanceof LargeStoryCell);
            assertEquals("Storm brings heavy snow to the city", headline(holders.get(0)));
            assertTrue(((ManagedViewHolder) holders.get(1)).getViewManager() instanceof SmallStoryCell);
            assertEquals("In pictures: the first snowfall", headline(holders.get(1)));
            assertEquals("Home side wins in overtime", headline(holders.get(2)));
            // The first child of the ad cell must be the DFPAd's own AdView, which shows the ad
            // view was attached into the cell.
            DFPAdCellView adCell = (DFPAdCellView) holders.get(3).itemView;
            assertSame(adCell.getDFPAd().getAdView(), adCell.getChildAt(0));
        } finally {
            server.stop();
        }
    }

    /** Scrolls a short list down to its end; true once every page is in (no load-more row at the end). */
    private static boolean pagedToTheEnd(RecyclerView list) {
        // At 480 pixels high few rows fit, so the list is scrolled far past its end to bring its
        // last row into view on each call.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 480);
        list.scrollBy(0, 100000);
        int count = list.getAdapter().getItemCount();
        // An empty adapter counts as not done. Otherwise the last row must not use the load-more
        // layout.
        return count > 0 && list.getAdapter().getItemViewType(count - 1) != R.layout.cell_load_more;
    }

    @Test
    public void aPullToRefreshAfterTheEndOfTheFeedPagesOnAgain() throws Exception {
        NewsApiServer server = NewsApiServer.start();
        try {
            APIManager.INSTANCE.setHost(new Host(server.getBaseUrl(), "test-api-key"));
            final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            idleUntil(() -> activity.getFragmentManager().findFragmentByTag(IndexFragment.TAG) != null);
            View index = activity.getFragmentManager().findFragmentByTag(IndexFragment.TAG).getView();
            final RecyclerView list = index.findViewById(R.id.storyListView);
            final SwipeRefreshLayout refresh = index.findViewById(R.id.news_feed_swipe_refresh_layout);
            // Each poll scrolls to the end again, so paging goes on until no load-more row is
            // left. The final count must exceed two page sizes of rows.
            idleUntil(() -> pagedToTheEnd(list));
            final int allRows = list.getAdapter().getItemCount();
            assertTrue(allRows > 2 * ContentStore.PAGE_SIZE);

            // A pull while the last page is still being asked for is ignored, as the feed allows
            // one request at a time; the user pulls again.
            idleUntil(() -> {
                ((RecyclerViewFeedAdapter<?>) list.getAdapter()).reloadFeed();
                return refresh.isRefreshing();
            });
            // Waiting for refreshing to stop lets the reload finish. Paging to the end must then
            // reach the same row count again, so the refresh neither lost nor duplicated rows.
            idleUntil(() -> !refresh.isRefreshing());
            // The refresh brings back the first page with its load-more row, and paging resumes.
            idleUntil(() -> pagedToTheEnd(list) && list.getAdapter().getItemCount() == allRows);
        } finally {
            server.stop();
        }
    }

    /**
     * Records each media click event it receives, so the test can see which listener a click
     * reached.
     */
    public static class MediaClicks {
        final List<StoryCell.MediaContentElementClickedOnContentEvent> events = new ArrayList<>();

        @Subscribe
        public void mediaClicked(StoryCell.MediaContentElementClickedOnContentEvent event) {
            events.add(event);
        }
    }

    @Test
    public void aTapOnACellsFeaturedImageReachesOnlyTheMediaListenerSetLast() {
        // The stand-in's stories have no featured media, so one is given its inline image.
        ObjectNode json = new ContentStore("http://127.0.0.1:1").content("story-storm").deepCopy();
        // The JSON is a deep copy, so adding featured_media leaves the store's own content for
        // this story unchanged. get(1) assumes the story has at least two content elements.
        json.putArray("featured_media").add(json.path("content_elements").get(1));
        final Content story = Content.FROM_JSON_FACTORY.createFromJSON(json);
        // An anonymous Feed whose instance initializer sets its content to just this story.
        Feed<Content> stories = new Feed<Content>() {{
            content = Collections.singletonList(story);
        }};
        RecyclerViewIndexFeedViewAdapter viewAdapter = RecyclerViewIndexFeedViewAdapter.create(0, null);
        RecyclerView list = new RecyclerView(Robolectric.buildActivity(Activity.class).setup().get());
        list.setLayoutManager(new LinearLayoutManager(list.getContext()));
        // The feed passes through IndexTransformer before the adapter sees it, so the story's cell
        // shows the gallery preview that is clicked below.
        list.setAdapter(new RecyclerViewFeedAdapter<>(new TransformedFeed<>(stories, new IndexTransformer()), viewAdapter));
        layOut(list);

        MediaClicks replaced = new MediaClicks();
        MediaClicks current = new MediaClicks();
        // Setting a second listener replaces the first, so the first must receive nothing.
        viewAdapter.setMediaClickListener(replaced);
        viewAdapter.setMediaClickListener(current);
        View cell = list.getChildAt(0);
        cell.findViewById(R.id.gallery_preview_view_full_image).performClick();

        assertTrue(replaced.events.isEmpty());
        assertEquals(1, current.events.size());
        assertSame(story, current.events.get(0).getContent());
        // The event carries the same Content object and its first media element, which is the
        // featured image added above.
        assertSame(story.getAllMedia().get(0), current.events.get(0).getMediaContentElement());
        // Clearing the listener with null stops delivery: a second click leaves the count at 1 and
        // must not throw.
        viewAdapter.setMediaClickListener(null);
        cell.findViewById(R.id.gallery_preview_view_full_image).performClick();
        assertEquals(1, current.events.size());
    }

    @Test
    public void aReloadStartedBeforeTheCancelledRequestsCallbackRunsCarriesOn() {
        final List<SettableFuture<Collection<Content>>> requests = new ArrayList<>();
        // The cache fetch returns an empty result at once. Each network request returns a new
        // SettableFuture kept in requests, so the test decides when each request ends.
        IndexFeed feed = new IndexFeed() {
            @Override
            public String getDatabaseCollection() {
                return "test";
            }

            @Override
            ListenableFuture<Pair<DatabaseListFetchResult<Content>, IndexDefinition.IndexType>> getIndexFeedFetchFuture() {
                return Futures.immediateFuture(Pair.create(new DatabaseListFetchResult<>(Collections.<Content>emptyList(),
                        new PersistedCollectionMetadata(0, Collections.<String>emptyList())), IndexDefinition.IndexType.DYNAMIC));
            }

            @Override
            ListenableFuture<Collection<Content>> getIndexFeedRequestFuture(int storyIndex) {
                requests.add(SettableFuture.<Collection<Content>>create());
                return requests.get(requests.size() - 1);
            }
        };
        // Order of calls: load from cache, then reload starts request 0 and cancelReload stops it.
        // A second reload starts request 1 before request 0's callback has run on the main looper.
        feed.updateFeedContentFromCache();
        feed.reload();
        feed.cancelReload();
        feed.reload();
        // Once the looper runs, the late callback of the stopped request must not touch the new
        // reload: request 1 is not cancelled and the feed is still reloading.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(requests.get(1).isCancelled());
        assertTrue(feed.isReloading());
        // Completing request 1 with an empty list ends the reload.
        requests.get(1).set(Collections.<Content>emptyList());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(feed.isReloading());
    }

    @Test
    public void aGalleryWithAStoryFrequencyOf0GetsAnAdBeforeEachImage() throws Exception {
        // ContentStore is used here only to build JSON documents; no server is started in this
        // test.
        ContentStore store = new ContentStore("http://127.0.0.1:1");
        ObjectNode config = store.config("Test Sun", "1");
        ((ObjectNode) config.path("ads")).put("story_frequency", 0);
        // The configuration is saved through the app's read-write transaction and awaited with
        // get(), so the frequency of 0 is stored before the transformer runs.
        DatabaseManager.createAsyncFunctionForReadWriteTransaction(DatabaseManager.sharedInstance().getWriteConnection(),
                AppConfig.SAVE_APP_CONFIG_AND_SECTIONS_TRANSACTION).apply(AppConfig.FROM_JSON_FACTORY.createFromJSON(config)).get();
        final Content gallery = Content.FROM_JSON_FACTORY.createFromJSON(store.content("gallery-snow"));
        final int[] asked = {0};
        // A GalleryFeed built with a null argument whose containing content is always this
        // gallery. The counter fails the test after 20 calls.
        GalleryFeed feed = new GalleryFeed(null) {
            @Override
            public Content getContainingContent() {
                // Each ad asks for the gallery, so endless inserts stop here.
                assertTrue(asked[0]++ < 20);
                return gallery;
            }
        };
        // Both view models are inner-class instances, so they are created through this feed.
        List<GalleryFeed.GalleryViewModel> images = Arrays.asList(feed.new GalleryViewModel(), feed.new GalleryViewModel());

        // With a frequency of 0, an ad comes before each image: two images give ad, image 0, ad,
        // image 1, which makes 4 cells. The images are kept as the same objects.
        List<Object> cells = new GalleryFeedTransformer(feed).transformedContentForOriginalContent(images);
        assertEquals(4, cells.size());
        assertTrue(cells.get(0) instanceof DFPAd && cells.get(2) instanceof DFPAd);
        assertSame(images.get(0), cells.get(1));
        assertSame(images.get(1), cells.get(3));
    }
}
