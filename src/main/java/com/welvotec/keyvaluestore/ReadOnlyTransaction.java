package com.welvotec.keyvaluestore;

/**
 * A transaction that only reads; it is run by Connection.performReadOnlyTransaction.
 */
public class ReadOnlyTransaction extends Transaction {

    /* package */ ReadOnlyTransaction(Connection connection) {
        // Never marked successful, so its SQLite transaction is rolled back when it ends.
        super(connection);
    }
}
