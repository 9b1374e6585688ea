package com.solvalor.barcelona.persistence;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Builds one model from its JSON.
 */
public interface FromJSONFactory<T> {
    T createFromJSON(JsonNode json);
}
