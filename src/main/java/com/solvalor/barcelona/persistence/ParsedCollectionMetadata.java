package com.solvalor.barcelona.persistence;

import java.io.Serializable;

/**
 * The number of remote items a parsed collection consumed, parsed or skipped; the next page
 * starts that many items further on.
 */
public class ParsedCollectionMetadata implements Serializable {
    public static final long serialVersionUID = 300L;

    private final int remoteItemCount;

    public ParsedCollectionMetadata(int remoteItemCount) {
        this.remoteItemCount = remoteItemCount;
    }

    public int getRemoteItemCount() {
        return remoteItemCount;
    }
}
