// Stand-in for the news API's content back end: the small store NewsApiServer answers from (the
// config with its sections tree, lists, stories, a gallery, videos and images). Every answer is
// computed from the items below: lists are filtered and paged, searches matched.
package newsapi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class ContentStore {

    /** Items per list or search page; the app asks for the next page with from = items seen. */
    public static final int PAGE_SIZE = 3;

    private static final JsonNodeFactory JSON = JsonNodeFactory.instance;

    private final String base;
    private final Map<String, ObjectNode> items = new LinkedHashMap<>();
    private final Map<String, ListDefinition> lists = new LinkedHashMap<>();
    private final Map<String, String> youTubeIdsByOriginId = new HashMap<>();
    private final Map<String, int[]> imageSizesByUrl = new HashMap<>();

    private static class ListDefinition {
        final String type;
        final List<String> curatedIds;
        final Predicate<JsonNode> filter;

        ListDefinition(String type, List<String> curatedIds, Predicate<JsonNode> filter) {
            this.type = type;
            this.curatedIds = curatedIds;
            this.filter = filter;
        }
    }

    public ContentStore(String baseUrl) {
        base = baseUrl;
        ObjectNode news = category("News", "/News", "news", false);
        ObjectNode local = category("Local", "/News/Local", "local", true);
        ObjectNode sports = category("Sports", "/Sports", "sports", true);
        ObjectNode entertainment = category("Entertainment", "/Entertainment", "entertainment", true);
        ObjectNode weather = tag("Weather", "weather");
        ObjectNode hockey = tag("Hockey", "hockey");
        ObjectNode cityHall = tag("City Hall", "city-hall");
        ObjectNode music = tag("Music", "music");

        // The seven items are built here once and the store never adds or removes any later, so
        // every list, search and lookup answers from the same fixed set, unlike a live news back
        // end whose content changes as stories are published.
        add(item("story-storm", "story", "Storm brings heavy snow to the city", "2024-09-10T15:00:00Z",
                "news/local/storm-brings-heavy-snow", cats(local, news), tags(weather),
                elements(text("story-storm-1", "Snow fell all night across the city.", "wrap"),
                        image("img-storm", 1200, 800, "Ploughs on the main street"),
                        text("story-storm-2", "Crews expect to clear the main roads by noon.", "wrap"))));
        add(item("gallery-snow", "gallery", "In pictures: the first snowfall", "2024-09-10T14:00:00Z",
                "news/local/first-snowfall-gallery", cats(local), tags(weather),
                elements(image("img-snow-1", 1024, 768, "A snowy park"),
                        image("img-snow-2", 768, 1024, "Children sledding"),
                        image("img-snow-3", 1024, 683, "The river at dawn"))));
        add(item("story-overtime", "story", "Home side wins in overtime", "2024-09-10T12:00:00Z",
                "sports/home-side-wins-in-overtime", cats(sports), tags(hockey),
                elements(text("story-overtime-1", "A late goal settled a tight game.", "wrap"),
                        video("brightcove", "bc-5001", "owXk3tnq2aE", "Overtime winner"),
                        blockquote("story-overtime-q", "We never stopped believing."))));
        add(item("story-budget", "story", "Council approves new budget", "2024-09-09T18:00:00Z",
                "news/local/council-approves-budget", cats(local, news), tags(cityHall),
                elements(text("story-budget-1", "The vote passed nine to four.", "open"),
                        text("story-budget-2", "Property taxes rise by two per cent.", "close"),
                        image("img-council", 1280, 720, "Council chambers"))));
        add(item("story-festival", "story", "Music festival returns downtown", "2024-09-09T10:00:00Z",
                "entertainment/music-festival-returns", cats(entertainment), tags(music),
                elements(text("story-festival-1", "Forty bands play over three days.", "wrap"),
                        image("img-festival", 1600, 900, "The main stage"))));
        add(byline(item("story-goalie", "story", "Goalie signs contract extension", "2024-09-08T20:00:00Z",
                "sports/goalie-signs-extension", cats(sports), tags(hockey),
                elements(text("story-goalie-1", "The deal runs for four more seasons.", "wrap"))), "Sports Desk"));
        add(item("story-outage", "story", "Power restored after outage", "2024-09-08T08:00:00Z",
                "news/power-restored-after-outage", cats(category("News", "/News", "news", true)),
                tags(weather),
                elements(text("story-outage-1", "Most homes had power back by morning.", "wrap"),
                        video("kaltura", "kt-7002", "Qm3vR8tLp0s", "Crews at work"))));

        lists.put("top-stories", new ListDefinition("dynamic", null, item -> true));
        lists.put("news", new ListDefinition("dynamic", null, item -> inCategory(item, "slug", "news")));
        lists.put("local", new ListDefinition("dynamic", null, item -> inCategory(item, "slug", "local")));
        lists.put("sports", new ListDefinition("curated", Arrays.asList("story-goalie", "story-overtime"), null));
        lists.put("entertainment", new ListDefinition("dynamic", null, item -> inCategory(item, "slug", "entertainment")));
    }

    /** The app config: ads, keys (no JW Player licence key), methods pointing back here, sections. */
    public ObjectNode config(String name, String version) {
        ObjectNode config = JSON.objectNode();
        config.put("_id", "config-" + name + "-android-phone").put("name", name).put("version", version)
                .put("client_id", "android").put("platform", "android").put("build", "phone");
        config.putObject("ads").put("site_id", "standin.site").put("network_id", "0000000");
        ObjectNode keys = config.putObject("keys");
        for (String key : new String[]{"comscore_c2", "comscore_secret", "newrelic_application_id",
                "google_analytics_tracking_id", "twitter_key", "twitter_secret", "youtube-api-key",
                "mparticle_key", "mparticle_secret"}) {
            keys.put(key, "standin-" + key);
        }
        keys.put("feedback_email", "feedback@example.com");
        ObjectNode methods = config.putObject("methods");
        methods.put("weather", base + "/weather").put("list", base + "/lists").put("content", base + "/content")
                .put("deeplink", base + "/content/url").put("images", base + "/images");
        config.putArray("video_accounts").addObject().put("_id", "brightcove-main").put("token", "standin-token")
                .put("name", "Main").put("provider", "brightcove").put("default", true);
        ArrayNode sections = config.putArray("sections");
        sections.add(section("Top Stories", "top-stories", "news,top").put("main", true));
        ObjectNode newsSection = section("News", "news", "news");
        newsSection.putArray("sections").add(section("Local", "local", "news,local"));
        sections.add(newsSection);
        sections.add(section("Sports", "sports", "sports"));
        sections.add(section("Entertainment", "entertainment", "entertainment"));
        config.putArray("pages");
        return config;
    }

    /** The list definition ([{_id, type}]), or null for an unknown list. */
    public ArrayNode listDefinition(String listId) {
        ListDefinition list = lists.get(listId);
        if (list == null) {
            return null;
        }
        ArrayNode definition = JSON.arrayNode();
        definition.addObject().put("_id", listId).put("type", list.type);
        return definition;
    }

    /** One page of a list starting at from, or null for an unknown list. */
    public ArrayNode listPage(String listId, int from) {
        ListDefinition list = lists.get(listId);
        if (list == null) {
            return null;
        }
        List<JsonNode> contents = new ArrayList<>();
        if (list.curatedIds != null) {
            for (String id : list.curatedIds) {
                contents.add(items.get(id));
            }
        } else {
            contents = newestFirst(list.filter);
        }
        return page(contents, from);
    }

    /**
     * Search by category or tag: field is cats, cats_slug, tags or tags_slug; terms the parsed
     * [["a","b"],...]. An item matches when each inner group has a term it carries.
     */
    public ArrayNode search(String field, JsonNode terms, int from) {
        String taxonomy = field.startsWith("cats") ? "categories" : "tags";
        String property = field.endsWith("_slug") ? "slug" : "name";
        return page(newestFirst(item -> {
            for (JsonNode group : terms) {
                boolean any = false;
                for (JsonNode term : group) {
                    any |= carries(item, taxonomy, property, term.asText());
                }
                if (!any) {
                    return false;
                }
            }
            return true;
        }), from);
    }

    public ObjectNode content(String id) {
        return items.get(id);
    }

    public ObjectNode contentByUrl(String url) {
        for (ObjectNode item : items.values()) {
            if (stripSlash(item.path("origin_url").asText()).equals(stripSlash(url))) {
                return item;
            }
        }
        return null;
    }

    public String youTubeId(String originId) {
        return youTubeIdsByOriginId.get(originId);
    }

    /** {width, height} of a stored image by its URL, or null. */
    public int[] imageSize(String url) {
        return imageSizesByUrl.get(url);
    }

    private List<JsonNode> newestFirst(Predicate<JsonNode> filter) {
        List<JsonNode> matches = new ArrayList<>();
        for (ObjectNode item : items.values()) {
            if (filter.test(item)) {
                matches.add(item);
            }
        }
        matches.sort(Comparator.comparing((JsonNode item) -> item.path("published_on").asText()).reversed());
        return matches;
    }

    private static ArrayNode page(List<JsonNode> contents, int from) {
        ArrayNode page = JSON.arrayNode();
        for (int i = Math.max(from, 0); i < contents.size() && page.size() < PAGE_SIZE; i++) {
            page.add(contents.get(i));
        }
        return page;
    }

    private static boolean inCategory(JsonNode item, String property, String value) {
        return carries(item, "categories", property, value);
    }

    private static boolean carries(JsonNode item, String taxonomy, String property, String value) {
        for (JsonNode entry : item.path("taxonomies").path(taxonomy)) {
            if (entry.path(property).asText().equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    private static String stripSlash(String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    private void add(ObjectNode item) {
        items.put(item.path("_id").asText(), item);
    }

    private ObjectNode item(String id, String type, String title, String published, String path,
                            ArrayNode categories, ArrayNode tags, ArrayNode elements) {
        ObjectNode item = JSON.objectNode();
        item.put("_id", id).put("type", type).put("origin_url", base + "/" + path + "/")
                .put("origin_url_path", "/" + path + "/").put("published_on", published).put("modified_on", published);
        item.putObject("titles").put("main", title);
        item.put("excerpt", "<p>" + title + ".</p>");
        item.putObject("credits").putArray("authors").addObject().put("name", "Staff Reporter");
        ObjectNode taxonomies = item.putObject("taxonomies");
        taxonomies.set("categories", categories);
        taxonomies.set("tags", tags);
        item.set("content_elements", elements);
        return item;
    }

    private static ObjectNode byline(ObjectNode item, String byline) {
        item.putObject("metadata").putArray("pn_author_byline").add(byline);
        return item;
    }

    private static ObjectNode category(String name, String path, String slug, boolean main) {
        ObjectNode category = JSON.objectNode();
        category.put("name", name).put("path", path).put("slug", slug).put("type", "category")
                .put("main", Boolean.toString(main));
        return category;
    }

    private static ObjectNode tag(String name, String slug) {
        return JSON.objectNode().put("name", name).put("slug", slug);
    }

    private static ArrayNode cats(ObjectNode... categories) {
        return JSON.arrayNode().addAll(Arrays.<JsonNode>asList(categories));
    }

    private static ArrayNode tags(ObjectNode... tags) {
        return JSON.arrayNode().addAll(Arrays.<JsonNode>asList(tags));
    }

    private static ArrayNode elements(ObjectNode... elements) {
        return JSON.arrayNode().addAll(Arrays.<JsonNode>asList(elements));
    }

    private static ObjectNode text(String id, String content, String paragraph) {
        return JSON.objectNode().put("type", "text").put("_id", id).put("content", content).put("paragraph", paragraph);
    }

    private static ObjectNode blockquote(String id, String content) {
        return JSON.objectNode().put("type", "blockquote").put("_id", id).put("content", content);
    }

    private ObjectNode image(String id, int width, int height, String caption) {
        String url = base + "/originals/" + id + ".png";
        imageSizesByUrl.put(url, new int[]{width, height});
        return JSON.objectNode().put("type", "image").put("_id", id).put("url", url).put("width", width)
                .put("height", height).put("caption", caption).put("credit", "Staff Photographer")
                .put("mime_type", "image/png");
    }

    private ObjectNode video(String cms, String originId, String youTubeId, String title) {
        youTubeIdsByOriginId.put(originId, youTubeId);
        String thumbnail = base + "/originals/" + originId + ".png";
        imageSizesByUrl.put(thumbnail, new int[]{1280, 720});
        return JSON.objectNode().put("type", "video").put("publication_id", "brightcove-main")
                .put("origin_id", originId).put("origin_cms", cms).put("title", title)
                .put("thumbnail", thumbnail).put("monetize", false);
    }

    private static ObjectNode section(String title, String listId, String adPath) {
        return JSON.objectNode().put("title", title).put("list_id", listId).put("ad_path", adPath);
    }
}
