/*
 * Supplies the String-typed configuration keys and the rule that turns a looked-up string into
 * either a final value or an alias. When the string equals another key in the flattened property
 * map, it points to that key and lookUpKey follows it.
 */
package com.solvalor.barcelona.propertyManager;

import com.dd.plist.NSObject;

import java.util.HashMap;
import java.util.Set;

/**
 * Keys used to look up associated values for Strings
 */
public class StringRef extends AbstractKeyRef<String> {

    /**
     * Private, so keys come only from the constants below or from aliasTest when it follows an
     * alias.
     */
    private StringRef(String key) {
        super(key);
    }

    /**
     * PropertyManager compares the paperType value against PAPER_TYPE_TABLOID, ignoring case, to
     * decide whether tabloid-only colours load.
     */
    public static final String PAPER_TYPE_BROADSHEET = "Broadsheet";
    public static final String PAPER_TYPE_TABLOID = "Tabloid";
    public static final String PAPER_TYPE_POST = "Post";

    public static final StringRef PAPER_TYPE = new StringRef("paperType");
    public static final StringRef PROPERTY_NAME = new StringRef("propertyName");
    public static final StringRef PROPERTY_SHORT_NAME = new StringRef("propertyShortName");
    public static final StringRef PAPER_WEBSITE = new StringRef("paperWebsite");
    public static final StringRef PAPER_WEBSITE_HOST = new StringRef("paperWebsiteHost");
    public static final StringRef API_CONFIG_PROPERTY_NAME = new StringRef("apiConfigPropertyName");
    public static final StringRef PROPERTY_ANALYTICS_NAME = new StringRef("propertyAnalyticsName");

    public static final StringRef API_DEVELOPMENT_KEY = new StringRef("apiDevelopmentKey");
    public static final StringRef API_STAGE_KEY = new StringRef("apiStageKey");
    public static final StringRef API_PRODUCTION_KEY = new StringRef("apiProductionKey");

    public static final StringRef CTA_IMAGEVIEW_IMAGE = new StringRef("callToActionImageViewImage");

    public static final StringRef GALLERY_MORE_TEXT_STRING_FORMAT_KEY = new StringRef("galleryViewMoreTextStringFormatKey");

    /**
     * A key missing from the map throws here at once, at any alias depth. Every plist type is
     * reduced to its toString form, both for the alias check and for the returned value. Example:
     * if propertyShortName maps to "propertyName", which is itself a key, the result is an Alias
     * to propertyName; if it maps to "Daily", the result is Value("Daily").
     */
    @Override
    public MaybeAlias<String> aliasTest(HashMap<String, NSObject> propertyMap) {
        NSObject value = propertyMap.get(getKey());
        Set<String> keys = propertyMap.keySet();

        if (value == null) {
            throw new RuntimeException("Unable to find a value in the plist for the specified key");
        }

        if (keys.contains(value.toString())) {
            return new Alias<>(new StringRef(value.toString()));
        } else {
            return new Value<>(value.toString());
        }
    }
}
