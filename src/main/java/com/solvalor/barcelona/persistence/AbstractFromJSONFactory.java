package com.solvalor.barcelona.persistence;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.ImmutableList;

/**
 * A factory whose collections are built item by item with createFromJSON; an item that fails to
 * parse fails the whole collection.
 */
public abstract class AbstractFromJSONFactory<T> implements FromJSONFactory<T>, CollectionFromJSONFactory<T, ParsedCollectionMetadata> {

    /**
     * Parses each element of the array (a missing node gives an empty collection).
     */
    @Override
    public CollectionFactoryResult<T, ParsedCollectionMetadata> createCollectionFromJSON(JsonNode json) {
        ImmutableList.Builder<T> content = ImmutableList.builder();
        // A JsonNode iterates array elements in order; an object yields its field values and a
        // missing node nothing.
        for (JsonNode item : json) {
            content.add(createFromJSON(item));
        }
        // Nothing is skipped here, so the remote count equals the number of models built.
        return new CollectionFactoryResult<T, ParsedCollectionMetadata>(content.build(), new ParsedCollectionMetadata(json.size()));
    }
}
