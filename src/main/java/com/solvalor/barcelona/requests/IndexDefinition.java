/*
 * Names the kind of index a list uses, curated or dynamic, together with that list's id; both are
 * set in the constructor and only read afterwards.
 */
package com.solvalor.barcelona.requests;

public class IndexDefinition {

    private IndexType indexType;
    private String listId;

    public IndexDefinition(IndexType indexType, String listId) {
        this.indexType = indexType;
        this.listId = listId;
    }

    public IndexType getIndexType() {
        return indexType;
    }

    public String getListId() {
        return listId;
    }

    public enum IndexType {
        CURATED,
        DYNAMIC
    }
}
