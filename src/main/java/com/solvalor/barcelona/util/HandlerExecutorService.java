package com.solvalor.barcelona.util;

import android.os.Handler;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * An ExecutorService that runs its tasks on a Handler's thread, e.g. the main thread. After
 * shutdown no new tasks are taken; tasks already posted still run.
 */
public class HandlerExecutorService extends AbstractExecutorService {

    private final Handler handler;
    /**
     * volatile, so a shutdown set on one thread is seen by execute on another.
     */
    private volatile boolean shutdown = false;

    public HandlerExecutorService(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void execute(Runnable command) {
        // post fails when the handler's looper is quitting.
        if (shutdown || !handler.post(command)) {
            throw new RejectedExecutionException("Handler is not accepting tasks");
        }
    }

    @Override
    public void shutdown() {
        shutdown = true;
    }

    @Override
    public List<Runnable> shutdownNow() {
        shutdown = true;
        // Posted tasks stay queued on the handler and still run, so none are returned.
        return Collections.emptyList();
    }

    @Override
    public boolean isShutdown() {
        return shutdown;
    }

    @Override
    public boolean isTerminated() {
        return shutdown;
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) {
        // Returns the flag at once, whatever the timeout; it never waits for posted tasks.
        return shutdown;
    }
}
