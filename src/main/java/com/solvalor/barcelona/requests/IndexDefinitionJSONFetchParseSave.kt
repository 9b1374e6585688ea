package com.solvalor.barcelona.requests

import com.fasterxml.jackson.databind.JsonNode
import com.welvotec.library.logging.Log
import com.solvalor.barcelona.persistence.DatabaseManager
import com.solvalor.barcelona.requests.IndexDefinition.IndexType

import java.net.URI

import kotlinx.coroutines.guava.await

import net.openid.appauth.Preconditions

/**
 * Handles JSON fetching, parsing and saving of [IndexDefinition]s
 */
object IndexDefinitionJSONFetchParseSave {

    /**
     * Fetches the JSON found at [uri].
     */
    suspend fun fetch(uri: URI): JsonNode = JSONFetch.fetchJSON(uri)

    /**
     * Parses JSON into an [IndexDefinition], will return default [IndexType.DYNAMIC] if the
     * type value was invalid.
     *
     * @param input the [JsonNode] to parse
     * @return an [IndexDefinition], will return default [IndexType.DYNAMIC] if the type value was
     * invalid.
     * @throws IllegalArgumentException if the first item is missing or has no type or id
     */
    fun parse(input: JsonNode): IndexDefinition {
        // Only the first element of the array is read; any further items are ignored.
        val item = input.path(0)
        // Checks that the first item exists and has a non-empty "type" and "_id"; otherwise
        // IllegalArgumentException is thrown.
        Preconditions.checkArgument(!item.isNull && !item.isMissingNode && input[0].path("type").asText("") != "" && input[0].path("_id").asText("") != "")
        val indexDefinitionType = item.path("type").asText()
        // Matching is exact and case-sensitive, so "Curated" falls to the default branch.
        val indexTypeEnum = when {
            indexDefinitionType == "curated" -> {
                IndexType.CURATED
            }
            indexDefinitionType == "dynamic" -> {
                IndexType.DYNAMIC
            }
            else -> {
                // An unknown type is logged as an exception but not thrown, so parsing still
                // succeeds with DYNAMIC.
                val message = String.format("Expected either 'dynamic' or 'curated' type value for a " +
                        "list definition, found: %s", indexDefinitionType)
                Log.exception(IllegalArgumentException(message), message)
                IndexType.DYNAMIC
            }
        }
        val listId = item.path("_id").asText()
        return IndexDefinition(indexTypeEnum, listId)
    }

    /**
     * Saves an [IndexDefinition] to the database and returns a [URI] for accessing the
     * index type.
     *
     * @param indexDefinition the [IndexDefinition] to save
     * @return a [URI] for accessing the index type
     */
    suspend fun save(indexDefinition: IndexDefinition): URI {
        // The persisted list identifier comes back as a string and is turned into a lists URI
        // below.
        val listId: String = DatabaseManager
                .sharedInstance()
                .createAsyncFunctionForPersistIndexType()
                .apply(indexDefinition)
                .await()
        return APIManager.getListsURI(listId);
    }
}
