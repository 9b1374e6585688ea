/*
 * Names one changed object by its collection and key, with value equality, so a set of changes
 * holds each pair only once however often a transaction touches it.
 */
package com.welvotec.keyvaluestore;

/**
 * An immutable (collection, key) pair naming one object that a committed transaction wrote or
 * removed.
 */
public class ObjectChange {
    private final String collection;
    private final String key;

    /* package */ ObjectChange(String collection, String key) {
        this.collection = collection;
        this.key = key;
    }

    public String getCollection() {
        return collection;
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ObjectChange that = (ObjectChange) o;

        // Both fields must be non-null, since equals and hashCode call methods on them.
        return collection.equals(that.collection) && key.equals(that.key);
    }

    @Override
    public int hashCode() {
        // Agrees with equals: equal pairs give equal hashes, the collection's hash times 31 plus
        // the key's.
        return 31 * collection.hashCode() + key.hashCode();
    }

    @Override
    public String toString() {
        return "ObjectChange{" +
                "collection='" + collection + '\'' +
                ", key='" + key + '\'' +
                '}';
    }
}
