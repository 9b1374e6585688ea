/*
 * Holds the inputs that the ad-selection script needs for one ad slot on an index or story page.
 * Instances are built only through the factory methods, which fill in the property abbreviation
 * and the ad environment at creation time. AdLogic converts an instance into a Rhino object with
 * getNativeDictionary, passes that to its script, and then applies getAdPathParams to the
 * resulting targeting.
 */
package com.solvalor.barcelona.ads;

import com.google.common.base.Optional;
import com.solvalor.barcelona.propertyManager.PropertyManager;
import com.solvalor.barcelona.propertyManager.StringRef;
import com.solvalor.barcelona.tweaks.BarcelonaTweaks;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;

public final class AdInput {
    /**
     * Sent to the script lowercased, for example STORY becomes "story".
     */
    private enum Page {
        INDEX, TAG_INDEX, STORY
    }

    public enum TweakAdEnvironment {
        WELVOTEC, STAGING, PRODUCTION;
        /**
         * The lowercased constant name, for example STAGING gives "staging".
         */
        public String getValue() {
            return this.toString().toLowerCase();
        }
    }

    private String              propertyAbbreviation;
    private AdSlot              slot;
    private String              networkId;
    private String              siteId;
    private String[]            categories;
    private Page                page;
    private String[]            tags;
    private Optional<String>    storyId;
    private Optional<String>    authorName;
    private TweakAdEnvironment  environment;
    private Optional<AdPathParams> adPathParams;

    private AdInput(String propertyAbbreviation, AdSlot slot, String networkId, String siteId, String[] categories, Page page, String[] tags, Optional<String> storyId, Optional<String> authorName, TweakAdEnvironment environment, Optional<AdPathParams> adPathParams) {
        this.propertyAbbreviation = propertyAbbreviation;
        this.slot = slot;
        this.networkId = networkId;
        this.siteId = siteId;
        this.categories = categories;
        this.page = page;
        this.tags = tags;
        this.storyId = storyId;
        this.authorName = authorName;
        this.environment = environment;
        this.adPathParams = adPathParams;
    }

    /**
     * An index page takes its categories from the ad path parameters, or an empty array when they
     * are absent. It has no tags, story id or author.
     */
    public static AdInput makeIndex(String networkId, String siteId, AdSlot slot, Optional<AdPathParams> adPathParameters) {
        String[] categories = new String[0];
        if (adPathParameters.isPresent()) {
            categories = adPathParameters.get().getCategories();
        }
        // Read when the factory runs, so a later change to the property or the ad environment
        // tweak does not affect instances that already exist.
        return new AdInput(PropertyManager.sharedInstance().lookUpKey(StringRef.PROPERTY_SHORT_NAME),
                slot,
                networkId,
                siteId,
                categories,
                Page.INDEX,
                new String[0],
                Optional.<String>absent(),
                Optional.<String>absent(),
                BarcelonaTweaks.getAdEnvironment(),
                adPathParameters);

    }

    /**
     * A story page always carries a story id. Its categories and tags are taken as given, with no
     * fallback, so they must not be null when getNativeDictionary copies them.
     */
    public static AdInput makeStory(String networkId, String siteId, AdSlot slot, String[] categories, String[] tags, String storyId, Optional<String> authorName, Optional<AdPathParams> adPathParams) {
        return new AdInput(PropertyManager.sharedInstance().lookUpKey(StringRef.PROPERTY_SHORT_NAME),
                slot,
                networkId,
                siteId,
                categories,
                Page.STORY,
                tags,
                Optional.of(storyId),
                authorName,
                BarcelonaTweaks.getAdEnvironment(),
                adPathParams);
    }

    public static AdInput makeInterstitial() {
        return null;
    }


    //
    // region Access
    //

    public NativeObject getNativeDictionary(Context context, ScriptableObject scope) {
        // Builds the script input object in the given context and scope. The keys used are
        // propertyAbbreviation, slot, page, networkID, siteID, categories and tags, plus storyID,
        // authorName and environment when they apply.
        NativeObject nativeObject = (NativeObject) context.newObject(scope);
        nativeObject.put("propertyAbbreviation", nativeObject, this.propertyAbbreviation);
        nativeObject.put("slot", nativeObject, this.slot.jsNativeDictionaryRepresentation());
        nativeObject.put("page", nativeObject, this.page.toString().toLowerCase());
        nativeObject.put("networkID", nativeObject, this.networkId);
        nativeObject.put("siteID", nativeObject, this.siteId);
        // The String arrays are copied into Object arrays because Context.newArray takes Object[].
        Object[] categories = new Object[this.categories.length];
        System.arraycopy(this.categories, 0, categories, 0, this.categories.length);
        nativeObject.put("categories", nativeObject, context.newArray(scope, categories));
        Object[] tags = new Object[this.tags.length];
        System.arraycopy(this.tags, 0, tags, 0, this.tags.length);
        nativeObject.put("tags", nativeObject, context.newArray(nativeObject, tags));

        // Optional fields are left out rather than set to null, so the script sees them as
        // undefined.
        if (this.storyId.isPresent()) {
            nativeObject.put("storyID", nativeObject, this.storyId.get());
        }

        if (this.authorName.isPresent()) {
            nativeObject.put("authorName", nativeObject, this.authorName.get());
        }

        // The environment key is sent only outside PRODUCTION, so a production input has no
        // environment property at all.
        if (this.environment != TweakAdEnvironment.PRODUCTION) {
            nativeObject.put("environment", nativeObject, this.environment.getValue());
        }
        
        return nativeObject;
    }

    /**
     * AdLogic applies these to the targeting map after the script has produced its parameters.
     */
    public Optional<AdPathParams> getAdPathParams() { return this.adPathParams; }

    // endregion
}
