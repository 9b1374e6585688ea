package com.welvotec.keyvaluestore;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A key-value store of Java-serialized objects, grouped in collections, in one SQLite table. Reads
 * go through the read connection and writes through the write connection, each on its own worker
 * thread.
 */
public class KeyValueStore {
    private final Connection readConnection;
    private final Connection writeConnection;
    /**
     * Copy-on-write, so listeners can be added while a worker is notifying.
     */
    private final List<StoreModifiedListener> modificationListeners = new CopyOnWriteArrayList<>();

    public KeyValueStore(File databaseFile) {
        // The parent directory is made first, so the database file can be created in it.
        databaseFile.getParentFile().mkdirs();
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(databaseFile.getPath());
        // One row per segment of an object's blob; the key (collection, key, segment) keeps the
        // segments of one object apart.
        database.execSQL("CREATE TABLE IF NOT EXISTS entities (collection TEXT NOT NULL, key TEXT NOT NULL, segment INTEGER NOT NULL, content BLOB NOT NULL, PRIMARY KEY (collection, key, segment))");
        readConnection = new Connection(this, database, "keyvaluestore-read-%d");
        // Both connections share one database object; only their worker threads differ.
        writeConnection = new Connection(this, database, "keyvaluestore-write-%d");
    }

    public Connection getReadConnection() {
        return readConnection;
    }

    public Connection getWriteConnection() {
        return writeConnection;
    }

    /**
     * The listener hears of every committed write, on the worker thread that ran it.
     */
    public void addModificationListener(StoreModifiedListener listener) {
        modificationListeners.add(listener);
    }

    /* package */ void notifyModified(Set<ObjectChange> changes) {
        StoreModified storeModified = new StoreModified(changes);
        for (StoreModifiedListener listener : modificationListeners) {
            // Listeners run on the writing worker, so a slow one holds up that connection's next
            // transaction.
            listener.storeModified(storeModified);
        }
    }
}
