/*
 * Robolectric tests that open the app's section, story, sections-tab and video screens against a
 * local NewsApiServer and check what they show. Each test starts a fresh server and points the
 * shared APIManager.INSTANCE at it before running, and stops it afterwards. The helpers build an
 * activity with setup() and then idle the main looper until its list or web view has content.
 * layOut forces a measure and layout pass so that RecyclerView scroll positions and ad cells can
 * be checked. Tests that need failing or altered responses either stop this server or point
 * APIManager at their own.
 */
package com.solvalor.barcelona.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.common.base.Optional;
import com.solvalor.barcelona.R;
import com.solvalor.barcelona.StatusView;
import com.solvalor.barcelona.TestApp;
import com.solvalor.barcelona.activities.DynamicPresentationActivity;
import com.solvalor.barcelona.activities.PagingMediaActivity;
import com.solvalor.barcelona.activities.StoryContentSource;
import com.solvalor.barcelona.activities.StoryDetailActivity;
import com.solvalor.barcelona.activities.dynamic.SectionPresentationSource;
import com.solvalor.barcelona.ads.AdPathParams;
import com.solvalor.barcelona.mediaDetail.MediaDetailVideoSource;
import com.solvalor.barcelona.persistence.DatabaseManager;
import com.solvalor.barcelona.persistence.model.AppConfig;
import com.solvalor.barcelona.persistence.model.VideoContentElement;
import com.solvalor.barcelona.requests.APIManager;
import com.solvalor.barcelona.requests.Host;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import newsapi.NewsApiServer;

/**
 * The index, sections, story and video screens as the app shows them, against the stand-in
 * news server.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentsTest {
    /**
     * Replaced for every test; APIManager keeps only the host built from its base URL, so every
     * request of a test goes to this instance.
     */
    private NewsApiServer server;

    @Before
    public void pointTheAppAtTheStandInServer() throws Exception {
        server = NewsApiServer.start();
        // APIManager.INSTANCE outlives a single test, so the host has to be set again each time,
        // or requests would still go to the previous test's server.
        APIManager.INSTANCE.setHost(new Host(server.getBaseUrl(), "test-api-key"));
    }

    @After
    public void stopTheServer() {
        server.stop();
    }

    /** Opens the section of the given list and waits until its index shows its stories. */
    private static ActivityController<DynamicPresentationActivity> openSection(String listId) throws Exception {
        // Blocks on the config fetch, so the section screen is only built after it has completed.
        APIManager.INSTANCE.fetchAppConfiguration().get();
        // setup() runs create, start and resume, so the controller comes back resumed; the scroll
        // test relies on this when it pauses and resumes the two sections.
        ActivityController<DynamicPresentationActivity> controller = Robolectric.buildActivity(DynamicPresentationActivity.class,
                DynamicPresentationActivity.newIntent(RuntimeEnvironment.getApplication(), new SectionPresentationSource(
                        listId, listId, Optional.<String>absent(), new AdPathParams(), 0, Optional.of(listId)))).setup();
        final DynamicPresentationActivity activity = controller.get();
        // More than two rows are required, so that callers can scroll to position 2.
        TestApp.idleUntil(() -> activity.findViewById(R.id.storyListView) != null
                && ((RecyclerView) activity.findViewById(R.id.storyListView)).getAdapter().getItemCount() > 2);
        return controller;
    }

    private static StoryDetailActivity openStoryStorm() throws InterruptedException {
        // The story is read from the "single_stories" collection of the database, so callers must
        // have stored "story-storm" first, as the fetchStory calls do.
        final StoryDetailActivity activity = Robolectric.buildActivity(StoryDetailActivity.class, StoryDetailActivity.createIntent(RuntimeEnvironment.getApplication(),
                new StoryContentSource.DatabaseStoryContentSource("story-storm", "single_stories"), 1, Optional.absent())).setup().get();
        // The page counts as shown once the Robolectric shadow has recorded a loadDataWithBaseURL
        // call on the hybrid web view.
        TestApp.idleUntil(() -> shadowOf((WebView) activity.findViewById(R.id.fragment_story_detail_hybrid_web_view)).getLastLoadDataWithBaseURL() != null);
        return activity;
    }

    /**
     * Measures exactly 1080 wide and the given height, then lays the view out at the origin, so
     * that a RecyclerView binds its rows and updates its scroll state right away.
     */
    private static void layOut(View view, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, height);
    }

    /**
     * Depth-first search in child order that returns the first AdManagerAdView it finds, or null.
     * A view that is not a ViewGroup ends the loop before it runs.
     */
    private static AdManagerAdView findAdView(View view) {
        if (view instanceof AdManagerAdView) {
            return (AdManagerAdView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            AdManagerAdView found = findAdView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Detaches and attaches the fragment, so that its view is destroyed and built again. */
    private static void recreateView(Activity activity, Fragment fragment) {
        // Detach and attach each get their own commitNow, so the old view is destroyed before the
        // attach builds a new one.
        activity.getFragmentManager().beginTransaction().detach(fragment).commitNow();
        activity.getFragmentManager().beginTransaction().attach(fragment).commitNow();
    }

    @Test
    public void aSectionKeepsItsOwnPlaceWhenAnotherSectionWasScrolledOnTopOfIt() throws Exception {
        ActivityController<DynamicPresentationActivity> news = openSection("news");
        RecyclerView newsList = news.get().findViewById(R.id.storyListView);
        layOut(newsList, 400);
        // Paused first, in the way a section underneath another screen would be.
        news.pause();

        ActivityController<DynamicPresentationActivity> local = openSection("local");
        RecyclerView localList = local.get().findViewById(R.id.storyListView);
        layOut(localList, 400);
        // scrollToPosition only takes effect on the next layout, which is why the list is laid out
        // again before the check.
        localList.scrollToPosition(2);
        layOut(localList, 400);
        // canScrollVertically(-1) is true only when the list is not at its top, so this confirms
        // the second section really moved.
        assertTrue(localList.canScrollVertically(-1));
        // Back from the scrolled section to the first one, still at its top.
        local.pause();
        news.resume();
        layOut(newsList, 400);
        assertFalse(newsList.canScrollVertically(-1));
    }

    @Test
    public void recreatingTheIndexViewReleasesTheAdsOfThePreviousView() throws Exception {
        DynamicPresentationActivity activity = openSection("top-stories").get();
        Fragment index = activity.getFragmentManager().findFragmentById(R.id.activity_dynamic_presentation_fragment_container);
        RecyclerView list = activity.findViewById(R.id.storyListView);
        // A height of 4000 px makes the list bind enough rows to include the ad cell.
        layOut(list, 4000);
        // The index's ad has loaded its banner into the list.
        final AdManagerAdView adView = findAdView(list);
        assertNotNull(adView);
        // The banner is loaded once the ad view has children; only then does the emptiness check
        // after recreation show that the old view released it.
        TestApp.idleUntil(() -> adView.getChildCount() > 0);
        recreateView(activity, index);
        assertEquals(0, adView.getChildCount());
    }

    @Test
    public void retryingTheSectionsTabWithNoSectionsStoredShowsTheErrorAgain() throws Exception {
        // A server whose config lists no sections, the rest of the config as the stand-in gives it.
        HttpServer noSections = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        noSections.createContext("/", exchange -> {
            // Each request's path and query are forwarded to the main server and the reply is
            // parsed as a JSON object. putArray then replaces its "sections" field with an empty
            // array.
            ObjectNode config = (ObjectNode) new ObjectMapper().readTree(new URL(server.getBaseUrl() + exchange.getRequestURI()));
            config.putArray("sections");
            byte[] body = config.toString().getBytes(StandardCharsets.UTF_8);
            // The content length is the byte length of the UTF-8 body, not its character count.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        noSections.start();
        APIManager.INSTANCE.setHost(new Host("http://127.0.0.1:" + noSections.getAddress().getPort(), "test-api-key"));
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            // A plain activity hosts the fragment in android.R.id.content, so nothing but the
            // fragment's own code loads the sections.
            activity.getFragmentManager().beginTransaction().add(android.R.id.content, new SectionsFragment()).commitNow();
            final StatusView statusView = activity.findViewById(R.id.fragment_sections_no_content_view);
            // The first fetch stores the config; its section list is then read back empty once
            // the callbacks have run.
            TestApp.idleUntil(() -> AppConfig.readCachedAppConfig() != null);
            // Twenty rounds of idling with 25 ms sleeps (about half a second) give callbacks
            // posted from background threads time to reach the main looper.
            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
            }
            TestApp.idleUntil(() -> statusView.getStatus() == StatusView.Status.ERROR);

            statusView.findViewById(R.id.no_content_view_button_reload).performClick();
            // The click switches the status to LOADING at once; the retry then ends in ERROR
            // again, because the stored config still lists no sections.
            assertEquals(StatusView.Status.LOADING, statusView.getStatus());
            TestApp.idleUntil(() -> statusView.getStatus() == StatusView.Status.ERROR);
        } finally {
            // Stops with no delay even when an assertion failed, so the port is not left bound.
            noSections.stop(0);
        }
    }

    @Test
    public void aStoryShowsWithoutACachedAppConfig() throws Exception {
        // Stores the story through the API first, so that openStoryStorm can read it from the
        // database.
        APIManager.INSTANCE.fetchStory("story-storm").get();
        // Deletes every key of the "app_config" collection in a write transaction;
        // apply(null).get() waits until the deletion has been committed.
        DatabaseManager.createAsyncFunctionForReadWriteTransaction(DatabaseManager.sharedInstance().getWriteConnection(),
                (transaction, input) -> {
                    transaction.removeAllKeysInCollection("app_config");
                    return null;
                }).apply(null).get();
        WebView webView = openStoryStorm().findViewById(R.id.fragment_story_detail_hybrid_web_view);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Snow fell all night"));
    }

    @Test
    public void aStoryViewBuiltAgainShowsTheStoryOnce() throws Exception {
        APIManager.INSTANCE.fetchStory("story-storm").get();
        final StoryDetailActivity activity = openStoryStorm();
        // The story's ad loads before the view is built again.
        shadowOf(Looper.getMainLooper()).idle();
        recreateView(activity, activity.getFragmentManager().findFragmentById(R.id.activity_story_detail_fragment_container));
        final WebView webView = activity.findViewById(R.id.fragment_story_detail_hybrid_web_view);
        // The rebuilt view has a new WebView whose shadow starts with no recorded load, so this
        // waits for the page to be rendered again.
        TestApp.idleUntil(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
        String html = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        // The same index for the first and last match means the text is not repeated in the
        // rebuilt page.
        assertEquals(html.indexOf("Snow fell all night"), html.lastIndexOf("Snow fell all night"));
    }

    @Test
    public void theVideoPageShowsTheErrorWhenTheAppConfigCannotBeFetched() throws Exception {
        // With the server stopped, the config fetch the video page makes has nothing to reach.
        server.stop();
        VideoContentElement video = new VideoContentElement(Optional.absent(), Optional.of("owXk3tnq2aE"), Optional.of("youtube"),
                Optional.of("Overtime winner"), Optional.absent(), Optional.absent(), Optional.absent(), Optional.absent());
        PagingMediaActivity activity = Robolectric.buildActivity(PagingMediaActivity.class, PagingMediaActivity.Companion.createIntent(
                RuntimeEnvironment.getApplication(), 0, new MediaDetailVideoSource(video), Optional.absent())).setup().get();
        final StatusView statusView = activity.findViewById(R.id.activity_media_detail_no_content_view);
        TestApp.idleUntil(() -> statusView.getStatus() == StatusView.Status.ERROR);
    }
}
