/*
 * Records in a set each (collection, key) it writes or removes, and the connection hands that set
 * to the store's listeners after commit. Values are Java-serialized and streamed into segment rows
 * of the entities table; the old rows of a key are deleted first.
 */
package com.welvotec.keyvaluestore;

import android.content.ContentValues;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * A transaction that reads and writes; it is run by Connection.performReadWriteTransaction, which
 * reports the objects it changed to the store's listeners once it commits.
 */
public class ReadWriteTransaction extends Transaction {
    /**
     * A set, so writing one key twice in a transaction reports it once.
     */
    private final Set<ObjectChange> changes = new HashSet<>();

    /* package */ ReadWriteTransaction(Connection connection) {
        super(connection);
    }

    /**
     * Replaces the object stored under collection and key with the Java serialization of value.
     */
    public void putObject(final String collection, final String key, Object value) {
        // Removes every segment row of the old value, since a shorter new value would leave the
        // old value's higher segment numbers behind.
        getConnection().getDatabase().delete("entities", "collection = ? AND key = ?", new String[]{collection, key});
        try {
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(new SegmentedDatabaseBlobOutputStream(getConnection().getDatabase(),
                    new SegmentedDatabaseBlobOutputStream.AbstractContentValuesTemplateFactory("entities", "content", "segment") {
                        @Override
                        public ContentValues create() {
                            ContentValues values = new ContentValues();
                            // Only the columns shared by every segment row are set here; the
                            // segment and content column names are given to the stream.
                            values.put("collection", collection);
                            values.put("key", key);
                            return values;
                        }
                    }));
            try {
                objectOutputStream.writeObject(value);
            } finally {
                // Closed even when writeObject throws, and any IOException is rethrown unchecked
                // so it fails the transaction body.
                objectOutputStream.close();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        changes.add(new ObjectChange(collection, key));
    }

    public void removeAllKeysInCollection(String collection) {
        // Keys are listed before the delete, because afterwards the collection has none left to
        // report.
        for (String key : keysInCollection(collection)) {
            changes.add(new ObjectChange(collection, key));
        }
        getConnection().getDatabase().delete("entities", "collection = ?", new String[]{collection});
    }

    /* package */ Set<ObjectChange> getChanges() {
        return changes;
    }
}
