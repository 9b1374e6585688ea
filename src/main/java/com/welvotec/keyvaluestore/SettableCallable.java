package com.welvotec.keyvaluestore;

import java.util.concurrent.Callable;

/**
 * A wrapper class for a value that can be obtained by the call method and set by another thread.
 *
 * @param <T> The type of the value that will be returned by the call method and set by another thread.
 */
/* package */ class SettableCallable<T> implements Callable<T> {
    /**
     * The fields are not volatile or synchronized, so a value set on another thread must be
     * published through some other happens-before edge before call runs.
     */
    private T result;
    private Exception exception;

    public void setResult(T result) {
        this.result = result;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    /**
     * Computes a result, or throws an exception if unable to do so.
     *
     * @return computed result
     * @throws Exception if unable to compute a result.
     */
    @Override
    public T call() throws Exception {
        // A set exception takes precedence over any result. If neither was set, call returns null.
        if(exception != null) {
            throw exception;
        } else {
            return result;
        }
    }
}
