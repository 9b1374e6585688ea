@file:JvmName("APIManagerKt")

package com.solvalor.barcelona.requests

import com.fasterxml.jackson.databind.JsonNode
import com.solvalor.barcelona.persistence.CollectionFactoryResult
import com.solvalor.barcelona.persistence.CollectionFromJSONFactory
import com.solvalor.barcelona.persistence.FromJSONFactory

import java.io.Serializable

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Convenience method for using the appropriate [FromJSONFactory] to create a single item on
 * [Dispatchers.IO].
 */
suspend fun <ModelType> FromJSONFactory<ModelType>.parseSingleItem(
                                                jsonRoot: JsonNode): ModelType = withContext(Dispatchers.IO){
    // Parsing runs inside withContext, so the caller suspends until it finishes and any exception
    // from the factory is rethrown to that caller.
    this@parseSingleItem.createFromJSON(jsonRoot)
}

/**
 * Convenience method for using the appropriate [CollectionFromJSONFactory] to create a collection
 * of items on [Dispatchers.IO].
 */
suspend fun <ModelType, CollectionFactoryMetadata : Serializable>
        /**
         * Same pattern as parseSingleItem, but the result carries both the items and the factory's
         * metadata.
         */
        CollectionFromJSONFactory<ModelType, CollectionFactoryMetadata>.parseCollection(
                        jsonRoot: JsonNode): CollectionFactoryResult<ModelType, CollectionFactoryMetadata> = withContext(Dispatchers.IO){
    this@parseCollection.createCollectionFromJSON(jsonRoot)
}
