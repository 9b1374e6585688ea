package com.solvalor.barcelona.propertyManager;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListFormatException;
import com.dd.plist.PropertyListParser;
import com.google.common.base.Optional;
import com.welvotec.library.logging.Log;
import com.solvalor.barcelona.BarcelonaApplication;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.xml.sax.SAXException;

/**
 * Manages the parsing and retrieval of values from various plist configuration files using
 * strongly-typed keys. <br>
 * <br>
 * The config files are parsed from the application assets and flattened into a single property
 * map, which is then used to perform lookups for specific keys. These configuration files are:
 * <ul>
 * <li>BaseNewspaper.plist - Provides base values</li>
 * <li>NewspaperProperty.plist - Specifies specific property configuration</li>
 * <li>The plist named by the value of the paperType key - Specifies values specific
 * to the paper's type</li>
 * <li>The shared branding plist named by the "sharedBranding" key, if present</li>
 * <li>CategoryLabelColors.plist - Colors for category labels.  Only Tabloids will load this config</li>
 * </ul>
 * Configuration files are loaded in the following priority order:
 * <ol>
 * <li>"CategoryLabelColors.plist" - Tabloids only</li>
 * <li>"NewspaperProperty.plist" - Practically anything can be overridden by setting the desired key here</li>
 * <li>Shared Branding Config - The file name is derived from the "sharedBranding" key which is located in NewspaperProperty.plist</li>
 * <li>File pointed to by "paperType" key.  See {@link StringRef}</li>
 * <li>"BaseNewspaper.plist"</li>
 * </ol>
 */
public class PropertyManager {

    private static PropertyManager sharedInstance = null;
    public static final int RESOLVE_CAP = 100;

    private HashMap<String, NSObject> propertyMap;
    private BarcelonaApplication application;

    /**
     * Returns the shared instance of the {@link PropertyManager}'s singleton
     */
    public static PropertyManager sharedInstance() {
        // Creation is not synchronized, so the first call is expected from a single thread.
        if (sharedInstance == null) {
            create();
        }

        return sharedInstance;
    }

    /**
     * If an instance of the {@link PropertyManager} has not been created then creates the {@link
     * PropertyManager}, else throws an exception.
     */
    public static PropertyManager create() {
        // Only one instance may ever exist; a second create() throws instead of replacing the
        // loaded map.
        if (sharedInstance != null) {
            throw new IllegalStateException("Attempt to create a PropertyManager instance, but one already exists");
        }

        sharedInstance = new PropertyManager();
        return sharedInstance;
    }

    private PropertyManager() {
        application = BarcelonaApplication.getApplication();
        buildPropertyDictionary();
    }

    /**
     * The external method to access the value of a configuration property
     *
     * @param key      A key reference, such as a {@link StringRef}
     * @param <Type>   The type of value to expect
     * @return The desired value.
     */
    public <Type> Type lookUpKey(AbstractKeyRef<Type> key) {
        // A value that is itself the name of another key in the map is treated as an alias and
        // followed, so one plist entry can point at another.
        MaybeAlias<Type> resolved = key.aliasTest(propertyMap);

        int resolveCount = 0;
        // Each pass follows one alias hop; the check runs before the increment, so up to
        // RESOLVE_CAP + 1 hops are tried before giving up, which also stops an alias cycle such as
        // a -> b -> a from looping forever.
        while (resolved instanceof Alias && resolveCount <= RESOLVE_CAP) {
            resolveCount++;
            resolved = ((Alias<Type>)resolved).getPropertyRef().aliasTest(propertyMap);
        }

        // Still an Alias after the cap means the chain never reached a plain value; the lookup
        // fails rather than returning a key name as if it were the value.
        if (resolved instanceof Alias) {
            Log.d("Unable to locate property: %s in the plist", key.getKey());
            throw new RuntimeException();
        } else {
            return ((Value<Type>)resolved).getValue();
        }
    }

    /**
     * Parses and loads all the configuration files into the working {@link HashMap} property map
     */
    private void buildPropertyDictionary() {
        try {
            NSDictionary baseDictionary = loadNSDictionaryFromAsset("BaseNewspaper.plist");
            NSDictionary newspaperPropertyDictionary = loadNSDictionaryFromAsset("NewspaperProperty.plist");
            // The paper type file name comes from NewspaperProperty.plist, so that file has to be
            // parsed before the paper type file can be found.
            NSDictionary paperTypeDictionary = loadNSDictionaryFromAsset(determinePaperType(newspaperPropertyDictionary, true));

            // Order matters because each putAll overwrites earlier keys: base first, then paper
            // type, then shared branding, then NewspaperProperty, then tabloid label colors, which
            // gives the priority order in the class comment.
            this.propertyMap = traverseDictionary(baseDictionary);
            this.propertyMap.putAll(traverseDictionary(paperTypeDictionary));

            Optional<String> sharedPlist = getSharedBrandingPlistName(newspaperPropertyDictionary);
            if (sharedPlist.isPresent()) {
                NSDictionary sharedBrandingDictionary = loadNSDictionaryFromAsset(sharedPlist.get());
                this.propertyMap.putAll(traverseDictionary(sharedBrandingDictionary));
            }

            this.propertyMap.putAll(traverseDictionary(newspaperPropertyDictionary));

            // Tabloid detection reads paperType from the paper type plist itself rather than from
            // NewspaperProperty, so that plist must also define paperType or this throws; the
            // comparison ignores case.
            if (determinePaperType(paperTypeDictionary, false).equalsIgnoreCase(StringRef.PAPER_TYPE_TABLOID)) {
                NSDictionary categoryLabelDictionary = loadNSDictionaryFromAsset("CategoryLabelColors.plist");
                this.propertyMap.putAll(traverseDictionary(categoryLabelDictionary));
            }
        } catch (Exception e) {
            Log.d("Exception locating property configuration file");
            throw new RuntimeException(e);
        }
    }

    /**
     * Loads and parses an `NSDictionary` with the given asset name.
     *
     * @param assetName Name of the asset file to load
     * @return The {@link NSDictionary} containing the parsed values
     */
    private NSDictionary loadNSDictionaryFromAsset(String assetName) throws IOException, PropertyListFormatException, ParseException, ParserConfigurationException, SAXException {
        NSDictionary propertyConfiguration;
        InputStream inputStream = application.getAssets().open(assetName);

        // The stream is closed even when parsing throws; the cast fails if the plist root is not a
        // dictionary.
        try {
            propertyConfiguration = (NSDictionary) PropertyListParser.parse(inputStream);
        } finally {
            IOUtils.closeQuietly(inputStream);
        }

        return propertyConfiguration;
    }

    /**
     * Determines the name of the configuration file used to describe the established shared
     * branding properties
     *
     * @param newspaperPropertyDictionary The parsed `NewspaperProperty.plist` configuration file contents
     * @return The file name of the configuration file describing the shared branding properties for
     * this application
     */
    private Optional<String> getSharedBrandingPlistName(NSDictionary newspaperPropertyDictionary) {
        Optional<NSObject> sharedPlist = Optional.fromNullable(newspaperPropertyDictionary.get("sharedBranding"));

        if (sharedPlist.isPresent()) {
            // The sharedBranding value is turned into a file name by adding ".plist", e.g. "Metro"
            // becomes "Metro.plist".
            return Optional.of(sharedPlist.get().toString().concat(".plist"));
        }

        return Optional.absent();
    }

    /**
     * Formats and returns the paper type, optionally as the file name of the configuration file
     * used to describe the paper type property values.
     *
     * @param newspaperPropertyDictionary The parsed configuration file contents holding the paperType key
     * @param appendExtension             Format as file name
     * @return The value of the paperType key, with a ".plist" extension if requested
     */
    private String determinePaperType(NSDictionary newspaperPropertyDictionary, boolean appendExtension) {
        // A missing paperType is a configuration error and always throws.
        if (!newspaperPropertyDictionary.containsKey("paperType")) {
            throw new RuntimeException("NewspaperProperty.plist must specify a paperType key-value pair");
        }

        NSObject paperType = newspaperPropertyDictionary.get("paperType");
        return appendExtension ? String.format("%s.plist", paperType.toString()) : paperType.toString();
    }

    /**
     * Traverses the given root dictionary and pulls out paired key value objects to be stored in the
     * flat {@link HashMap} as a new key-value object
     *
     * @param rootDictionary The parsed root dictionary and contents
     * @return A flat map where no values are hidden within nested dictionaries
     */
    private HashMap<String, NSObject> traverseDictionary(NSDictionary rootDictionary) {

        HashMap<String, NSObject> traversedMap = new HashMap<>();

        String[] allKeys = rootDictionary.allKeys();

        for (String key : allKeys) {
            NSObject object = rootDictionary.objectForKey(key);
            if (object instanceof NSDictionary) {
                NSDictionary dict = (NSDictionary) object;
                traversedMap.putAll(traverseDictionary(dict));
            } else {
                traversedMap.put(key, object);
            }
        }

        return traversedMap;
    }
}
