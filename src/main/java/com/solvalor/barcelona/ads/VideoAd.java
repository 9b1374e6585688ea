/*
 * Reads ad targeting values from a string-keyed map once, at construction, and later writes them
 * into a Rhino JavaScript object under the same short keys. The constructor calls buildProperties,
 * which turns each known key into a present or absent optional field and resolves the page value
 * to STORY or INDEX. getNativeDictionary then puts an empty string in place of each absent field
 * and lowercases the page and location values.
 */
package com.solvalor.barcelona.ads;

import com.google.common.base.Optional;
import com.welvotec.library.logging.Log;

import java.util.HashMap;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;

public class VideoAd {

    /**
     * These keys are used both to read the incoming map and to name the properties of the
     * JavaScript object, so a key change affects both sides.
     */
    private static final String AD_CATEGORY_KEY = "ck";
    private static final String AD_SUBCATEGORY_KEY = "sck";
    private static final String AD_NETWORK_ID_KEY = "nk";
    private static final String AD_ARTICLE_ID_KEY = "aid";
    private static final String AD_PROPERTY_KEY = "pr";
    private static final String AD_PAGE_LOCATION_KEY = "loc";
    private static final String AD_PAGE_KEY = "page";
    private static final String AD_CONTENT_AUTHOR_KEY = "author";

    public enum ContentSource {
        STORY,
        INDEX
    }

    private HashMap<String, Object> customTargetings;
    private Optional<String> category;
    private Optional<String> subCategoryPath;
    private Optional<String> networkId;
    private Optional<String> articleId;
    private Optional<String> property;
    private ContentSource page;
    private Optional<String> pageLocation;
    private Optional<String> author;


    public VideoAd(HashMap<String, Object> customTargetings) {
        this.customTargetings = customTargetings;
        buildProperties();
    }

    private void buildProperties() {
        // With a null map no field is assigned and the method returns at once.
        if (customTargetings == null) {
            // Required properties not present, cant build
            return;
        }
        // A present key gives Optional.of the value cast to String, so the value must be a
        // non-null String; a missing key gives absent.
        category = customTargetings.containsKey(AD_CATEGORY_KEY) ? Optional.of((String) customTargetings.get(AD_CATEGORY_KEY)) : Optional.<String>absent();
        subCategoryPath = customTargetings.containsKey(AD_SUBCATEGORY_KEY) ? Optional.of((String) customTargetings.get(AD_SUBCATEGORY_KEY)) : Optional.<String>absent();
        networkId = customTargetings.containsKey(AD_NETWORK_ID_KEY) ? Optional.of((String) customTargetings.get(AD_NETWORK_ID_KEY)) : Optional.<String>absent();
        articleId = customTargetings.containsKey(AD_ARTICLE_ID_KEY) ? Optional.of((String) customTargetings.get(AD_ARTICLE_ID_KEY)) : Optional.<String>absent();
        property = customTargetings.containsKey(AD_PROPERTY_KEY) ? Optional.of((String) customTargetings.get(AD_PROPERTY_KEY)) : Optional.<String>absent();
        pageLocation = customTargetings.containsKey(AD_PAGE_LOCATION_KEY) ? Optional.of((String) customTargetings.get(AD_PAGE_LOCATION_KEY)) : Optional.<String>absent();
        author = customTargetings.containsKey(AD_CONTENT_AUTHOR_KEY) ? Optional.of((String) customTargetings.get(AD_CONTENT_AUTHOR_KEY)) : Optional.<String>absent();
        // The page value is matched against the enum names ignoring case, so "story" or "Index"
        // match. Any other value, such as "video", is logged and treated as STORY, and a missing
        // key also gives STORY.
        if (customTargetings.containsKey(AD_PAGE_KEY)) {
            if (((String) customTargetings.get(AD_PAGE_KEY)).equalsIgnoreCase(ContentSource.STORY.toString())) {
                page = ContentSource.STORY;
            } else if (((String) customTargetings.get(AD_PAGE_KEY)).equalsIgnoreCase(ContentSource.INDEX.toString())) {
                page = ContentSource.INDEX;
            } else {
                Log.d("VideoAd","Unrecognized VideoAd content source, expected type STORY or INDEX");
                page = ContentSource.STORY;
            }
        } else {
            // Assume its a default content source is a page view type of STORY
            page = ContentSource.STORY;
        }
    }

    /**
     * Creates a plain object in the given scope and fills all eight keys. Each absent value
     * becomes "". For example, page INDEX becomes "index" and a location of "Top" becomes "top".
     */
    public NativeObject getNativeDictionary(Context context, ScriptableObject scope) {
        NativeObject videoNative = (NativeObject)context.newObject(scope);

        videoNative.put(AD_CATEGORY_KEY, videoNative, category.or(""));
        videoNative.put(AD_SUBCATEGORY_KEY, videoNative, subCategoryPath.or(""));
        videoNative.put(AD_NETWORK_ID_KEY, videoNative, networkId.or(""));
        videoNative.put(AD_ARTICLE_ID_KEY, videoNative, articleId.or(""));
        videoNative.put(AD_PROPERTY_KEY, videoNative, property.or(""));
        videoNative.put(AD_PAGE_KEY, videoNative, page.toString().toLowerCase());
        videoNative.put(AD_PAGE_LOCATION_KEY, videoNative, pageLocation.or("").toLowerCase());
        videoNative.put(AD_CONTENT_AUTHOR_KEY, videoNative, author.or(""));

        return videoNative;
    }
}
