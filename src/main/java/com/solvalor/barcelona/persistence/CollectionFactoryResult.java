package com.solvalor.barcelona.persistence;

import com.google.common.collect.ImmutableList;

import java.util.Collection;

/**
 * The models parsed from a collection, in their order, and the metadata of the parse.
 */
public class CollectionFactoryResult<T, M> {
    private final ImmutableList<T> content;
    private final M metadata;

    public CollectionFactoryResult(Collection<T> content, M metadata) {
        // Copied so later changes to the given collection do not reach the result; copyOf throws
        // NullPointerException on a null element.
        this.content = ImmutableList.copyOf(content);
        this.metadata = metadata;
    }

    public ImmutableList<T> getContent() {
        return content;
    }

    public M getMetadata() {
        return metadata;
    }
}
