/*
 * Turns font names from configuration into Android Typeface objects and caches them. A single
 * instance is made once through create(). Its constructor fills static state: the application
 * handle, an empty cache, and the set of file names under the assets fonts folder. registerFont
 * maps five System names to platform sans-serif families and any other name to a .ttf or .otf file
 * in that set, caching each result by name. isSupportedFont applies the same name rules without
 * loading anything, so callers can check a name before registering it.
 */
package com.solvalor.barcelona.propertyManager;

import android.graphics.Typeface;

import com.welvotec.library.logging.Log;
import com.solvalor.barcelona.BarcelonaApplication;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FontManager {
    private static FontManager sharedInstance;
    private static BarcelonaApplication application;

    private static Map<String, Typeface> registeredFonts;
    private static Set<String> fontAssetNames;

    /**
     * Returns null until create() has run, so any caller that uses the result must run after it.
     */
    public static FontManager sharedInstance() {
        return sharedInstance;
    }

    /**
     * Only one call may succeed; a second throws IllegalStateException instead of rebuilding the
     * static cache and asset set.
     */
    public static FontManager create() {
        if(sharedInstance != null) {
            throw new IllegalStateException("Attempt to create a FontManager instance, but one already exists");
        }

        sharedInstance = new FontManager();

        return sharedInstance;
    }

    private FontManager() {
        application = BarcelonaApplication.getApplication();
        registeredFonts = new HashMap<String, Typeface>();
        fontAssetNames = this.getFontAssetNames();
    }

    public Typeface registerFont(String fontName) {
        // Cache hit: repeated calls with one name return the same Typeface object.
        if(registeredFonts.containsKey(fontName)) {
            return registeredFonts.get(fontName);
        }

        Typeface typeface = null;
        switch(fontName) {
            case "System":
                typeface = Typeface.create("sans-serif", Typeface.NORMAL);
                break;
            case "SystemLight":
                typeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
                break;
            case "SystemSemibold":
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
                break;
            case "SystemBold":
                typeface = Typeface.create("sans-serif", Typeface.BOLD);
                break;
            case "SystemCondensed":
                typeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
                break;
            default:
                String ttfFileName = String.format("%s.ttf", fontName);
                String otfFileName = String.format("%s.otf", fontName);

                // The .ttf file wins when both exist, e.g. "Foo" with Foo.ttf and Foo.otf both
                // present loads fonts/Foo.ttf.
                if (fontAssetNames.contains(ttfFileName)) {
                    typeface = Typeface.createFromAsset(application.getAssets(), String.format("fonts/%s", ttfFileName));
                } else if (fontAssetNames.contains(otfFileName)) {
                    typeface = Typeface.createFromAsset(application.getAssets(), String.format("fonts/%s", otfFileName));
                }
        }

        if(typeface != null) {
            registeredFonts.put(fontName, typeface);
        }
        else {
            // Also reached for unknown names with no matching asset, so callers that accept
            // arbitrary names should test isSupportedFont first.
            throw new RuntimeException(String.format("Unable to generate font asset for font name: %s", fontName));
        }

        return registeredFonts.get(fontName);
    }

    private Set<String> getFontAssetNames() {
        try
        {
            String[] fontAssets = application.getAssets().list("fonts");
            Set<String> assetNames = new HashSet<String>();

            for(String fontName : fontAssets) {
                StringBuilder builder = new StringBuilder(fontName);

                // indexOf accepts the extension anywhere in the name, so a file like Foo.ttf.bak
                // passes this check.
                int ttfIndex = builder.indexOf(".ttf");
                int otfIndex = builder.indexOf(".otf");

                if(ttfIndex == -1 && otfIndex == -1) {
                    Log.d("%s isn't a valid font type", fontName);
                    // This exception is caught by the catch below, so any non-font file ends in
                    // the generic failure path: both log lines run and a RuntimeException with no
                    // message is thrown.
                    throw new RuntimeException();
                }

                assetNames.add(fontName);
            }

            return assetNames;
        }
        catch (Exception e)
        {
            Log.d("Unable to get font assets from path 'assets/fonts'");
            throw new RuntimeException();
        }
    }

    public boolean isSupportedFont(String fontName) {
        boolean result = false;
        switch(fontName) {
            case "System":
            case "SystemLight":
            case "SystemSemibold":
            case "SystemBold":
            case "SystemCondensed":result = true; break;
            default:
                String otfFileName = fontName + ".otf";
                String ttfFileName = fontName + ".ttf";

                result = (fontAssetNames.contains(otfFileName) || fontAssetNames.contains(ttfFileName));
        }
        return result;
    }
}
