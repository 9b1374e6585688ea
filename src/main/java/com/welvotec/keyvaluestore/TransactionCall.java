package com.welvotec.keyvaluestore;

/**
 * An interface used for performing a call using a transaction.
 *
 */
public interface TransactionCall<T> {

    /**
     * Called before the transaction call is executed.
     */
    void transactionWillBegin();

    /**
     * Called when the transaction call succeeds.
     *
     * @param result The result of the call.
     */
    void transactionDidSucceed(T result);

    /**
     * Called when the transaction call fails.
     *
     * @param throwable throwable that describes the error.
     */
    void transactionDidFail(Throwable throwable);
}
