/*
 * Composes asynchronous functions into one pipeline, where each step's future result feeds the
 * next step. Each call to then wraps the current function in a new one that applies it and chains
 * the next step with Futures.transformAsync, then returns a new chain. Synchronous functions are
 * adapted through Util.makeFunctionAsync on an executor the caller supplies. Nothing runs until
 * apply is called on the finished chain.
 */
package com.solvalor.barcelona.util;

import com.google.common.base.Function;
import com.google.common.base.Throwables;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;


/**
 * A wrapper for AsyncFunctions that implements rx.Observable-like chaining.
 */
public class AsyncChain<InputType, ResultType> {
    
    /**
     * Starts a chain from one async function; the function is stored, not run.
     */
    public static <InputType, ResultType> AsyncChain<InputType, ResultType> first(
            AsyncFunction<InputType, ResultType> firstFunction)
    {
        return new AsyncChain<InputType, ResultType>(firstFunction);
    }
    
    public static <InputType, ResultType> AsyncChain<InputType, ResultType> first(
            Function<InputType, ResultType> firstSyncFunction,
            ListeningExecutorService executor)
    {
        return first(Util.makeFunctionAsync(firstSyncFunction, executor));
    }
    
    
    
    /**
     * The whole composed pipeline so far; each then builds a new chain around it, so this field
     * never changes after construction.
     */
    private AsyncFunction<InputType, ResultType> asyncFunction;
    
    private AsyncChain(AsyncFunction<InputType, ResultType> asyncFunction)
    {
        this.asyncFunction = asyncFunction;
    }
    
    /**
     * Returns a new chain and leaves this one as it is, so one chain can be extended in several
     * directions.
     */
    public <NextResultType> AsyncChain<InputType, NextResultType> then(
            final AsyncFunction<ResultType, NextResultType> nextAsyncFunction)
    {
        AsyncFunction<InputType, NextResultType> combinedFunction =
                new AsyncFunction<InputType, NextResultType>() {

            @Override
            public ListenableFuture<NextResultType> apply(InputType input)
                    throws Exception
            {
                // The next step runs on the shared background executor.
                return Futures.transformAsync(
                        AsyncChain.this.asyncFunction.apply(input),
                        nextAsyncFunction,
                        Util.BACKGROUND_EXECUTOR);
            }
            
        };
        
        // The new chain takes the same input as this one, but its future yields the next step's
        // result.
        return new AsyncChain<>(combinedFunction);
    }
    
    public <NextResultType> AsyncChain<InputType, NextResultType> then(
            Function<ResultType, NextResultType> nextSyncFunction,
            ListeningExecutorService executor)
    {
        return then(Util.makeFunctionAsync(nextSyncFunction, executor));
    }
    
    /**
     * Only a failure thrown synchronously by the first step surfaces here; unchecked exceptions
     * pass through unchanged and checked ones are wrapped in RuntimeException. Failures in later
     * steps arrive as a failed future instead.
     */
    public ListenableFuture<ResultType> apply(InputType input) {
        try {
            return asyncFunction.apply(input);
        } catch (Exception e) {
            Throwables.throwIfUnchecked(e);
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Exposes the composed function so it can be passed to other Guava future APIs.
     */
    public AsyncFunction<InputType, ResultType> toAsyncFunction() {
        return asyncFunction;
    }

}
