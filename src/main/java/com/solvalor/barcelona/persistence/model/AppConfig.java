/*
 * Parses the remote configuration JSON into an AppConfig plus a flat list of sections, writes both
 * to the key-value store, and reads them back. FROM_JSON_FACTORY builds the pair, and
 * SAVE_APP_CONFIG_AND_SECTIONS_TRANSACTION stores the config under one fixed key while replacing
 * the stored sections and their metadata in the same read-write transaction. The static readers
 * fetch the config or the sections through the shared read connection, and each blocking reader is
 * a wrapper that waits on its async version. An instance is a value object whose fields are
 * serialized in a fixed order, guarded by a model version number written first.
 */
package com.solvalor.barcelona.persistence.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.welvotec.keyvaluestore.ReadOnlyTransaction;
import com.welvotec.keyvaluestore.ReadWriteTransaction;
import com.welvotec.library.logging.Log;
import com.solvalor.barcelona.persistence.AbstractFromJSONFactory;
import com.solvalor.barcelona.persistence.DatabaseListFetchResult;
import com.solvalor.barcelona.persistence.DatabaseManager;
import com.solvalor.barcelona.persistence.FromJSONFactory;
import com.solvalor.barcelona.persistence.NoSuchObjectException;
import com.solvalor.barcelona.persistence.PersistedCollectionMetadata;
import com.solvalor.barcelona.util.DecoratedJsonNode;
import com.solvalor.barcelona.util.Util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Being Externalizable, the class needs its public no-arg constructor, and writeExternal and
 * readExternal must handle the same fields in the same order.
 */
public class AppConfig implements Externalizable, KeyedModel {
    public static final long serialVersionUID = 300L;
    /**
     * writeExternal writes this number first, and readExternal refuses any stored number greater
     * than it.
     */
    public static final long modelVersion = 1L;

    /**
     * Only one config is kept: the save transaction, readCachedAppConfigAsync and
     * asyncFunctionForFetchAppConfig all use this key in the "app_config" collection.
     */
    public static final String APP_CONFIG_DATASTORE_KEY = "appConfiguration";

    /**
     * Keys of the methods map; the factory requires all five in the JSON "methods" object, and
     * getURI looks them up.
     */
    public static final String WEATHER = "weather";
    public static final String LIST = "list";
    public static final String CONTENT = "content";
    public static final String DEEPLINK = "deeplink";
    public static final String IMAGES = "images";

    /**
     * Fallbacks for frequency fields missing from the ads object, e.g. an ads object with only
     * site_id and network_id gives a section frequency of 4 within 1 to 10.
     */
    private static final int SECTION_FREQUENCY_MIN = 1;
    private static final int SECTION_FREQUENCY = 4;
    private static final int SECTION_FREQUENCY_MAX = 10;
    private static final int STORY_FREQUENCY_MIN = 1;
    private static final int STORY_FREQUENCY = 8;
    private static final int STORY_FREQUENCY_MAX = 5;

    private String id;
    private String name;
    private Optional<String> clientId;
    private Optional<String> platform;
    private Optional<String> build;
    private AdConfig adConfig;
    private Collection<VideoAccount> videoAccounts;
    private Map<String, String> keys;
    private String version;
    private Map<String, URI> methods;
    private Collection<Page> pages;

    /**
     * Builds the config and the section list in one pass, throwing on any mandatory field that is
     * missing, so nothing is stored from a partial parse.
     */
    public static final FromJSONFactory<AppConfigAndSections> FROM_JSON_FACTORY = new AbstractFromJSONFactory<AppConfigAndSections>() {
        @Override
        public AppConfigAndSections createFromJSON(JsonNode rootJSON) {
            DecoratedJsonNode root = DecoratedJsonNode.decorate(rootJSON);
            // asTextOrThrow makes _id, name and version mandatory, while asText(null) lets
            // client_id, platform and build become absent Optionals.
            String id = root.path("_id").asTextOrThrow();
            String name = root.path("name").asTextOrThrow();
            Optional<String> clientId = Optional.fromNullable(root.path("client_id").asText(null));
            Optional<String> platform = Optional.fromNullable(root.path("platform").asText(null));
            Optional<String> build = Optional.fromNullable(root.path("build").asText(null));
            String version = root.path("version").asTextOrThrow();

            DecoratedJsonNode adNode = root.path("ads");
            // The ads object must be present, non-null and non-empty, otherwise an
            // IllegalArgumentException ends the parse.
            Preconditions.checkArgument(!adNode.isMissingOrNullOrEmptyNodeDict());

            int sectionFrequency = adNode.path("section_frequency").asInt(SECTION_FREQUENCY);
            int sectionFrequencyMin = adNode.path("section_frequency_min").asInt(SECTION_FREQUENCY_MIN);
            int sectionFrequencyMax = adNode.path("section_frequency_max").asInt(SECTION_FREQUENCY_MAX);
            int storyFrequency = adNode.path("story_frequency").asInt(STORY_FREQUENCY);
            int storyFrequencyMin = adNode.path("story_frequency_min").asInt(STORY_FREQUENCY_MIN);
            int storyFrequencyMax = adNode.path("story_frequency_max").asInt(STORY_FREQUENCY_MAX);
            // Unlike the frequencies, site_id and network_id have no defaults and throw when
            // missing.
            String siteId = adNode.path("site_id").asTextOrThrow();
            String networkId = adNode.path("network_id").asTextOrThrow();

            AdConfig adConfig = new AdConfig(sectionFrequency,
                    sectionFrequencyMin,
                    sectionFrequencyMax,
                    storyFrequency,
                    storyFrequencyMin,
                    storyFrequencyMax,
                    siteId,
                    networkId);

            ArrayList<Section> sections = new ArrayList<>();
            // Top-level sections start with no parent title or ad path; nested ones are flattened
            // into the same list by recursion.
            buildSectionsFromJSON(root.path("sections"), Optional.<String>absent(), Optional.<List<String>>absent(), sections);
            ArrayList<VideoAccount> videoAccounts = new ArrayList<>();
            buildVideoAccountsFromJSON(root.path("video_accounts"), videoAccounts);

            DecoratedJsonNode keysNode = root.path("keys");
            Map<String, String> keyMap = new HashMap<>();
            // The keys object must exist and not be null, but it may be empty, since missing
            // entries are only logged below.
            Preconditions.checkArgument(!keysNode.isMissingNode() && !keysNode.isNull());

            // Only names in APIKeys.ALL are read, so other entries in the keys object are ignored.
            for (String key : APIKeys.ALL) {
                String keyNodeValue = keysNode.path(key).asText(null);

                // A missing or empty value is logged as an exception without throwing, so keyMap
                // can lack entries and callers of getKeys must expect absent names.
                if (Strings.isNullOrEmpty(keyNodeValue)) {
                    String exceptionMessage = String.format((Locale) null, "API key %s was expected in config response, but it's missing",
                            key
                    );

                    Log.exception(new IllegalStateException(exceptionMessage), "%s", exceptionMessage);
                } else {
                    keyMap.put(key, keyNodeValue);
                }
            }

            DecoratedJsonNode methodsNode = root.path("methods");
            Map<String, URI> methodMap = new HashMap<>();
            Preconditions.checkArgument(!methodsNode.isMissingOrNullOrEmptyNodeDict());

            // Each URI is mandatory; asTextOrThrow on a missing entry or URI.create on malformed
            // text throws and aborts the whole parse.
            methodMap.put(WEATHER, URI.create(methodsNode.path(WEATHER).asTextOrThrow()));
            methodMap.put(LIST, URI.create(methodsNode.path(LIST).asTextOrThrow()));
            methodMap.put(CONTENT, URI.create(methodsNode.path(CONTENT).asTextOrThrow()));
            methodMap.put(DEEPLINK, URI.create(methodsNode.path(DEEPLINK).asTextOrThrow()));
            methodMap.put(IMAGES, URI.create(methodsNode.path(IMAGES).asTextOrThrow()));

            ArrayList<Page> pages = new ArrayList<>();
            buildPagesFromJSON(root.path("pages"), pages);

            AppConfig config = new AppConfig(
                    id,
                    name,
                    clientId,
                    platform,
                    build,
                    adConfig,
                    videoAccounts,
                    keyMap,
                    version,
                    methodMap,
                    pages
            );

            // Sections travel beside the config instead of inside it because the save transaction
            // stores each one under its own key.
            return new AppConfigAndSections(config, sections);
        }
    };

    /**
     * Writes the config and replaces every stored section within one read-write transaction.
     */
    public static final DatabaseManager.ReadWriteTransactionCallWithInput<AppConfigAndSections, AppConfigAndSections> SAVE_APP_CONFIG_AND_SECTIONS_TRANSACTION
            = new DatabaseManager.ReadWriteTransactionCallWithInput<AppConfigAndSections, AppConfigAndSections>() {

        @Override
        public AppConfigAndSections callInTransaction(ReadWriteTransaction readWriteTransaction, AppConfigAndSections appConfigAndSections) {
            // Save AppConfig
            readWriteTransaction.putObject("app_config", APP_CONFIG_DATASTORE_KEY, appConfigAndSections.getAppConfig());

            // Save Sections
            ImmutableList.Builder<String> sectionKeyList = new ImmutableList.Builder<>();
            Collection<Section> sections = appConfigAndSections.getSections();
            // Clearing the collection first removes sections left from an earlier config; without
            // it, sections missing from the new config would still be found by
            // getMainSectionAsync.
            readWriteTransaction.removeAllKeysInCollection("sections");

            // The key list follows the collection's iteration order; if two sections share a key,
            // the later put replaces the earlier while both keys stay in the list.
            for (Section section : sections) {
                readWriteTransaction.putObject("sections", section.getKey(), section);
                sectionKeyList.add(section.getKey());

            }

            // Save Sections Metadata
            readWriteTransaction.putObject("collectionMetadata",
                    "sections",
                    new PersistedCollectionMetadata(
                            appConfigAndSections.getSections().size(),
                            sectionKeyList.build()));

            // Returns its input unchanged so the call can sit in a chain of futures.
            return appConfigAndSections;
        }
    };

    /**
     * Each page goes through Page's factory, and an exception from any page propagates out of the
     * config parse, unlike sections.
     */
    private static void buildPagesFromJSON(DecoratedJsonNode pagesNode, Collection<Page> pages) {
        Iterator<DecoratedJsonNode> iterator = pagesNode.elements();

        while (iterator.hasNext()) {
            DecoratedJsonNode object = iterator.next();
            pages.add(Page.FROM_JSON_FACTORY.createFromJSON(object.getOriginalNode()));
        }
    }

    private static void buildVideoAccountsFromJSON(DecoratedJsonNode videosNode, Collection<VideoAccount> accounts) {
        // A non-array video_accounts node throws an IllegalArgumentException.
        Preconditions.checkArgument(videosNode.isArray());
        Iterator<DecoratedJsonNode> iterator = videosNode.elements();

        while (iterator.hasNext()) {
            DecoratedJsonNode object = iterator.next();
            accounts.add(VideoAccount.FROM_JSON_FACTORY.createFromJSON(object.getOriginalNode()));
        }

    }

    /**
     * Depth-first recursion: children are added before their parent, each nested call gets this
     * section's title and ad path as its parent values, e.g. A with children B and C yields B, C,
     * A. Any Throwable while handling one element is logged and only that element is skipped;
     * siblings keep parsing, and children already added remain even if their parent then fails.
     */
    private static void buildSectionsFromJSON(DecoratedJsonNode sectionsNode, Optional<String> parentSectionTitle,
                                              Optional<List<String>> parentSectionAdPath, Collection<Section> sectionList) {
        Preconditions.checkArgument(sectionsNode.isArray());
        Iterator<DecoratedJsonNode> iterator = sectionsNode.elements();

        while (iterator.hasNext()) {
            try {
                DecoratedJsonNode node = iterator.next();
                // A missing title throws into the catch below, skipping this section together with
                // its nested sections.
                Optional<String> sectionTitle = Optional.of(node.path("title").asTextOrThrow());
                Optional<List<String>> sectionAdPath = Section.getAdPathFromNode(node);
                DecoratedJsonNode nestedSections = node.path("sections");

                if (!nestedSections.isMissingOrNullOrEmptyNodeDict()) {
                    buildSectionsFromJSON(nestedSections, sectionTitle, sectionAdPath, sectionList);
                }

                sectionList.add(Section.createFromJSONFactory(parentSectionTitle, parentSectionAdPath).createFromJSON(node.getOriginalNode()));

            } catch (Throwable t) {
                // A section that fails to parse is logged and skipped
                Log.exception(t, "Unable to parse section: %s", sectionsNode);
            }
        }

    }

    /**
     * Blocks until the stored config is read and returns null on any failure, so callers must
     * check for null.
     */
    public static AppConfig readCachedAppConfig() {
        ListenableFuture<AppConfig> cachedAppConfig = readCachedAppConfigAsync();

        AppConfig appConfig = null;
        try {
            appConfig = cachedAppConfig.get();
        } catch (Exception e) {
            Log.e("Error getting app config: " + e.getMessage());
        }

        return appConfig;
    }

    public static ListenableFuture<AppConfig> readCachedAppConfigAsync() {
        return DatabaseManager.fetchCheckedObject(DatabaseManager.sharedInstance().getReadConnection(), "app_config", APP_CONFIG_DATASTORE_KEY, AppConfig.class);
    }

    /**
     * Loads every stored section and returns the first one marked main, in list order, or absent
     * when none is; the transform runs on the background executor.
     */
    public static ListenableFuture<Optional<Section>> getMainSectionAsync() {
        ListenableFuture<DatabaseListFetchResult<Section>> fetchSectionsResult = DatabaseManager.fetchCheckedList(DatabaseManager.sharedInstance()
                .getReadConnection(), "sections", Section.class, true);

        return Futures.transform(fetchSectionsResult, new Function<DatabaseListFetchResult<Section>, Optional<Section>>() {
            @Override
            public Optional<Section> apply(DatabaseListFetchResult<Section> result) {

                for (Section section : result.getContents()) {
                    if (section.isMainSection()) {
                        return Optional.of(section);
                    }
                }

                return Optional.absent();
            }
        }, Util.BACKGROUND_EXECUTOR);
    }

    /**
     * Blocks on getMainSectionAsync and maps any failure to absent, so a failed read looks the
     * same as having no main section.
     */
    public static Optional<Section> getMainSection() {
        ListenableFuture<Optional<Section>> mainSectionFuture = getMainSectionAsync();

        try {
            return mainSectionFuture.get();
        } catch (Exception e) {
            return Optional.absent();
        }
    }

    /**
     * Returns a two-entry map with the chosen video account's id and policy key, or absent when no
     * account matches or there are no accounts.
     */
    public Optional<Map<String, String>> getBrightcoveKeys(Optional<String> appConfigBrightcoveAccountKey, Optional<String> appConfigPlatformKey) {
        if (videoAccounts == null) {
            return Optional.absent();
        }

        Map<String, String> keys = new HashMap<>();
        Iterator<VideoAccount> iterator = videoAccounts.iterator();

        // The "sunmedia" platform always uses its fixed named video account
        if (appConfigPlatformKey.isPresent() && appConfigPlatformKey.get().equals("sunmedia")) {

            // In this branch the account-key argument is ignored; the first account carrying the
            // fixed name wins, and if none does the loop ends and absent is returned.
            while (iterator.hasNext()) {
                VideoAccount account = iterator.next();
                Optional<String> restrictedAccountName = account.getName();

                if (restrictedAccountName.isPresent() && restrictedAccountName.get().equals("SMC - Sun Media EN")) {
                    keys.put("brightcoveAccountKey", account.getId());
                    keys.put("brightcovePolicyKey", account.getPolicyKey());

                    return Optional.of(keys);
                }
            }
        } else {
            // Accounts are checked in order: an id equal to the requested key wins, and a default
            // account is used only when no key is given, e.g. accounts [X default, Y] give X with
            // no key, Y for key "Y", and absent for key "Z".
            while (iterator.hasNext()) {
                VideoAccount account = iterator.next();

                if (account.getId().equals(appConfigBrightcoveAccountKey.or(""))) {
                    keys.put("brightcoveAccountKey", account.getId());
                    keys.put("brightcovePolicyKey", account.getPolicyKey());

                    return Optional.of(keys);
                } else if (account.isDefaultAccount() && !appConfigBrightcoveAccountKey.isPresent()) {
                    keys.put("brightcoveAccountKey", account.getId());
                    keys.put("brightcovePolicyKey", account.getPolicyKey());

                    return Optional.of(keys);
                }
            }
        }

        return Optional.absent();
    }

    /**
     * Reads the config inside a read-only transaction; the declared NoSuchObjectException and
     * ClassNotFoundException are not caught here.
     */
    public static AsyncFunction<Void, Optional<AppConfig>> asyncFunctionForFetchAppConfig() {
        return DatabaseManager.createAsyncFunctionForReadOnlyTransaction(
                DatabaseManager.sharedInstance().getReadConnection(), new DatabaseManager.ReadOnlyTransactionCallWithInput<Void, Optional<AppConfig>>() {

                    @Override
                    public Optional<AppConfig> callInTransaction(ReadOnlyTransaction readOnlyTransaction, Void input)
                            throws NoSuchObjectException, ClassNotFoundException {

                        Object loadedObject = readOnlyTransaction.getObject(
                                "app_config", AppConfig.APP_CONFIG_DATASTORE_KEY);

                        // instanceof is already false for null, so a missing entry and an object
                        // of another type both give absent.
                        if ((loadedObject != null) && (loadedObject instanceof AppConfig)) {
                            return Optional.of((AppConfig) loadedObject);
                        }
                        return Optional.absent();
                    };
                });
    }


    /**
     * Used by deserialization; every field stays null until readExternal fills it.
     */
    public AppConfig() {
    }

    /**
     * The passed collections and maps are stored as references, not copied, so later changes to
     * them show through the getters.
     */
    public AppConfig(String id, String name, Optional<String> clientId, Optional<String> platform, Optional<String> build,
                     AdConfig adConfig, Collection<VideoAccount> videoAccounts, Map<String, String> keys, String version, Map<String, URI> methods, Collection<Page> pages) {
        this.id = id;
        this.name = name;
        this.clientId = clientId;
        this.platform = platform;
        this.build = build;
        this.adConfig = adConfig;
        this.videoAccounts = videoAccounts;
        this.keys = keys;
        this.version = version;
        this.methods = methods;
        this.pages = pages;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The version goes first so readExternal can check it before reading any field.
        out.writeLong(modelVersion);
        out.writeObject(id);
        out.writeObject(name);
        out.writeObject(clientId);
        out.writeObject(platform);
        out.writeObject(build);
        out.writeObject(adConfig);
        out.writeObject(videoAccounts);
        out.writeObject(keys);
        out.writeObject(version);
        out.writeObject(methods);
        out.writeObject(pages);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // A stored version greater than modelVersion, e.g. 2 against 1, throws
        // IllegalStateException; version 1 or lower is read with the current field layout.
        Preconditions.checkState(in.readLong() <= modelVersion, "Unable to deserialize a newer version of the model");

        id = (String) in.readObject();
        name = (String) in.readObject();
        clientId = (Optional) in.readObject();
        platform = (Optional) in.readObject();
        build = (Optional) in.readObject();
        adConfig = (AdConfig) in.readObject();
        videoAccounts = (Collection<VideoAccount>) in.readObject();
        keys = (Map) in.readObject();
        version = (String) in.readObject();
        methods = (Map) in.readObject();
        pages = (Collection<Page>) in.readObject();
    }

    @Override
    public String getKey() {
        // The save transaction stores the config under APP_CONFIG_DATASTORE_KEY, not under this
        // key.
        return getId();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Optional<String> getClientId() {
        return clientId;
    }

    public Optional<String> getPlatform() {
        return platform;
    }

    public Optional<String> getBuild() {
        return build;
    }

    public AdConfig getAdConfig() {
        return adConfig;
    }

    public Map<String, String> getKeys() {
        // Holds only the API keys that were present and non-empty in the JSON.
        return keys;
    }

    public Collection<VideoAccount> getVideoAccounts() {
        return videoAccounts;
    }

    public String getVersion() {
        return version;
    }

    public Map<String, URI> getMethods() {
        return methods;
    }

    public URI getURI(String methodName) {
        // Returns null for any name other than the five method constants.
        return methods.get(methodName);
    }

    public Collection<Page> getPages() {
        return pages;
    }

    /**
     * Names looked up in the JSON keys object; the parse loop reads only names listed in ALL, so a
     * new constant must be added there too.
     */
    public static class APIKeys {

        public static final String COMSCORE_C2 = "comscore_c2";
        public static final String COMSCORE_SECRET = "comscore_secret";
        public static final String NEWRELIC_APPLICATION_ID = "newrelic_application_id";
        public static final String GOOGLE_ANALYTICS_TRACKING_ID = "google_analytics_tracking_id";
        public static final String JANRAIN_CAPTURE_APP_ID_PROD = "janrain_capture_app_id_prod";
        public static final String JANRAIN_CAPTURE_CLIENT_ID_PROD = "janrain_capture_client_id_prod";
        public static final String JANRAIN_CAPTURE_DOMAIN_PROD = "janrain_capture_domain_prod";
        public static final String JANRAIN_CAPTURE_FLOW_NAME_PROD = "janrain_capture_flow_name_prod";
        public static final String JANRAIN_CAPTURE_REGISTRATION_FORM_NAME_PROD = "janrain_capture_registration_form_name_prod";
        public static final String JANRAIN_CAPTURE_FORGOT_PASSWORD_FORM_NAME_PROD = "janrain_capture_forgot_password_form_name_prod";
        public static final String JANRAIN_CAPTURE_SIGN_IN_FORM_NAME_PROD = "janrain_capture_sign_in_form_name_prod";
        public static final String JANRAIN_ENGAGE_APP_ID_PROD = "janrain_engage_app_id_prod";
        public static final String JANRAIN_GOOGLE_CAPTURE_CLIENT_ID_PROD = "janrain_google_capture_client_id_prod";
        public static final String JANRAIN_GOOGLE_ENGAGE_APP_ID_PROD = "janrain_google_engage_app_id_prod";
        public static final String TWITTER_KEY = "twitter_key";
        public static final String TWITTER_SECRET = "twitter_secret";
        public static final String YOUTUBE_KEY = "youtube-api-key";
        public static final String JWPLAYER_KEY = "jwplayer_api_key";
        public static final String GOOGLE_IMA_TAG = "google_ima_tag";
        public static final String MPARTICLE_KEY = "mparticle_key";
        public static final String MPARTICLE_SECRET = "mparticle_secret";
        public static final String FEEDBACK_EMAIL = "feedback_email";
        public static final List<String> ALL = ImmutableList.of(
                COMSCORE_C2,
                COMSCORE_SECRET,
                NEWRELIC_APPLICATION_ID,
                GOOGLE_ANALYTICS_TRACKING_ID,
                JANRAIN_CAPTURE_APP_ID_PROD,
                JANRAIN_CAPTURE_CLIENT_ID_PROD,
                JANRAIN_CAPTURE_DOMAIN_PROD,
                JANRAIN_CAPTURE_FLOW_NAME_PROD,
                JANRAIN_CAPTURE_REGISTRATION_FORM_NAME_PROD,
                JANRAIN_CAPTURE_FORGOT_PASSWORD_FORM_NAME_PROD,
                JANRAIN_CAPTURE_SIGN_IN_FORM_NAME_PROD,
                JANRAIN_ENGAGE_APP_ID_PROD,
                JANRAIN_GOOGLE_CAPTURE_CLIENT_ID_PROD,
                JANRAIN_GOOGLE_ENGAGE_APP_ID_PROD,
                TWITTER_KEY,
                TWITTER_SECRET,
                YOUTUBE_KEY,
                JWPLAYER_KEY,
                GOOGLE_IMA_TAG,
                MPARTICLE_KEY,
                MPARTICLE_SECRET,
                FEEDBACK_EMAIL
        );


    }

    /**
     * Compares all eleven fields null-safely; Optionals compare by content, and collections use
     * their own equals, so order matters for lists.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AppConfig appConfig = (AppConfig) o;

        if (id != null ? !id.equals(appConfig.id) : appConfig.id != null) return false;
        if (name != null ? !name.equals(appConfig.name) : appConfig.name != null) return false;
        if (clientId != null ? !clientId.equals(appConfig.clientId) : appConfig.clientId != null) return false;
        if (platform != null ? !platform.equals(appConfig.platform) : appConfig.platform != null) return false;
        if (build != null ? !build.equals(appConfig.build) : appConfig.build != null) return false;
        if (adConfig != null ? !adConfig.equals(appConfig.adConfig) : appConfig.adConfig != null) return false;
        if (videoAccounts != null ? !videoAccounts.equals(appConfig.videoAccounts) : appConfig.videoAccounts != null)
            return false;
        if (keys != null ? !keys.equals(appConfig.keys) : appConfig.keys != null) return false;
        if (version != null ? !version.equals(appConfig.version) : appConfig.version != null) return false;
        if (methods != null ? !methods.equals(appConfig.methods) : appConfig.methods != null) return false;
        return pages != null ? pages.equals(appConfig.pages) : appConfig.pages == null;
    }

    /**
     * Standard 31-multiplier fold over the same fields as equals, with null counting as 0; e.g.
     * only id set with hash h gives h * 31^10, wrapping on int overflow.
     */
    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (clientId != null ? clientId.hashCode() : 0);
        result = 31 * result + (platform != null ? platform.hashCode() : 0);
        result = 31 * result + (build != null ? build.hashCode() : 0);
        result = 31 * result + (adConfig != null ? adConfig.hashCode() : 0);
        result = 31 * result + (videoAccounts != null ? videoAccounts.hashCode() : 0);
        result = 31 * result + (keys != null ? keys.hashCode() : 0);
        result = 31 * result + (version != null ? version.hashCode() : 0);
        result = 31 * result + (methods != null ? methods.hashCode() : 0);
        result = 31 * result + (pages != null ? pages.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Optionals print in their own toString form, and null fields print as null.
        return "AppConfig{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", client_id=" + clientId +
                ", platform=" + platform +
                ", build=" + build +
                ", adConfig=" + adConfig +
                ", videoAccounts=" + videoAccounts +
                ", keys=" + keys +
                ", version='" + version + '\'' +
                ", methods=" + methods +
                ", pages=" + pages +
                '}';
    }
}
