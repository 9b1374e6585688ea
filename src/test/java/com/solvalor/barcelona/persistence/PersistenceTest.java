/*
 * Exercises the persistence layer under Robolectric. JSON fixtures are parsed with the model
 * classes' FROM_JSON_FACTORY objects, written through DatabaseManager's asynchronous transaction
 * functions, and read back with fetchCheckedObject or fetchCheckedList. Each of these returns a
 * future that the test waits on with get(). Before every test, the Robolectric application is
 * installed as BarcelonaApplication's static instance and DatabaseManager.create is called.
 * Fixtures are written with single quotes and converted by json(), and item() wraps a chosen
 * content_elements body in a full feed entry, so each test varies only the parts it checks.
 */
package com.solvalor.barcelona.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.welvotec.keyvaluestore.ObjectChange;
import com.welvotec.keyvaluestore.ReadWriteTransaction;
import com.welvotec.keyvaluestore.StoreModified;
import com.welvotec.keyvaluestore.StoreModifiedListener;
import com.solvalor.barcelona.BarcelonaApplication;
import com.solvalor.barcelona.persistence.model.AppConfig;
import com.solvalor.barcelona.persistence.model.AppConfigAndSections;
import com.solvalor.barcelona.persistence.model.BlockquoteContentElement;
import com.solvalor.barcelona.persistence.model.Content;
import com.solvalor.barcelona.persistence.model.ContentElement;
import com.solvalor.barcelona.persistence.model.Gallery;
import com.solvalor.barcelona.persistence.model.GalleryContentElement;
import com.solvalor.barcelona.persistence.model.IFrameContentElement;
import com.solvalor.barcelona.persistence.model.ImageContentElement;
import com.solvalor.barcelona.persistence.model.OembedContentElement;
import com.solvalor.barcelona.persistence.model.Pointer;
import com.solvalor.barcelona.persistence.model.RawHtmlContentElement;
import com.solvalor.barcelona.persistence.model.Section;
import com.solvalor.barcelona.persistence.model.Story;
import com.solvalor.barcelona.persistence.model.TextContentElement;
import com.solvalor.barcelona.persistence.model.VideoContentElement;
import com.solvalor.barcelona.persistence.model.WebContent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = PersistenceTest.StoreOnlyApplication.class)
public class PersistenceTest {

    /** The application object without the other managers; the store is created as onCreate creates it. */
    public static class StoreOnlyApplication extends BarcelonaApplication {
        /**
         * Empty and without a call to super, so BarcelonaApplication.onCreate never runs in these
         * tests.
         */
        @Override
        public void onCreate() {
        }
    }

    /**
     * Three top-level sections. Home is flagged main, News nests Local and has a comma-separated
     * ad_path, and Empty has no list_id. The method keys include images, whose URI the parse test
     * reads back.
     */
    private static final String CONFIG = "{'_id':'cfg','name':'Test Sun','version':'3.0',"
            + "'ads':{'site_id':'site','network_id':'net'},'keys':{'jwplayer_api_key':'jw'},"
            + "'methods':{'weather':'https://api.test/w','list':'https://api.test/l','content':'https://api.test/c',"
            + "'deeplink':'https://api.test/d','images':'https://img.test/'},"
            + "'video_accounts':[{'_id':'va','token':'tok','default':true}],"
            + "'sections':[{'title':'Home','list_id':'home','main':true},"
            + "{'title':'News','list_id':'news','ad_path':'news, local','sections':[{'title':'Local','list_id':'local'}]},"
            + "{'title':'Empty'}],"
            + "'pages':[{'title':'About','url':'https://news.test/about'}]}";

    /**
     * One image element with id i1. It is reused as featured media, as a story element and as
     * gallery members, and tests derive variants by string replacement, such as i1 to i2 or
     * removing the url pair.
     */
    private static final String IMAGE = "{'type':'image','_id':'i1','url':'https://img.test/a.jpg','width':640,'height':480}";

    @Before
    public void createDatabaseAsTheApplicationDoes() {
        // Sets the private static applicationInstance by reflection to the Robolectric application
        // before DatabaseManager.create runs, so the store is created with the application already
        // in place.
        ReflectionHelpers.setStaticField(BarcelonaApplication.class, "applicationInstance", RuntimeEnvironment.getApplication());
        DatabaseManager.create();
    }

    /**
     * Every single quote becomes a double quote before parsing, so fixture text cannot hold an
     * apostrophe of its own. For example, {'a':'b'} is read as {"a":"b"}.
     */
    private static JsonNode json(String singleQuoted) throws Exception {
        return new ObjectMapper().readTree(singleQuoted.replace('\'', '"'));
    }

    private static String item(String id, String type, String elements) {
        return "{'_id':'" + id + "','type':'" + type + "','origin_url':'https://news.test/" + id + "',"
                + "'titles':{'main':'Title " + id + " &amp; more'},'credits':{'authors':[{'name':'Pat'}]},"
                + "'taxonomies':{'categories':[{'name':'News','path':'/News','main':'true'}],'tags':[{'name':'Tag','slug':'tag'}]},"
                + "'featured_media':{'image':" + IMAGE + "},'content_elements':[" + elements + "]}";
    }

    /**
     * Joins the entries with commas into one JSON array and parses it as a collection. The result
     * holds the kept contents plus metadata about the list as received.
     */
    private static CollectionFactoryResult<Content, ParsedCollectionMetadata> parseList(String... items) throws Exception {
        return Content.FROM_JSON_FACTORY.createCollectionFromJSON(json("[" + String.join(",", items) + "]"));
    }

    private static List<String> keys(List<? extends Content> contents) {
        List<String> keys = new ArrayList<>();
        for (Content content : contents) {
            keys.add(content.getKey());
        }
        return keys;
    }

    private static List<String> titles(List<Section> sections) {
        List<String> titles = new ArrayList<>();
        for (Section section : sections) {
            titles.add(section.getTitle());
        }
        return titles;
    }

    /**
     * Waits on the future and returns the cause wrapped in its ExecutionException. If the future
     * completes normally, fail throws an AssertionError, so the return after it is never reached.
     */
    private static Throwable failureOf(java.util.concurrent.Future<?> future) throws InterruptedException {
        try {
            future.get();
        } catch (ExecutionException e) {
            return e.getCause();
        }
        fail("expected the future to fail");
        return null;
    }

    /**
     * Parses CONFIG and stores it in one read-write transaction on the write connection. It waits
     * on the future, so the config and sections are stored by the time it returns, and the parsed
     * object is returned for comparison.
     */
    private static AppConfigAndSections saveConfig() throws Exception {
        AppConfigAndSections parsed = AppConfig.FROM_JSON_FACTORY.createFromJSON(json(CONFIG));
        DatabaseManager.createAsyncFunctionForReadWriteTransaction(DatabaseManager.sharedInstance().getWriteConnection(),
                AppConfig.SAVE_APP_CONFIG_AND_SECTIONS_TRANSACTION).apply(parsed).get();
        return parsed;
    }

    @Test
    public void parsesAConfigWithItsSectionTreeFlattened() throws Exception {
        AppConfigAndSections parsed = AppConfig.FROM_JSON_FACTORY.createFromJSON(json(CONFIG));

        AppConfig config = parsed.getAppConfig();
        assertEquals("Test Sun", config.getName());
        assertEquals("site", config.getAdConfig().getSiteId());
        assertEquals("jw", config.getKeys().get(AppConfig.APIKeys.JWPLAYER_KEY));
        assertEquals("https://img.test/", config.getURI(AppConfig.IMAGES).toString());
        assertEquals(1, config.getPages().size());
        // Children come before their parent and inherit its title and ad path; a section with
        // nothing to show is skipped.
        List<Section> sections = new ArrayList<>(parsed.getSections());
        // Traced from CONFIG: Home, then News's child Local ahead of News itself; Empty has no
        // list_id and is absent.
        assertEquals(Arrays.asList("Home", "Local", "News"), titles(sections));
        assertEquals(Optional.of("News"), sections.get(1).getParentSectionTitle());
        // The ad_path 'news, local' is split at the comma with the space dropped, giving two
        // entries.
        assertEquals(Optional.of(Arrays.asList("news", "local")), sections.get(1).getParentAdPath());
        // Home's list id, chosen by its 'main':true flag.
        assertEquals("home", parsed.getMainSectionListId());
    }

    @Test
    public void parsesAListOfStoriesWithEveryElementType() throws Exception {
        // One element of each kind. The video's origin_id is padded with spaces, the gallery nests
        // two image copies, and the sunshinegirl element carries its image under content_object.
        String elements = "{'type':'text','_id':'t1','content':'Hello','paragraph':'wrap'}," + IMAGE + ","
                + "{'type':'video','origin_id':' yt1 ','origin_cms':'youtube','thumbnail':'https://img.test/t.jpg'},"
                + "{'type':'blockquote','_id':'q1','content':'Quote'},"
                + "{'type':'gallery','_id':'g1','title':'Pictures','content_elements':[" + IMAGE + "," + IMAGE + "]},"
                + "{'type':'raw_html','_id':'r1','content':'<b>raw</b>'},"
                + "{'type':'oembed','_id':'o1','html':'<blockquote>post</blockquote>'},"
                + "{'type':'iframe','_id':'f1','url':'https://embed.test/x'},"
                + "{'type':'sunshinegirl','content_id':'c1','content_object':[" + IMAGE + "]}";
        // Marked by content_type rather than type, with no titles or other item fields, and
        // expected to parse as WebContent.
        String webContent = "{'content_type':'web-content','_id':'w1','html':'<p>web</p>'}";

        // s2 is a whole item of type sunshinegirl with an empty body. It stays in the list, unlike
        // the element of that type inside s1.
        CollectionFactoryResult<Content, ParsedCollectionMetadata> result = parseList(item("s1", "story", elements), item("s2", "sunshinegirl", ""), webContent);

        assertEquals(Arrays.asList("s1", "s2", "w1"), keys(result.getContent()));
        Story story = (Story) result.getContent().get(0);
        // The &amp; entity in the title comes back as a plain ampersand.
        assertEquals("Title s1 & more", story.getHeadline());
        List<Class<?>> types = new ArrayList<>();
        for (ContentElement element : story.getContentElements()) {
            types.add(element.getClass());
        }
        // The sunshine-girl element is dropped from a story's body.
        assertEquals(Arrays.<Class<?>>asList(TextContentElement.class, ImageContentElement.class, VideoContentElement.class,
                BlockquoteContentElement.class, GalleryContentElement.class, RawHtmlContentElement.class,
                OembedContentElement.class, IFrameContentElement.class), types);
        // Index 4 is the gallery once the sunshinegirl element is gone, and it holds both IMAGE
        // copies.
        assertEquals(2, ((GalleryContentElement) story.getContentElements().get(4)).getAllMedia().size());
        // The spaces around yt1 are trimmed.
        assertEquals(Optional.of("yt1"), ((VideoContentElement) story.getContentElements().get(2)).getOriginId());
        assertTrue(result.getContent().get(2) instanceof WebContent);
        // Web content compares without failing, so a list compares with its own reparse.
        assertEquals(result.getContent(), parseList(item("s1", "story", elements), item("s2", "sunshinegirl", ""), webContent).getContent());
    }

    @Test
    public void parsesAGalleryAndAPointer() throws Exception {
        // The second gallery image gets id i2 so the two media entries differ, and the pointer is
        // an item with an empty body.
        List<Content> contents = parseList(item("g1", "gallery", IMAGE + "," + IMAGE.replace("i1", "i2")), item("p1", "pointer", "")).getContent();

        Gallery parsedGallery = (Gallery) contents.get(0);
        assertEquals(2, parsedGallery.getAllMedia().size());
        // A gallery parses to a type that is not StoryDetailContent.
        assertFalse(parsedGallery instanceof StoryDetailContent);
        Pointer parsedPointer = (Pointer) contents.get(1);
        // A pointer answers getContent with itself.
        assertEquals(parsedPointer, parsedPointer.getContent());
        assertEquals("https://news.test/p1", parsedPointer.getOriginURL().get().toString());
        // The body is empty, so the one media entry must come from featured_media, which is also
        // what getTopImage returns.
        assertEquals(1, parsedPointer.getAllMedia().size());
        assertEquals(parsedPointer.getTopImage(), parsedPointer.getFeaturedMedia().get().getImage());
    }

    @Test
    public void savesAConfigWithSectionsAndReadsThemBackInOrder() throws Exception {
        AppConfigAndSections parsed = saveConfig();

        // The config read back through the cached-config helper equals the parsed one.
        assertEquals(parsed.getAppConfig(), AppConfig.readCachedAppConfig());
        // The final true lets the read skip stored objects of another class, as
        // readingWithTheWrongClassFails shows; the order of the stored list matches the parsed
        // order.
        DatabaseListFetchResult<Section> stored = DatabaseManager.fetchCheckedList(
                DatabaseManager.sharedInstance().getReadConnection(), "sections", Section.class, true).get();
        assertEquals(new ArrayList<>(parsed.getSections()), stored.getContents());
        assertEquals(Arrays.asList("Home", "Local", "News"), titles(stored.getContents()));
        // Resolved from the stored sections via the main flag set on Home in CONFIG.
        assertEquals("Home", AppConfig.getMainSection().get().getTitle());
        // The list is the caller's to change, as the sections screen does.
        stored.getContents().remove(0);
    }

    @Test
    public void savesThenAppendsAFeedAndReadsItBackInOrderWithTheNextRemoteIndex() throws Exception {
        DatabaseManager manager = DatabaseManager.sharedInstance();
        // The collection name is built from the list id by DatabaseManager; the test uses it only
        // as an opaque key.
        String collection = manager.getFormattedSectionListId("home");
        // The item of an unknown type is skipped but still counts towards the next page's index.
        manager.createAsyncFunctionForSaveKeyedModelCollection(collection)
                .apply(parseList(item("s1", "story", ""), item("s2", "story", ""), "{'_id':'x','type':'poll'}")).get();
        manager.createAsyncFunctionForAppendToKeyedModelCollection(collection)
                .apply(parseList(item("s3", "story", ""), item("s4", "story", ""))).get();

        DatabaseListFetchResult<Content> stored = DatabaseManager.fetchCheckedList(manager.getReadConnection(), collection, Content.class, true).get();
        assertEquals(Arrays.asList("s1", "s2", "s3", "s4"), keys(stored.getContents()));
        // Trace: the first page received three items, so the next index is 3; appending two makes
        // it 5, though only four items are stored.
        assertEquals(5, stored.getMetadata().getNextItemRemoteIndex());

        // Saving again replaces the collection.
        manager.createAsyncFunctionForSaveKeyedModelCollection(collection).apply(parseList(item("s5", "story", ""))).get();
        stored = DatabaseManager.fetchCheckedList(manager.getReadConnection(), collection, Content.class, true).get();
        assertEquals(Arrays.asList("s5"), keys(stored.getContents()));
        // One item received, so the next remote index starts again at 1.
        assertEquals(1, stored.getMetadata().getNextItemRemoteIndex());
    }

    @Test
    public void readingAMissingObjectFailsAsCallersExpect() throws Exception {
        // The test expects an empty store here, so each lookup below misses.
        Throwable failure = failureOf(DatabaseManager.fetchCheckedObject(DatabaseManager.sharedInstance().getReadConnection(),
                "single_stories", "nothing", StoryDetailContent.class));
        assertTrue(failure instanceof NoSuchObjectException);
        assertTrue(failureOf(DatabaseManager.fetchCheckedList(DatabaseManager.sharedInstance().getReadConnection(),
                "sections", Section.class, true)) instanceof NoSuchObjectException);
        // The index type of a list id that was never saved fails with the same exception.
        assertTrue(failureOf(DatabaseManager.sharedInstance().fetchIndexType("home")) instanceof NoSuchObjectException);
        // The config helpers answer a missing config with null or an absent Optional rather than a
        // failed future.
        assertNull(AppConfig.readCachedAppConfig());
        assertFalse(AppConfig.getMainSection().isPresent());
    }

    @Test
    public void aValueOverSixtyFourKibibytesRoundTripsThroughSegments() throws Exception {
        // 150000 one-byte characters, more than twice 65536 and less than three times, matching
        // the three segment rows expected below.
        char[] chars = new char[150000];
        Arrays.fill(chars, 'x');
        final String big = new String(chars);
        // A custom callback stores the string under blobs/big, taking it as the transaction input.
        DatabaseManager.createAsyncFunctionForReadWriteTransaction(DatabaseManager.sharedInstance().getWriteConnection(),
                new DatabaseManager.ReadWriteTransactionCallWithInput<String, Void>() {
                    @Override
                    public Void callInTransaction(ReadWriteTransaction transaction, String input) {
                        transaction.putObject("blobs", "big", input);
                        return null;
                    }
                }).apply(big).get();

        // The read joins the segments back into the full string.
        assertEquals(big, DatabaseManager.fetchCheckedObject(DatabaseManager.sharedInstance().getReadConnection(), "blobs", "big", String.class).get());
        // Counts the raw rows in the entities table for this collection and key, so this assertion
        // depends on that table and its segment column.
        Cursor cursor = DatabaseManager.sharedInstance().getReadConnection().getDatabase()
                .rawQuery("SELECT segment FROM entities WHERE collection = ? AND key = ? ORDER BY segment", new String[]{"blobs", "big"});
        try {
            assertEquals(3, cursor.getCount());
        } finally {
            // Closed in finally so the cursor is released even when the count assertion fails.
            cursor.close();
        }
    }

    @Test
    public void aWriteNotifiesTheStoreListenerWithTheChangedKeys() throws Exception {
        // Each notification's change set is copied into a HashSet, so it can be compared as a set
        // later.
        final List<Set<ObjectChange>> notified = new ArrayList<>();
        DatabaseManager.sharedInstance().getKeyValueStore().addModificationListener(new StoreModifiedListener() {
            @Override
            public void storeModified(StoreModified storeModified) {
                notified.add(new HashSet<>(storeModified.getChanges()));
            }
        });

        AppConfigAndSections parsed = saveConfig();

        // One save makes one notification that covers every key written in the transaction.
        assertEquals(1, notified.size());
        Set<String> changed = new HashSet<>();
        for (ObjectChange change : notified.get(0)) {
            changed.add(change.getCollection() + "/" + change.getKey());
        }
        // Expected keys: the config under app_config, the metadata entry for the sections list,
        // and one entry per stored section.
        Set<String> expected = new HashSet<>(Arrays.asList("app_config/appConfiguration", "collectionMetadata/sections"));
        for (Section section : parsed.getSections()) {
            expected.add("sections/" + section.getKey());
        }
        assertEquals(expected, changed);
        // A failed read-write transaction writes nothing and tells no one.
        failureOf(DatabaseManager.createAsyncFunctionForReadWriteTransaction(DatabaseManager.sharedInstance().getWriteConnection(),
                new DatabaseManager.ReadWriteTransactionCallWithInput<Void, Void>() {
                    @Override
                    public Void callInTransaction(ReadWriteTransaction transaction, Void input) {
                        // Clears every section and then throws, so the whole transaction is rolled
                        // back.
                        transaction.removeAllKeysInCollection("sections");
                        throw new IllegalStateException("rolled back");
                    }
                }).apply(null));
        // Still one notification from the earlier save.
        assertEquals(1, notified.size());
        // The three sections Home, Local and News remain; false means no stored object may be
        // skipped, so a stray object would fail the read.
        assertEquals(3, DatabaseManager.fetchCheckedList(DatabaseManager.sharedInstance().getReadConnection(), "sections", Section.class, false).get().getContents().size());
    }

    @Test
    public void requiredFieldsMissingFailOrSkipTheItem() throws Exception {
        try {
            // CONFIG without its name pair; parsing throws NullPointerException, which counts as
            // the expected failure.
            AppConfig.FROM_JSON_FACTORY.createFromJSON(json(CONFIG.replace("'name':'Test Sun',", "")));
            fail("a config without a name must not parse");
        } catch (NullPointerException expected) {
        }
        // A story without its id, or with a text element without content, is left out of the list;
        // an image without a url is left out of the story.
        CollectionFactoryResult<Content, ParsedCollectionMetadata> result = parseList(
                item("s1", "story", "").replace("'_id':'s1',", ""),
                item("s2", "story", "{'type':'text','_id':'t1','paragraph':'wrap'}"),
                item("s3", "story", IMAGE.replace("'url':'https://img.test/a.jpg',", "")));
        // Only s3 is kept: s1 has no _id and s2's text element has no content.
        assertEquals(Arrays.asList("s3"), keys(result.getContent()));
        assertTrue(result.getContent().get(0).getContentElements().isEmpty());
        // The remote count is 3, counting every item received, including the two left out.
        assertEquals(3, result.getMetadata().getRemoteItemCount());
    }

    @Test
    public void unknownTypesAreSkipped() throws Exception {
        // A poll element inside s1 and a podcast entry at the top level, both of unknown types.
        CollectionFactoryResult<Content, ParsedCollectionMetadata> result = parseList(
                item("s1", "story", "{'type':'poll','_id':'p1'}," + IMAGE), "{'_id':'x','type':'podcast'}");

        assertEquals(Arrays.asList("s1"), keys(result.getContent()));
        // The poll element is gone and only the IMAGE element remains.
        assertEquals(1, result.getContent().get(0).getContentElements().size());
        assertTrue(result.getContent().get(0).getContentElements().get(0) instanceof ImageContentElement);
        // The element factory answers an unknown type with null rather than throwing.
        assertNull(ContentElement.FROM_JSON_FACTORY.createFromJSON(json("{'type':'poll'}")));
    }

    @Test
    public void readingWithTheWrongClassFails() throws Exception {
        final DatabaseManager manager = DatabaseManager.sharedInstance();
        Content story = parseList(item("s1", "story", "")).getContent().get(0);
        // Saves the story with the key prefix deeplink-, so s1 is stored under deeplink-s1.
        manager.createAsyncFunctionForSaveKeyedModel("deeplink_single_stories", Optional.of("deeplink-")).apply(story).get();

        assertEquals(story, DatabaseManager.fetchCheckedObject(manager.getReadConnection(), "deeplink_single_stories", "deeplink-s1", StoryDetailContent.class).get());
        // Reading the same key as a Section fails the future with ClassCastException.
        assertTrue(failureOf(DatabaseManager.fetchCheckedObject(manager.getReadConnection(),
                "deeplink_single_stories", "deeplink-s1", Section.class)) instanceof ClassCastException);

        // In a list an object of another class is skipped, or fails the read when nothing may be skipped.
        String collection = manager.getFormattedSectionListId("home");
        manager.createAsyncFunctionForSaveKeyedModelCollection(collection).apply(parseList(item("s1", "story", ""), item("s2", "story", ""))).get();
        // Overwrites s2 in the home list with a plain string under the same key.
        DatabaseManager.createAsyncFunctionForReadWriteTransaction(manager.getWriteConnection(),
                new DatabaseManager.ReadWriteTransactionCallWithInput<String, Void>() {
                    @Override
                    public Void callInTransaction(ReadWriteTransaction transaction, String key) {
                        transaction.putObject(manager.getFormattedSectionListId("home"), key, "not content");
                        return null;
                    }
                }).apply("s2").get();
        // With true, the string at s2 is skipped and only s1 comes back.
        assertEquals(Arrays.asList("s1"), keys(DatabaseManager.fetchCheckedList(manager.getReadConnection(), collection, Content.class, true).get().getContents()));
        // With false, the same read fails the future instead.
        assertTrue(failureOf(DatabaseManager.fetchCheckedList(manager.getReadConnection(), collection, Content.class, false)) instanceof ClassCastException);
    }
}
