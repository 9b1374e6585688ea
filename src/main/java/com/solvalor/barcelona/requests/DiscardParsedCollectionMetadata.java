/*
 * Reduces a CollectionFactoryResult to its bare content collection and drops the parsed metadata.
 * It offers this both as a synchronous Guava Function and, through createAsyncFunction, as an
 * AsyncFunction that can be chained onto ListenableFuture pipelines.
 */
package com.solvalor.barcelona.requests;

import com.google.common.base.Function;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.solvalor.barcelona.persistence.CollectionFactoryResult;
import com.solvalor.barcelona.persistence.ParsedCollectionMetadata;

import java.util.Collection;

public class DiscardParsedCollectionMetadata<CollectionContentType> implements Function<CollectionFactoryResult<CollectionContentType, ParsedCollectionMetadata>, Collection<CollectionContentType>> {

    /**
     * Returns whatever collection getContent yields, with no copy or filtering.
     */
    @Override
    public Collection<CollectionContentType> apply(CollectionFactoryResult<CollectionContentType, ParsedCollectionMetadata> collectionFactoryResult) {
        return collectionFactoryResult.getContent();
    }

    /**
     * The returned AsyncFunction delegates to this instance's apply and wraps the result in an
     * already-completed future, so it adds no further asynchronous step. An exception from apply
     * makes the transformed future fail.
     */
    public AsyncFunction<CollectionFactoryResult<CollectionContentType, ParsedCollectionMetadata>, Collection<CollectionContentType>> createAsyncFunction() {
        return new AsyncFunction<CollectionFactoryResult<CollectionContentType, ParsedCollectionMetadata>, Collection<CollectionContentType>>() {
            @Override
            public ListenableFuture<Collection<CollectionContentType>> apply(CollectionFactoryResult<CollectionContentType, ParsedCollectionMetadata> collectionFactoryResult) throws Exception {
                return Futures.immediateFuture(DiscardParsedCollectionMetadata.this.apply(collectionFactoryResult));
            }
        };
    }
}
