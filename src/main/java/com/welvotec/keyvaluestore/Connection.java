package com.welvotec.keyvaluestore;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A connection to the store's database with its own worker thread. Each transaction runs on that
 * thread inside one SQLite transaction, and its TransactionCall hears the outcome on that thread
 * after the transaction has ended.
 */
public class Connection {

    /**
     * The work done inside a transaction.
     */
    public interface TransactionBody<X extends Transaction, T> {
        T call(X transaction) throws Exception;
    }

    private final KeyValueStore store;
    private final SQLiteDatabase database;
    /**
     * One thread per connection, so its transactions run one at a time, in the order they were
     * submitted.
     */
    private final ExecutorService worker;

    /* package */ Connection(KeyValueStore store, SQLiteDatabase database, String threadNameFormat) {
        this.store = store;
        this.database = database;
        this.worker = Executors.newSingleThreadExecutor(Util.createThreadFactory(threadNameFormat));
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    public <T> void performReadOnlyTransaction(final TransactionBody<ReadOnlyTransaction, T> body, final TransactionCall<T> transactionCall) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                perform(new ReadOnlyTransaction(Connection.this), body, transactionCall, null);
            }
        });
    }

    /**
     * The transaction commits only when the body returns normally; after the commit the store's
     * listeners hear which objects it changed, before transactionCall hears the result.
     */
    public <T> void performReadWriteTransaction(final TransactionBody<ReadWriteTransaction, T> body, final TransactionCall<T> transactionCall) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                ReadWriteTransaction transaction = new ReadWriteTransaction(Connection.this);
                // The same object is both the body's transaction and the record of its writes,
                // whose changes are reported after the commit.
                perform(transaction, body, transactionCall, transaction);
            }
        });
    }

    private <X extends Transaction, T> void perform(X transaction, TransactionBody<X, T> body, TransactionCall<T> transactionCall, ReadWriteTransaction writes) {
        // Called on the worker before the database transaction begins.
        transactionCall.transactionWillBegin();
        SettableCallable<T> outcome = new SettableCallable<>();
        try {
            database.beginTransaction();
            try {
                outcome.setResult(body.call(transaction));
                if (writes != null) {
                    // Only read-write transactions are marked successful. A read-only one is
                    // always rolled back when it ends.
                    database.setTransactionSuccessful();
                }
            } finally {
                database.endTransaction();
            }
        } catch (Exception e) {
            outcome.setException(e);
        }

        T result;
        try {
            // Read only after endTransaction, so every callback below runs outside the database
            // transaction.
            result = outcome.call();
        } catch (Exception e) {
            transactionCall.transactionDidFail(e);
            return;
        }
        // A transaction that changed nothing notifies no listener.
        if (writes != null && !writes.getChanges().isEmpty()) {
            store.notifyModified(writes.getChanges());
        }
        transactionCall.transactionDidSucceed(result);
    }
}
