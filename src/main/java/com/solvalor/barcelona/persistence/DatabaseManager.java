package com.solvalor.barcelona.persistence;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.welvotec.keyvaluestore.Connection;
import com.welvotec.keyvaluestore.KeyValueStore;
import com.welvotec.keyvaluestore.ReadOnlyTransaction;
import com.welvotec.keyvaluestore.ReadWriteTransaction;
import com.welvotec.keyvaluestore.TransactionCall;
import com.solvalor.barcelona.BarcelonaApplication;
import com.solvalor.barcelona.feed.SearchType;
import com.solvalor.barcelona.persistence.model.KeyedModel;
import com.solvalor.barcelona.requests.APIManager;
import com.solvalor.barcelona.requests.IndexDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The app's single store of parsed content: collections of models in a key-value store, each
 * collection's key order and paging index kept in the "collectionMetadata" collection under the
 * collection's name. Transactions run on the store's worker threads, so their futures complete off
 * the main thread and may be waited on from it.
 */
public class DatabaseManager {

    /**
     * The file sits in the application's database directory; a different name opens a separate
     * store.
     */
    private static final String DATABASE_NAME = "keyvaluestore.db";
    private static final String COLLECTION_METADATA = "collectionMetadata";
    /**
     * Maps each list id to its IndexDefinition.IndexType; written by
     * createAsyncFunctionForPersistIndexType, read by fetchIndexType.
     */
    private static final String INDEX_TYPES = "index_types";

    /**
     * Null until create() runs; sharedInstance() returns it unchecked.
     */
    private static DatabaseManager sharedInstance;

    private final KeyValueStore keyValueStore;

    /**
     * Work done inside a read-write transaction with the function's input.
     */
    public interface ReadWriteTransactionCallWithInput<I, O> {
        O callInTransaction(ReadWriteTransaction readWriteTransaction, I input);
    }

    /**
     * Work done inside a read-only transaction with the function's input.
     */
    public interface ReadOnlyTransactionCallWithInput<I, O> {
        O callInTransaction(ReadOnlyTransaction readOnlyTransaction, I input) throws NoSuchObjectException, ClassNotFoundException;
    }

    private DatabaseManager(KeyValueStore keyValueStore) {
        this.keyValueStore = keyValueStore;
    }

    /**
     * Opens the store in the application's database directory.
     */
    public static void create() {
        // Each call replaces the shared instance, and holders of the previous one keep its store.
        sharedInstance = new DatabaseManager(new KeyValueStore(BarcelonaApplication.getApplication().getDatabasePath(DATABASE_NAME)));
    }

    public static DatabaseManager sharedInstance() {
        return sharedInstance;
    }

    public KeyValueStore getKeyValueStore() {
        return keyValueStore;
    }

    public Connection getReadConnection() {
        return keyValueStore.getReadConnection();
    }

    public Connection getWriteConnection() {
        return keyValueStore.getWriteConnection();
    }

    public String getFormattedSectionListId(String listId) {
        // A null Locale applies no localisation, so the id does not depend on the device language;
        // "top" gives "section_list_top".
        return String.format((Locale) null, "section_list_%s", listId);
    }

    public static String getFormattedSearchCollectionId(List<String> searchTerms, SearchType searchType) {
        // Joins the terms with commas in the given order, e.g. [a, b] gives
        // "search_<component>_a,b"; an empty list leaves the id ending in "_". Term order changes
        // the id.
        return String.format((Locale) null, "search_%s_%s",
                APIManager.INSTANCE.getSearchTypeToDatabaseCollectionKeyComponent().get(searchType),
                Joiner.on(',').join(searchTerms));
    }

    /**
     * The transaction runs each time the returned function is applied, with that input; the future
     * completes with the call's result or the reported failure.
     */
    public static <I, O> AsyncFunction<I, O> createAsyncFunctionForReadWriteTransaction(final Connection connection, final ReadWriteTransactionCallWithInput<I, O> call) {
        return new AsyncFunction<I, O>() {
            @Override
            public ListenableFuture<O> apply(final I input) {
                final SettableFuture<O> future = SettableFuture.create();
                connection.performReadWriteTransaction(new Connection.TransactionBody<ReadWriteTransaction, O>() {
                    @Override
                    public O call(ReadWriteTransaction transaction) {
                        return call.callInTransaction(transaction, input);
                    }
                }, settingCall(future));
                return future;
            }
        };
    }

    public static <I, O> AsyncFunction<I, O> createAsyncFunctionForReadOnlyTransaction(final Connection connection, final ReadOnlyTransactionCallWithInput<I, O> call) {
        return new AsyncFunction<I, O>() {
            @Override
            public ListenableFuture<O> apply(I input) {
                return readInTransaction(connection, call, input);
            }
        };
    }

    private static <I, O> ListenableFuture<O> readInTransaction(Connection connection, final ReadOnlyTransactionCallWithInput<I, O> call, final I input) {
        final SettableFuture<O> future = SettableFuture.create();
        connection.performReadOnlyTransaction(new Connection.TransactionBody<ReadOnlyTransaction, O>() {
            @Override
            public O call(ReadOnlyTransaction transaction) throws Exception {
                return call.callInTransaction(transaction, input);
            }
        }, settingCall(future));
        return future;
    }

    /**
     * A transaction call that completes the future with the transaction's outcome.
     */
    private static <T> TransactionCall<T> settingCall(final SettableFuture<T> future) {
        // Only the outcome completes the future; nothing is needed when the transaction begins.
        return new TransactionCall<T>() {
            @Override
            public void transactionWillBegin() {
            }

            @Override
            public void transactionDidSucceed(T result) {
                future.set(result);
            }

            @Override
            public void transactionDidFail(Throwable throwable) {
                future.setException(throwable);
            }
        };
    }

    /**
     * Fails with NoSuchObjectException when nothing is stored under the key, and with
     * ClassCastException when the stored object is not a objectClass.
     */
    private static <T> T getCheckedObject(ReadOnlyTransaction transaction, String collection, String key, Class<T> objectClass) throws NoSuchObjectException {
        Object object = transaction.getObject(collection, key);
        if (object == null) {
            throw new NoSuchObjectException(collection, key);
        }
        return objectClass.cast(object);
    }

    /**
     * The future fails when the object is missing or of another class.
     */
    public static <T> ListenableFuture<T> fetchCheckedObject(Connection connection, final String collection, final String key, final Class<T> objectClass) {
        // The input is unused, so null is passed for it.
        return readInTransaction(connection, new ReadOnlyTransactionCallWithInput<Void, T>() {
            @Override
            public T callInTransaction(ReadOnlyTransaction readOnlyTransaction, Void input) throws NoSuchObjectException {
                return getCheckedObject(readOnlyTransaction, collection, key, objectClass);
            }
        }, null);
    }

    /**
     * Reads the collection's objects in the order its metadata keeps. The future fails when the
     * collection has no metadata; an object that is missing or of another class is left out when
     * skipBadItems is set and fails the future otherwise.
     */
    public static <T> ListenableFuture<DatabaseListFetchResult<T>> fetchCheckedList(Connection connection, final String collection, final Class<T> objectClass, final boolean skipBadItems) {
        return readInTransaction(connection, new ReadOnlyTransactionCallWithInput<Void, DatabaseListFetchResult<T>>() {
            @Override
            public DatabaseListFetchResult<T> callInTransaction(ReadOnlyTransaction readOnlyTransaction, Void input) throws NoSuchObjectException {
                // A collection with no metadata fails the whole fetch here, even when skipBadItems
                // is set.
                PersistedCollectionMetadata metadata = getCheckedObject(readOnlyTransaction, COLLECTION_METADATA, collection, PersistedCollectionMetadata.class);
                List<T> contents = new ArrayList<>();
                // Objects come back in the metadata's key order, not the store's.
                for (String key : metadata.getOrderedKeys()) {
                    try {
                        contents.add(getCheckedObject(readOnlyTransaction, collection, key, objectClass));
                    } catch (NoSuchObjectException | ClassCastException e) {
                        if (!skipBadItems) {
                            throw e;
                        }
                    }
                }
                // The metadata still lists skipped keys: 5 keys with 1 missing give 4 contents
                // beside 5 ordered keys.
                return new DatabaseListFetchResult<>(contents, metadata);
            }
        }, null);
    }

    /**
     * Replaces the collection with the parsed items; its next page starts after the remote items
     * this parse consumed.
     */
    public AsyncFunction<CollectionFactoryResult<? extends KeyedModel, ParsedCollectionMetadata>, Void> createAsyncFunctionForSaveKeyedModelCollection(final String collection) {
        return createAsyncFunctionForReadWriteTransaction(getWriteConnection(), new ReadWriteTransactionCallWithInput<CollectionFactoryResult<? extends KeyedModel, ParsedCollectionMetadata>, Void>() {
            @Override
            public Void callInTransaction(ReadWriteTransaction readWriteTransaction, CollectionFactoryResult<? extends KeyedModel, ParsedCollectionMetadata> result) {
                // Clearing first drops models the new result lacks; the metadata is then
                // overwritten, discarding the old paging index.
                readWriteTransaction.removeAllKeysInCollection(collection);
                List<String> keys = new ArrayList<>();
                putKeyedModels(readWriteTransaction, collection, result, keys);
                readWriteTransaction.putObject(COLLECTION_METADATA, collection,
                        new PersistedCollectionMetadata(result.getMetadata().getRemoteItemCount(), keys));
                return null;
            }
        });
    }

    /**
     * Adds the parsed items after the stored ones (an item already stored moves to its new place)
     * and advances the next page's index by the remote items this parse consumed.
     */
    public AsyncFunction<CollectionFactoryResult<? extends KeyedModel, ParsedCollectionMetadata>, Void> createAsyncFunctionForAppendToKeyedModelCollection(final String collection) {
        return createAsyncFunctionForReadWriteTransaction(getWriteConnection(), new ReadWriteTransactionCallWithInput<CollectionFactoryResult<? extends KeyedModel, ParsedCollectionMetadata>, Void>() {
            @Override
            public Void callInTransaction(ReadWriteTransaction readWriteTransaction, CollectionFactoryResult<? extends KeyedModel, ParsedCollectionMetadata> result) {
                // A missing entry, or one of another class, starts from remote index 0 with no
                // keys.
                Object stored = readWriteTransaction.getObject(COLLECTION_METADATA, collection);
                PersistedCollectionMetadata metadata = stored instanceof PersistedCollectionMetadata
                        ? (PersistedCollectionMetadata) stored : new PersistedCollectionMetadata(0, new ArrayList<String>());
                // Copied because the stored keys are immutable and putKeyedModels edits the list.
                List<String> keys = new ArrayList<>(metadata.getOrderedKeys());
                putKeyedModels(readWriteTransaction, collection, result, keys);
                readWriteTransaction.putObject(COLLECTION_METADATA, collection,
                        new PersistedCollectionMetadata(metadata.getNextItemRemoteIndex() + result.getMetadata().getRemoteItemCount(), keys));
                return null;
            }
        });
    }

    private static void putKeyedModels(ReadWriteTransaction readWriteTransaction, String collection, CollectionFactoryResult<? extends KeyedModel, ParsedCollectionMetadata> result, List<String> keys) {
        for (KeyedModel model : result.getContent()) {
            readWriteTransaction.putObject(collection, model.getKey(), model);
            // Removing first keeps each key once, at its latest position: [a, b, c] appended with
            // b becomes [a, c, b]. Within one result, the last model with a key decides its place.
            keys.remove(model.getKey());
            keys.add(model.getKey());
        }
    }

    /**
     * Saves one model under its key, after the prefix when one is given.
     */
    public AsyncFunction<KeyedModel, Void> createAsyncFunctionForSaveKeyedModel(final String collection, final Optional<String> keyPrefix) {
        return createAsyncFunctionForReadWriteTransaction(getWriteConnection(), new ReadWriteTransactionCallWithInput<KeyedModel, Void>() {
            @Override
            public Void callInTransaction(ReadWriteTransaction readWriteTransaction, KeyedModel model) {
                // With prefix "p_" and key "42" the object is stored under "p_42". No metadata is
                // written, so fetchCheckedList never returns it, and replacing the collection
                // through createAsyncFunctionForSaveKeyedModelCollection removes it.
                readWriteTransaction.putObject(collection, keyPrefix.or("") + model.getKey(), model);
                return null;
            }
        });
    }

    /**
     * Stores the index type under the definition's list id, and gives that list id as the list to
     * fetch.
     */
    public AsyncFunction<IndexDefinition, String> createAsyncFunctionForPersistIndexType() {
        return createAsyncFunctionForReadWriteTransaction(getWriteConnection(), new ReadWriteTransactionCallWithInput<IndexDefinition, String>() {
            @Override
            public String callInTransaction(ReadWriteTransaction readWriteTransaction, IndexDefinition indexDefinition) {
                readWriteTransaction.putObject(INDEX_TYPES, indexDefinition.getListId(), indexDefinition.getIndexType());
                return indexDefinition.getListId();
            }
        });
    }

    /**
     * The stored index type of the list; the future fails when none is stored.
     */
    public ListenableFuture<IndexDefinition.IndexType> fetchIndexType(String listId) {
        return fetchCheckedObject(getReadConnection(), INDEX_TYPES, listId, IndexDefinition.IndexType.class);
    }
}
