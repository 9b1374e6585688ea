/*
 * Keeps queued Runnables; runAll runs each in insertion order, then empties the list.
 */
package com.longtailvideo.jwplayer.vast.tasks;

import java.util.ArrayList;
import java.util.List;

public final class PendingTasks {
    final List<Runnable> tasks = new ArrayList<>();

    public final void runAll() {
        for (Runnable task : tasks) {
            task.run();
        }
        tasks.clear();
    }

}
