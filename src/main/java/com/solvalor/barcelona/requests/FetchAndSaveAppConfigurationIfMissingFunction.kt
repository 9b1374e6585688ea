package com.solvalor.barcelona.requests

import com.google.common.util.concurrent.AsyncFunction
import com.google.common.util.concurrent.ListenableFuture

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.guava.asListenableFuture

/**
 * Meant to be used as an argument to [Futures.transformAsync].
 *
 * Runs the app configuration fetch on [Dispatchers.IO] and then resolves to the value supplied
 * to the function.
 *
 * @see fetchAndSaveAppConfigurationIfMissing
 */
class FetchAndSaveAppConfigurationIfMissingFunction<T> : AsyncFunction<T, T> {
    override fun apply(input: T): ListenableFuture<T> {
        // A fresh scope is created per call and never cancelled; the returned future follows the
        // async job, so a fetch failure fails the future.
        return CoroutineScope(Dispatchers.IO).async{
            fetchAndSaveAppConfigurationIfMissing();
            // The fetched configuration is discarded; only the original input passes through.
            input;
        }.asListenableFuture()
    }
}
