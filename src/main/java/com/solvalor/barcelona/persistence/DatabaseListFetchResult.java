package com.solvalor.barcelona.persistence;

import java.util.ArrayList;
import java.util.List;

/**
 * The objects of a stored collection in order, with its metadata. The list is a mutable copy
 * that callers may change.
 */
public class DatabaseListFetchResult<T> {
    private final List<T> contents;
    private final PersistedCollectionMetadata metadata;

    public DatabaseListFetchResult(List<T> contents, PersistedCollectionMetadata metadata) {
        // Edits to this list leave the metadata's ordered keys as they were, so after an edit the
        // two no longer match.
        this.contents = new ArrayList<>(contents);
        this.metadata = metadata;
    }

    public List<T> getContents() {
        return contents;
    }

    public PersistedCollectionMetadata getMetadata() {
        return metadata;
    }
}
