package com.solvalor.barcelona.persistence;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

/**
 * A factory that may find no model in a JSON item: createFromJSON then gives null, and
 * collections leave the item out (it still counts as a remote item consumed).
 */
public abstract class AbstractSkipMissingFromJSONFactory<T> extends AbstractFromJSONFactory<T> {

    public abstract Optional<T> optionalCreateFromJSON(JsonNode json);

    @Override
    public T createFromJSON(JsonNode json) {
        // Gives null for an item with no model, so callers of this method must check for null.
        return optionalCreateFromJSON(json).orNull();
    }

    @Override
    public CollectionFactoryResult<T, ParsedCollectionMetadata> createCollectionFromJSON(JsonNode json) {
        ImmutableList.Builder<T> content = ImmutableList.builder();
        for (JsonNode item : json) {
            // asSet of an absent Optional is empty, so a skipped item adds nothing.
            content.addAll(optionalCreateFromJSON(item).asSet());
        }
        // Skipped items still count: 10 items with 2 skipped give 8 models and a remote count of
        // 10, so the next page starts after all 10.
        return new CollectionFactoryResult<T, ParsedCollectionMetadata>(content.build(), new ParsedCollectionMetadata(json.size()));
    }
}
