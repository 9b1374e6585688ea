package com.solvalor.barcelona.persistence;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.Serializable;

/**
 * Builds the models of a JSON array, together with metadata about the parse.
 */
public interface CollectionFromJSONFactory<T, M extends Serializable> {
    /**
     * M is bounded to Serializable, so every metadata type must implement it.
     */
    CollectionFactoryResult<T, M> createCollectionFromJSON(JsonNode json);
}
