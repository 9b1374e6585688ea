/*
 * Runs the requests layer end to end. Before each test, APIManager.INSTANCE is pointed at a local
 * NewsApiServer, each call returns a future that the test waits on for up to 30 seconds, and
 * DatabaseManager is then read to check what each fetch saved. The server starts once for the
 * class and stops after the last test. Moving the host to a path under /gone makes the following
 * requests fail, which shows when an answer comes from the database or the cache instead. Expected
 * ids and titles are those of the server's fixture data.
 */
package com.solvalor.barcelona.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.solvalor.barcelona.TestApp;
import com.solvalor.barcelona.feed.SearchType;
import com.solvalor.barcelona.persistence.DatabaseManager;
import com.solvalor.barcelona.persistence.model.AppConfig;
import com.solvalor.barcelona.persistence.model.AppConfigAndSections;
import com.solvalor.barcelona.persistence.model.Content;
import com.solvalor.barcelona.persistence.model.Section;
import com.solvalor.barcelona.persistence.model.Story;
import com.solvalor.barcelona.propertyManager.IntegerRef;
import com.solvalor.barcelona.util.BarcelonaResizableImageLoader;

import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import newsapi.NewsApiServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/** The requests layer through APIManager against the stand-in news API on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class APIManagerTest {

    /**
     * Shared by every test; set in startServer and stopped in stopServer.
     */
    private static NewsApiServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        server = NewsApiServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pointTheAppAtTheServer() {
        // Reset before every test because some tests move the host to a failing path.
        APIManager.INSTANCE.setHost(new Host(server.getBaseUrl(), "test-key"));
    }

    private static <T> T await(Future<T> future) throws Exception {
        // A bounded wait, so a hung request fails the test with a TimeoutException after 30
        // seconds instead of blocking the run.
        return future.get(30, TimeUnit.SECONDS);
    }

    private static List<String> ids(Collection<? extends Content> contents) {
        List<String> ids = new ArrayList<>();
        for (Content content : contents) {
            ids.add(content.getId());
        }
        return ids;
    }

    private static List<String> savedIds(String collection) throws Exception {
        // Reads the saved list, skipping objects of another class, and maps it to ids.
        return ids(await(DatabaseManager.fetchCheckedList(
                DatabaseManager.sharedInstance().getReadConnection(), collection, Content.class, true)).getContents());
    }

    @Test
    public void fetchesAndSavesTheAppConfigAndSections() throws Exception {
        AppConfigAndSections fetched = await(APIManager.INSTANCE.fetchAppConfiguration());

        assertEquals(fetched.getAppConfig().getName(), AppConfig.readCachedAppConfig().getName());
        // The image service base is taken from the fetched config: the server's base URL plus
        // /images.
        assertEquals(URI.create(server.getBaseUrl() + "/images"),
                BarcelonaResizableImageLoader.sharedConfiguration.getImageServiceBaseURI());
        List<String> titles = new ArrayList<>();
        for (Section section : await(DatabaseManager.fetchCheckedList(DatabaseManager.sharedInstance()
                .getReadConnection(), "sections", Section.class, true)).getContents()) {
            // Each entry reads title < parent, with - when the section has no parent.
            titles.add(section.getTitle() + " < " + section.getParentSectionTitle().or("-"));
        }
        assertEquals(Arrays.asList("Top Stories < -", "Local < News", "News < -", "Sports < -",
                "Entertainment < -"), titles);
        assertEquals("Top Stories", await(AppConfig.getMainSectionAsync()).get().getTitle());
    }

    @Test
    public void fetchesTheMainSectionsFirstAndNextPage() throws Exception {
        assertEquals(Arrays.asList("story-storm", "gallery-snow", "story-overtime"),
                ids(await(APIManager.INSTANCE.fetchIndexForMainSection(0))));
        assertEquals(Arrays.asList("story-budget", "story-festival", "story-goalie"),
                ids(await(APIManager.INSTANCE.fetchIndexForMainSection(3))));

        // Both pages are kept in the top-stories collection, six items in all.
        assertEquals(6, savedIds(DatabaseManager.sharedInstance().getFormattedSectionListId("top-stories")).size());
    }

    @Test
    public void fetchesASectionThroughItsListDefinition() throws Exception {
        // sports is curated (the editors' order), local dynamic (newest first)
        assertEquals(Arrays.asList("story-goalie", "story-overtime"),
                ids(await(APIManager.INSTANCE.fetchIndexForSectionByListId("sports", 0))));
        assertEquals(Arrays.asList("story-storm", "gallery-snow", "story-budget"),
                ids(await(APIManager.INSTANCE.fetchIndexForSectionByListId("local", 0))));

        // The sports list is saved under its formatted id in the editors' order.
        assertEquals(Arrays.asList("story-goalie", "story-overtime"),
                savedIds(DatabaseManager.sharedInstance().getFormattedSectionListId("sports")));
    }

    @Test
    public void searchesByTagAndByCategory() throws Exception {
        assertEquals(Arrays.asList("story-overtime", "story-goalie"),
                ids(await(APIManager.INSTANCE.fetchIndexForSearchTerm("Hockey", SearchType.TAG, 0))));
        assertEquals(Arrays.asList("story-storm", "gallery-snow", "story-budget"),
                ids(await(APIManager.INSTANCE.fetchIndexForSearchTerm("local", SearchType.CATEGORY_SLUG, 0))));

        // Search results are saved under a collection id built from the terms and the search type.
        assertEquals(Arrays.asList("story-overtime", "story-goalie"), savedIds(
                DatabaseManager.getFormattedSearchCollectionId(ImmutableList.of("Hockey"), SearchType.TAG)));
    }

    @Test
    public void fetchesAStoryByIdAndByUrl() throws Exception {
        assertEquals("Council approves new budget", await(APIManager.INSTANCE.fetchStory("story-budget")).getHeadline());
        // A site URL is resolved to the goalie story.
        Story byUrl = await(APIManager.INSTANCE.fetchURLStory(server.getBaseUrl() + "/sports/goalie-signs-extension/"));
        assertEquals("story-goalie", byUrl.getId());

        assertEquals("Council approves new budget", await(DatabaseManager.fetchCheckedObject(DatabaseManager
                .sharedInstance().getReadConnection(), "single_stories", "story-budget", Story.class)).getHeadline());
        // A story fetched by URL is saved under deeplink- plus its id.
        assertEquals("story-goalie", await(DatabaseManager.fetchCheckedObject(DatabaseManager.sharedInstance()
                .getReadConnection(), "deeplink_single_stories", "deeplink-story-goalie", Story.class)).getId());
    }

    @Test
    public void mapsAVideoIdAndKeepsTheMapping() throws Exception {
        assertEquals("owXk3tnq2aE", await(APIManager.INSTANCE.fetchYoutubeVideoID("bc-5001")));

        // the second lookup is answered from the database, not the (now unreachable) server
        APIManager.INSTANCE.setHost(new Host(server.getBaseUrl() + "/gone", "test-key"));
        assertEquals("owXk3tnq2aE", await(APIManager.INSTANCE.fetchYoutubeVideoID("bc-5001")));
    }

    @Test
    public void aFailedRequestFailsTheFuture() throws Exception {
        try {
            await(APIManager.INSTANCE.fetchStory("no-such-story"));
            fail();
        } catch (ExecutionException e) {
            // The 404 status appears in the IOException's message.
            assertTrue(e.getCause() instanceof IOException);
            assertTrue(e.getCause().getMessage().contains("404"));
        }
    }

    @Test
    public void theAppConfigExpiresAfterTheConfiguredTimeAndIsThenFetchedAgain() throws Exception {
        await(APIManager.INSTANCE.fetchAppConfiguration());
        assertFalse(APIManager.INSTANCE.appConfigExpired());

        // Advances the Robolectric clock one second past the configured expiry, which is in
        // seconds.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(IntegerRef.APP_CONFIG_EXPIRY.get() + 1));
        assertTrue(APIManager.INSTANCE.appConfigExpired());

        // expired, the server failing: the cached config serves and the config stays expired
        APIManager.INSTANCE.setHost(new Host(server.getBaseUrl() + "/gone", "test-key"));
        // The function passes its input through, so x comes back even when the refetch fails.
        assertEquals("x", await(APIManager.fetchAppConfigIfNecessaryOrForcedFunction(false).apply("x")));
        assertTrue(APIManager.INSTANCE.appConfigExpired());

        // expired, the server answering: fetched again, fresh
        APIManager.INSTANCE.setHost(new Host(server.getBaseUrl(), "test-key"));
        await(APIManager.fetchAppConfigIfNecessaryOrForcedFunction(false).apply("x"));
        assertFalse(APIManager.INSTANCE.appConfigExpired());
    }

    @Test
    public void searchTermsAreQuotedEscapedAndJoined() throws Exception {
        // Each term goes in double quotes, with each inner quote and backslash preceded by a
        // backslash, and terms are joined with commas: say "no" becomes "say \"no\"", and a\b
        // becomes "a\\b".
        assertEquals("\"City Hall\",\"say \\\"no\\\"\",\"a\\\\b\"", APIManager.INSTANCE
                .convertSearchTermsToQueryStringArgument(Arrays.asList("City Hall", "say \"no\"", "a\\b")));
        // No terms give an empty string.
        assertEquals("", APIManager.INSTANCE.convertSearchTermsToQueryStringArgument(ImmutableList.<String>of()));

        // a term with a space survives the query string
        assertEquals(Arrays.asList("story-budget"),
                ids(await(APIManager.INSTANCE.fetchIndexForSearchTerm("City Hall", SearchType.TAG, 0))));
    }

    @Test
    public void theIndexTypeOfAListDefinitionIsSaved() throws Exception {
        await(APIManager.INSTANCE.fetchIndexForSectionByListId("sports", 0));
        await(APIManager.INSTANCE.fetchIndexForSectionByListId("local", 0));
        // The type of each list definition is stored under its list id when the section is
        // fetched.
        assertEquals(IndexDefinition.IndexType.CURATED, await(DatabaseManager.sharedInstance().fetchIndexType("sports")));
        assertEquals(IndexDefinition.IndexType.DYNAMIC, await(DatabaseManager.sharedInstance().fetchIndexType("local")));

        // an unknown type counts as dynamic; a definition without an item is refused
        ObjectMapper mapper = new ObjectMapper();
        // The test treats Curated as an unknown type here, and the definition parses as DYNAMIC.
        assertEquals(IndexDefinition.IndexType.DYNAMIC, IndexDefinitionJSONFetchParseSave.INSTANCE
                .parse(mapper.readTree("[{\"_id\":\"l\",\"type\":\"Curated\"}]")).getIndexType());
        try {
            IndexDefinitionJSONFetchParseSave.INSTANCE.parse(mapper.readTree("[]"));
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
