/*
 * Inserts an app-configuration fetch into a future chain as a pass-through step: the input is held
 * until the fetch future completes, then emitted unchanged.
 */
package com.solvalor.barcelona.requests;

import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.solvalor.barcelona.persistence.model.AppConfigAndSections;
import com.solvalor.barcelona.util.Util;


/**
 * Fetches the app configuration, then passes the original input through unchanged once the
 * fetch has completed.
 */
public class FetchAndSaveAppConfigurationFunction<T> implements AsyncFunction<T, T> {
    @Override
    public ListenableFuture<T> apply(final T input) throws Exception {
        // The fetched AppConfigAndSections is ignored, and the continuation runs on
        // Util.BACKGROUND_EXECUTOR. If the fetch future fails, the returned future fails too and
        // the input is never delivered.
        return Futures.transformAsync(APIManager.INSTANCE.fetchAppConfiguration(), new AsyncFunction<AppConfigAndSections, T>() {
            @Override
            public ListenableFuture<T> apply(final AppConfigAndSections appConfigAndSections) throws Exception {
                return Futures.immediateFuture(input);
            }
        }, Util.BACKGROUND_EXECUTOR);
    }
}
