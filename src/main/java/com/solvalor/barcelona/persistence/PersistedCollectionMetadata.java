package com.solvalor.barcelona.persistence;

import com.google.common.collect.ImmutableList;

import java.io.Serializable;
import java.util.List;

/**
 * Stored beside a collection: the keys of its objects in display order, and the remote index its
 * next page starts from.
 */
public class PersistedCollectionMetadata implements Serializable {
    public static final long serialVersionUID = 300L;

    private final int nextItemRemoteIndex;
    private final ImmutableList<String> orderedKeys;

    public PersistedCollectionMetadata(int nextItemRemoteIndex, List<String> orderedKeys) {
        this.nextItemRemoteIndex = nextItemRemoteIndex;
        this.orderedKeys = ImmutableList.copyOf(orderedKeys);
    }

    public int getNextItemRemoteIndex() {
        return nextItemRemoteIndex;
    }

    public ImmutableList<String> getOrderedKeys() {
        return orderedKeys;
    }
}
