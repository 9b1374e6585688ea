package com.solvalor.barcelona.util

import com.google.common.util.concurrent.AsyncFunction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.guava.asListenableFuture
import kotlinx.coroutines.guava.await

/**
 * Adapts a suspending function of one argument to a Guava AsyncFunction,
 * running it on the unconfined dispatcher.
 */
fun <ArgType, ResultType> asyncFunctionForCoroutine(
    coroutine: suspend (ArgType) -> ResultType
): AsyncFunction<ArgType, ResultType> {
    // Each apply starts its own scope. Unconfined runs the coroutine on the caller's thread until
    // it first suspends; fetchJSON then moves to the IO dispatcher.
    return AsyncFunction { input: ArgType ->
        CoroutineScope(Dispatchers.Unconfined).async {
            coroutine(input)
        }.asListenableFuture()
    }
}

/**
 * Applies this AsyncFunction to the input and waits for the resulting
 * future, suspending the calling coroutine until it completes.
 */
suspend fun <InputType, ResultType> AsyncFunction<InputType, ResultType>.applySuspend(
    input : InputType
) : ResultType {
    // Failures arrive as the future's own cause, not wrapped in ExecutionException.
    return apply(input).await()
}
