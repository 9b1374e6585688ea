/*
 * Reads stored objects from the entities table through the connection's database. Each object may
 * span several rows sharing a collection and key, each row with a segment index. getObject streams
 * those rows in segment order and deserializes them with Java serialization. The other methods
 * query the same table for existence, distinct key counts and distinct collection names.
 */
package com.welvotec.keyvaluestore;

import android.database.Cursor;

import com.welvotec.library.logging.Log;

import java.io.ObjectInputStream;
import java.util.Collection;

public class Transaction {
    private Connection connection;

    /* package */ Transaction(Connection connection) {
        this.connection = connection;
    }

    public Object getObject(String collection, String key) {
        try {
            // Ordering by segment puts the blob pieces back into index order; the concatenated
            // bytes must follow that order for deserialization to succeed.
            Cursor cursor = this.getConnection().getDatabase().rawQuery("SELECT content FROM entities WHERE collection = ? AND key = ? ORDER BY segment", new String[]{collection, key});
            try {
                // An absent key yields null instead of an exception.
                if (cursor.getCount() == 0) {
                    return null;
                }

                SegmentedDatabaseBlobInputStream inputStream = new SegmentedDatabaseBlobInputStream(cursor);
                try {
                    ObjectInputStream objectInputStream = new ObjectInputStream(inputStream);
                    try {
                        return objectInputStream.readObject();
                    } finally {
                        objectInputStream.close();
                    }
                } finally {
                    inputStream.close();
                }
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            Log.e("Exception retrieving blob: " + Util.getStackTraceAsString(e));
            throw new RuntimeException(e);
        }
    }

    public boolean hasObject(String collection, String key) {
        Cursor cursor = getConnection().getDatabase().rawQuery("SELECT 1 FROM entities WHERE collection = ? AND key = ? LIMIT 1", new String[]{collection, key});
        try {
            return cursor.getCount() != 0;
        } finally {
            cursor.close();
        }
    }

    public int countKeysInCollection(String collection) {
        // A key appears once per segment row, so DISTINCT counts each stored object once; an
        // unknown collection gives 0.
        Cursor cursor = getConnection().getDatabase().rawQuery("SELECT COUNT(DISTINCT KEY) FROM entities WHERE collection = ?", new String[]{collection});
        try {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    /**
     * The cursor stays open inside the returned iterator; keysInCollection and collections drain
     * it through toCollectionAndClose.
     */
    public CursorStringIterator iterateKeysInCollection(String collection) {
        Cursor cursor = getConnection().getDatabase().rawQuery("SELECT DISTINCT KEY FROM entities WHERE collection = ?", new String[]{collection});
        return new CursorStringIterator(cursor);
    }

    public CursorStringIterator iterateCollections() {
        Cursor cursor = getConnection().getDatabase().rawQuery("SELECT DISTINCT collection FROM entities", new String[]{});
        return new CursorStringIterator(cursor);
    }

    public Collection<String> collections() {
        return iterateCollections().toCollectionAndClose();
    }

    public Collection<String> keysInCollection(String collection) {
        return iterateKeysInCollection(collection).toCollectionAndClose();
    }

    protected Connection getConnection() {
        return connection;
    }
}
