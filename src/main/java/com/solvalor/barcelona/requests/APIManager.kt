package com.solvalor.barcelona.requests

import android.preference.PreferenceManager
import android.os.SystemClock
import com.google.common.base.Function
import com.google.common.base.Joiner
import com.google.common.base.Optional
import com.google.common.collect.FluentIterable
import com.google.common.collect.ImmutableList
import com.google.common.collect.ImmutableMap
import com.google.common.util.concurrent.AsyncFunction
import com.google.common.util.concurrent.ListenableFuture
import com.solvalor.barcelona.BarcelonaApplication
import com.solvalor.barcelona.R
import com.solvalor.barcelona.feed.SearchType
import com.solvalor.barcelona.persistence.CollectionFromJSONFactory
import com.solvalor.barcelona.persistence.DatabaseManager
import com.solvalor.barcelona.persistence.FromJSONFactory
import com.solvalor.barcelona.persistence.ParsedCollectionMetadata
import com.solvalor.barcelona.persistence.model.AppConfig
import com.solvalor.barcelona.persistence.model.AppConfigAndSections
import com.solvalor.barcelona.persistence.model.Content
import com.solvalor.barcelona.persistence.model.KeyedModel
import com.solvalor.barcelona.persistence.model.Pointer
import com.solvalor.barcelona.persistence.model.Story
import com.solvalor.barcelona.persistence.model.YouTubeVideo
import com.solvalor.barcelona.propertyManager.IntegerRef
import com.solvalor.barcelona.propertyManager.StringRef
import com.solvalor.barcelona.util.BarcelonaResizableImageLoader
import com.solvalor.barcelona.util.applySuspend
import java.net.URI
import java.util.concurrent.atomic.AtomicLong
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.guava.asListenableFuture
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * A singleton class that manages the interactions with the server.
 */
object APIManager {

    /**
     * The keys match searchTypeToAPIArgument. A search type missing from either map is not
     * supported by the search helpers.
     */
    val searchTypeToDatabaseCollectionKeyComponent: Map<SearchType, String> =
        ImmutableMap.of(
            SearchType.CATEGORY, "cats",
            SearchType.CATEGORY_SLUG, "cats_slug",
            SearchType.TAG, "tags",
            SearchType.TAG_SLUG, "tags_slug")

    private val searchTypeToAPIArgument = ImmutableMap.of(
        SearchType.CATEGORY, "cats",
        SearchType.CATEGORY_SLUG, "cats_slug",
        SearchType.TAG, "tags",
        SearchType.TAG_SLUG, "tags_slug")

    /**
     * The property holds seconds. For example, a value of 3600 gives 3,600,000 ms. The multiply
     * happens in Int before the widening, so very large values overflow before the toLong.
     */
    private val API_CONFIG_EXPIRY_MILLIS = (IntegerRef.APP_CONFIG_EXPIRY.get() * 1000).toLong()

    /**
     * This is read once when the object is first used. Later changes go through setHost, not back
     * through the preferences.
     */
    var apiHost: Host = getHostFromPreferences()
        private set

    private val lastAppConfigFetchTimeMillis = AtomicLong(0)


    fun getHostFromPreferences(): Host {
        val application = BarcelonaApplication.getApplication()
        val prefs = PreferenceManager.getDefaultSharedPreferences(application)
        val appResources = application.resources
        val host = prefs.getString(
            appResources.getString(R.string.barcelona_tweak_server_environment_key),
            appResources.getString(R.string.barcelona_tweak_server_default))
        // The stored preference string must match a key in Host.hostsByPreferenceKey, or the !!
        // throws. This also runs during object initialisation, so a mismatch there makes the whole
        // object fail to load.
        return Host.hostsByPreferenceKey[host]!!
    }

    val apiBaseURI: URI
        get() = apiHost.baseURI

    val appConfigURI: URI
        get() = apiBaseURI.toHttpUrlOrNull()!!.newBuilder()
            .addPathSegment("configs")
            .addPathSegment(StringRef.API_CONFIG_PROPERTY_NAME.get())
            .addPathSegment("android")
            .addPathSegment("phone")
            .addPathSegment("3.0")
            .build().toUri()
    /**
     * This first-page list URI has no "from" parameter. The overload below adds the paging offset.
     */
    fun getListsURI(list_id: String): URI {
        return apiBaseURI.toHttpUrlOrNull()!!.newBuilder()
            .addPathSegment("lists")
            .addPathSegment(list_id)
            .addQueryParameter("video_platform", "jwplayer")
            .build().toUri()
    }

    fun getListsURI(list_id: String, storyIndex: Int): URI {
        return apiBaseURI.toHttpUrlOrNull()!!.newBuilder()
            .addPathSegment("lists")
            .addPathSegment(list_id)
            .addQueryParameter("from", storyIndex.toString())
            .addQueryParameter("video_platform", "jwplayer")
            .build().toUri()
    }

    /**
     * Setting expanded=false asks for the list definition without its items. The items are fetched
     * separately.
     */
    fun getIndexDefinitionURI(list_id: String): URI {
        return apiBaseURI.toHttpUrlOrNull()!!.newBuilder()
            .addPathSegment("lists")
            .addPathSegment(list_id)
            .addQueryParameter("expanded", "false")
            .build().toUri()
    }

    private fun createURIForSearchContentList(searchTerms: Array<String>,
                                              searchType: SearchType,
                                              storyIndex: Int): URI {

        val searchTermsString = convertSearchTermsToQueryStringArgument(
            FluentIterable.from(searchTerms))
        // Because addPathSegments is given "content/", the path gains a trailing empty segment, so
        // the result ends in "content/".
        return apiBaseURI.toHttpUrlOrNull()!!.newBuilder()
            .addPathSegments("content/")
            .addQueryParameter(searchTypeToAPIArgument[searchType]!!, "[[$searchTermsString]]")
            .addQueryParameter("from", storyIndex.toString())
            .addQueryParameter("video_platform", "jwplayer")
            .build().toUri()
    }

    fun setHost(host: Host) {
        // This affects only URIs built afterwards. Requests already in flight keep the host they
        // were built with.
        apiHost = host
    }

    /**
     * Performs a `GET` request to fetch the data for the given section list ID.
     *
     * @return A future which produces a collection for the Section's index
     */
    fun fetchIndexForSectionByListId(listId: String, storyIndex: Int): ListenableFuture<Collection<Content>> {
        // A storyIndex of 0 or less goes through the index definition and replaces the saved
        // collection. Positive values page from storyIndex and append.
        if (storyIndex <= 0) {
            val indexDefinitionURI = getIndexDefinitionURI(listId)
            return fetchCheckIndexDefinitionAndSaveCollectionFromJSONEndpoint(
                false,
                indexDefinitionURI,
                DatabaseManager.sharedInstance().getFormattedSectionListId(listId),
                Content.FROM_JSON_FACTORY)
        } else {
            val uri = getListsURI(listId, storyIndex)
            return fetchAndAppendCollectionFromJSONEndpoint(
                false,
                uri,
                DatabaseManager.sharedInstance().getFormattedSectionListId(listId),
                Content.FROM_JSON_FACTORY)
        }
    }


    /**
     * Performs a `GET` request to fetch the data for the main section.
     * When [storyIndex] is 0 the index definition is fetched first.
     *
     * @return A future which produces a collection for the Section's index
     */
    fun fetchIndexForMainSection(storyIndex: Int) : ListenableFuture<Collection<Content>> =
        CoroutineScope(Dispatchers.IO).async {
            fetchAppConfigIfNecessaryOrForced(false)
            // This waits on the main-section future. The chained get calls throw if the main
            // section or its listId is absent.
            val listId = AppConfig.getMainSectionAsync().get().get().listId.get()

            // The result of fetchAndSaveIndexDefinition is ignored here. The list is still read
            // from getListsURI, which differs from the section-by-listId path that fetches the URI
            // the definition yields.
            if (storyIndex == 0) {
               val indexDefinitionURI = getIndexDefinitionURI(listId)
                fetchAndSaveIndexDefinition(indexDefinitionURI)
            }

            val uri = getListsURI(listId, storyIndex)
            val node = JSONFetch.fetchJSON(uri)
            val collection = Content.FROM_JSON_FACTORY.parseCollection(
                node)
            // A storyIndex of 0 or less replaces the stored collection, and any positive value
            // appends to it. The index definition, however, is refetched only when storyIndex is
            // exactly 0.
            if (storyIndex <= 0) {
                DatabaseManager.sharedInstance().createAsyncFunctionForSaveKeyedModelCollection(
                    DatabaseManager.sharedInstance()
                        .getFormattedSectionListId(listId))
            } else {
                DatabaseManager.sharedInstance().createAsyncFunctionForAppendToKeyedModelCollection(
                    DatabaseManager.sharedInstance()
                        .getFormattedSectionListId(listId))
            }
                .apply(collection).get()
            collection.content
        }.asListenableFuture()

    /**
     * Performs a `GET` request to fetch the items for the given [searchType] matching
     * the given [searchTerm].
     *
     * @param searchTerm The search term/category/tag as a string
     * @param searchType The search type
     * @param storyIndex The story index to use as a pagination value to fetch additional pages of results.
     *
     * @return A future which produces a result collection of Content items
     */
    fun fetchIndexForSearchTerm(
        searchTerm: String,
        searchType: SearchType,
        storyIndex: Int): ListenableFuture<Collection<Content>> {

        val uri = createURIForSearchContentList(arrayOf(searchTerm), searchType, storyIndex)
        val collectionId = DatabaseManager.getFormattedSearchCollectionId(
            ImmutableList.of(searchTerm),
            searchType)
        // Only exactly 0 replaces the saved search collection. Every other value, including
        // negatives, appends.
        return if (storyIndex == 0) {
            fetchAndSaveCollectionFromJSONEndpoint(
                false,
                uri,
                collectionId,
                Content.FROM_JSON_FACTORY)
        } else {
            fetchAndAppendCollectionFromJSONEndpoint(
                false,
                uri,
                collectionId,
                Content.FROM_JSON_FACTORY)
        }
    }

    /**
     * Fetches [AppConfig] and section data from the API and saves the result to the database.
     *
     * @return A future which produces the fetched [AppConfigAndSections].
     */
    fun fetchAppConfiguration(): ListenableFuture<AppConfigAndSections> =
        CoroutineScope(Dispatchers.IO).async {
            val node = JSONFetch.fetchJSON(appConfigURI)
            val appConfigAndSections =
                AppConfig.FROM_JSON_FACTORY.parseSingleItem(node)

            val imageServerBaseURI = appConfigAndSections.appConfig
                .getURI("images")
            // The image service base URI is updated before the config is saved, so image loading
            // picks it up even if the save later fails.
            BarcelonaResizableImageLoader.sharedConfiguration
                .setImageServiceBaseURI(imageServerBaseURI)
            // The timestamp is reset before the database save finishes. If that save throws, the
            // config still counts as fresh even though the future fails.
            resetLastAppConfigFetchTimeMillis()

            DatabaseManager.createAsyncFunctionForReadWriteTransaction(
                DatabaseManager.sharedInstance().writeConnection,
                AppConfig.SAVE_APP_CONFIG_AND_SECTIONS_TRANSACTION)
                .applySuspend(appConfigAndSections)
            appConfigAndSections
    }.asListenableFuture()


    /**
     * Fetches the [Story] for the given [storyId] from the API, saving it
     * to the database in a background thread.
     *
     * @param storyId The id of the story to fetch.
     *
     * @return A listenable future containing the [Story] or the exception
     * that caused the operation to fail.
     */
    fun fetchStory(storyId: String): ListenableFuture<Story> =
         fetchAndSaveSingleItemFromJSONEndpoint(
            false,
            apiBaseURI.toHttpUrlOrNull()!!.newBuilder()
                .addPathSegment("content")
                .addPathSegment(storyId)
                .addQueryParameter("video_platform", "jwplayer")
                .build().toUri(),
            "single_stories",
            Story.FROM_JSON_FACTORY,
            Optional.absent())

    /**
     * Fetches the [Pointer] for the given [storyId] from the API, saving it
     * to the database in a background thread.
     *
     * @param storyId The id of the pointer to fetch.
     *
     * @return A listenable future containing the [Pointer] or the exception
     * that caused the operation to fail.
     */
    fun fetchPointer(storyId: String): ListenableFuture<Pointer> =
         fetchAndSaveSingleItemFromJSONEndpoint(
            false,
            apiBaseURI.toHttpUrlOrNull()!!.newBuilder()
                .addPathSegment("content")
                .addPathSegment(storyId)
                .addQueryParameter("video_platform", "jwplayer")
                .build().toUri(),
            "single_stories",
            Pointer.FROM_JSON_FACTORY,
            Optional.absent())


    /**
     * Fetches the [Story] for the given [storyUrl] from the API, saving it
     * to the database in a background thread.
     *
     * @param storyUrl The url of the story to fetch.
     *
     * @return A listenable future containing the [Story] or the exception
     * that caused the operation to fail.
     */
    fun fetchURLStory(storyUrl: String): ListenableFuture<Story> =
        fetchAndSaveSingleItemFromJSONEndpoint(
            false,
            apiBaseURI
                .toHttpUrlOrNull()!!.newBuilder()
                .addPathSegment("content")
                .addPathSegment("url")
                .addPathSegment(storyUrl)
                .addQueryParameter("video_platform", "jwplayer")
                .build().toUri(),
            "deeplink_single_stories",
            Story.FROM_JSON_FACTORY,
            Optional.of("deeplink-"))

    /*
     * Fetches the [YoutubeVideoID] for the given [idToConvert] from the API, saving it
     * to the database in a background thread. If the [YoutubeVideoID] has already been
     * fetched, then it returns the id from stored data.
     *
     * @return A listenable future containing the youtube id string or the exception
     * that caused the operation to fail.
     */
    fun fetchYoutubeVideoID(idToConvert: String): ListenableFuture<String> =
        CoroutineScope(Dispatchers.IO).async {
            // A missing mapping, or a stored value that is not a String, becomes "", which is
            // treated below as "not cached".
            val storedId =
                DatabaseManager.createAsyncFunctionForReadOnlyTransaction(
                    DatabaseManager.sharedInstance().readConnection) { transaction, _: Unit ->
                    (transaction.getObject(
                        "video_origin_id_to_youtube_id_collection",
                        idToConvert) as? String) ?: ""
                }.apply(Unit).get()

            // An empty stored id cannot be told apart from a missing one, so it triggers a new
            // network fetch.
            if (storedId.isNotEmpty()) {
                return@async storedId
            }

            // The model is also saved under "youtube_ids". The separate mapping below is the one
            // the cache lookup reads.
            val youTubeVideo = fetchAndSaveSingleItemFromJSONEndpoint(false,
                apiBaseURI.toHttpUrlOrNull()!!.newBuilder()
                    .addPathSegment("content")
                    .addPathSegments("videos")
                    .addPathSegment("mapper")
                    .addPathSegment(idToConvert)
                    .build().toUri(),
                    "youtube_ids",
                    YouTubeVideo.FROM_JSON_FACTORY,
                    Optional.absent()).get()

            // The mapping is written only after the fetched model has been saved. Both waits block
            // this IO coroutine until the database writes finish.
            DatabaseManager.createAsyncFunctionForReadWriteTransaction(
                    DatabaseManager.sharedInstance().writeConnection) { transaction, _: Unit ->
                    transaction.putObject(
                        "video_origin_id_to_youtube_id_collection",
                        idToConvert,
                        youTubeVideo.youTubeVideoID)
                }.apply(Unit).get()
            youTubeVideo.youTubeVideoID
        }.asListenableFuture()

    /**
     * Performs a `GET` request to fetch a single item from the given `uri` and saves the data to the database if present.
     */
    internal fun <ModelType : KeyedModel?> fetchAndSaveSingleItemFromJSONEndpoint(
        forceAppConfigFetch: Boolean,
        uri: URI,
        collection: String,
        modelTypeFromJSONFactory: FromJSONFactory<ModelType>,
        modelKeyPrefix: Optional<String>): ListenableFuture<ModelType> =
    CoroutineScope(Dispatchers.IO).async {
            // Every endpoint fetch first makes sure an AppConfig exists. If forced, it refetches
            // the config regardless of whether it exists.
            fetchAppConfigIfNecessaryOrForced(forceAppConfigFetch)
            val node = JSONFetch.fetchJSON(uri)
            val model = modelTypeFromJSONFactory.parseSingleItem(node)
            DatabaseManager.sharedInstance().createAsyncFunctionForSaveKeyedModel(
                collection, modelKeyPrefix)
                    .apply(model).get()
            model
    }.asListenableFuture()

    /**
     * Performs a `GET` request for the given `uri` and save the data to the
     * persistent cache for subsequent use.
     *
     * @param uri               The URI to request data from
     * @param collection        The collection key in which to save the data
     * @param modelFromJSONFactory A parser for the fetched JSON data
     * @return A future which produces the parsed content once it has been saved
     */
    private fun <ModelType :KeyedModel> fetchAndSaveCollectionFromJSONEndpoint(
        forceAppConfigFetch: Boolean,
        uri: URI,
        collection: String,
        modelFromJSONFactory: CollectionFromJSONFactory<ModelType, ParsedCollectionMetadata>):
            ListenableFuture<Collection<ModelType>> =
            CoroutineScope(Dispatchers.IO).async {
            fetchAppConfigIfNecessaryOrForced(forceAppConfigFetch)
            val node = JSONFetch.fetchJSON(uri)
            val parsedCollection = modelFromJSONFactory.parseCollection(node)
            DatabaseManager.sharedInstance().createAsyncFunctionForSaveKeyedModelCollection(collection)
                .apply(parsedCollection).get()
            parsedCollection.content
            }.asListenableFuture()

    /**
     * Fetches and saves an index definition, then performs a `GET` request for the URI
     * it yields and saves the data to the persistent cache for subsequent use.
     *
     * @param indexDefinitionURI     The URI to request the index definition from
     * @param collection        The collection key in which to save the data
     * @param modelFromJSONFactory A parser for the fetched JSON data
     * @return A future which produces the parsed content once it has been saved
     */
    private fun <ModelType :KeyedModel> fetchCheckIndexDefinitionAndSaveCollectionFromJSONEndpoint(
        forceAppConfigFetch: Boolean,
        indexDefinitionURI: URI,
        collection: String,
        modelFromJSONFactory: CollectionFromJSONFactory<ModelType, ParsedCollectionMetadata>):
            ListenableFuture<Collection<ModelType>> =
            CoroutineScope(Dispatchers.IO).async {
            fetchAppConfigIfNecessaryOrForced(forceAppConfigFetch)

            val result = fetchAndSaveIndexDefinition(indexDefinitionURI)

            // The collection is fetched from the URI that saving the index definition returned,
            // not from indexDefinitionURI itself.
            val node = JSONFetch.fetchJSON(result.second)
            val parsedCollection = modelFromJSONFactory.parseCollection(node)
            DatabaseManager.sharedInstance().createAsyncFunctionForSaveKeyedModelCollection(collection)
                .apply(parsedCollection).get()
            parsedCollection.content
        }.asListenableFuture()

    /**
     * Performs a `GET` request for the given `uri` and appends the data to the
     * persistent cache for subsequent use.
     *
     * @param uri               The URI to request data from
     * @param collection        The collection key in which to save the data
     * @param modelFromJSONFactory A parser for the fetched JSON data
     * @return A future which produces the parsed content once it has been appended
     */
    private fun <ModelType :KeyedModel> fetchAndAppendCollectionFromJSONEndpoint(
        forceAppConfigFetch: Boolean,
        uri: URI,
        collection: String,
        modelFromJSONFactory: CollectionFromJSONFactory<ModelType, ParsedCollectionMetadata>):
            ListenableFuture<Collection<ModelType>> =
            CoroutineScope(Dispatchers.IO).async {
            fetchAppConfigIfNecessaryOrForced(forceAppConfigFetch)
            val node = JSONFetch.fetchJSON(uri)
            val parsedCollection = modelFromJSONFactory.parseCollection(node)
            DatabaseManager.sharedInstance().createAsyncFunctionForAppendToKeyedModelCollection(collection)
                .apply(parsedCollection).get()
            parsedCollection.content
        }.asListenableFuture()


    /**
     * Fetches the AppConfig data from the API, if needed or forced.  Otherwise the database is
     * checked for AppConfig data.
     *
     * @param forceAppConfigFetch if fetch is forced or not
     */
    suspend fun fetchAppConfigIfNecessaryOrForced(forceAppConfigFetch: Boolean): AppConfig {
            if (forceAppConfigFetch) {
                // A forced fetch blocks on the full config-and-sections request and returns only
                // the AppConfig part.
                return fetchAppConfiguration().get().appConfig
            } else {
                return fetchAndSaveAppConfigurationIfMissing()
            }
    }

    /**
     * Returns an [AsyncFunction] that always fetches the AppConfig when forced, or only
     * when it is missing otherwise.
     */
    @JvmStatic
    fun <T> fetchAppConfigIfNecessaryOrForcedFunction(forceAppConfigFetch: Boolean): AsyncFunction<T, T> =
        if (forceAppConfigFetch) {
            // The forced variant always fetches. The other variant fetches only when no AppConfig
            // is stored; neither branch checks appConfigExpired.
            FetchAndSaveAppConfigurationFunction<T>()
        } else {
            FetchAndSaveAppConfigurationIfMissingFunction<T>()
        }

    /**
     * Returns whether or not the AppConfig and Section data has expired.
     */
    fun appConfigExpired(): Boolean {
        // Elapsed realtime keeps counting through sleep and is not changed by wall-clock edits, so
        // the age check cannot go negative. While the stamp is still 0 no fetch has been made, so
        // the config counts as expired until the first successful fetch.
        return lastAppConfigFetchTimeMillis.get() == 0L ||
            SystemClock.elapsedRealtime() - lastAppConfigFetchTimeMillis.get() > API_CONFIG_EXPIRY_MILLIS
    }

    /**
     * Resets the last app config fetch time to the current time in milliseconds.
     */
    internal fun resetLastAppConfigFetchTimeMillis() {
        lastAppConfigFetchTimeMillis.set(SystemClock.elapsedRealtime())
    }

    /**
     * Fetch and save an index definition.
     */
    internal suspend fun fetchAndSaveIndexDefinition(indexDefinitionURI: URI): Pair<IndexDefinition, URI> {
        val node = IndexDefinitionJSONFetchParseSave.fetch(indexDefinitionURI)
        val indexDefinition = IndexDefinitionJSONFetchParseSave.parse(node)
        val resultURI = IndexDefinitionJSONFetchParseSave.save(indexDefinition)
        return Pair(indexDefinition, resultURI)
    }

    private val quoteAndEscapeQueryArgument = Function<String, String> { input ->
        String.format("\"%s\"",
            input!!.replace("\\", "\\\\").replace("\"", "\\\""))
    }

    fun convertSearchTermsToQueryStringArgument(searchTerms: Iterable<String>): String {
        // Each term is quoted and escaped, then the terms are joined with commas and no spaces.
        // For example, ["x", "y z"] gives "x","y z". An empty list gives an empty string.
        return FluentIterable.from(searchTerms).transform(quoteAndEscapeQueryArgument).join(Joiner.on(','))
    }

}
