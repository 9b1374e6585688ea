/*
 * Static helpers for logging and executors: a throwable's stack trace as a string, and a factory
 * for numbered daemon threads.
 */
package com.welvotec.keyvaluestore;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/* package */ class Util {
    public static String getStackTraceAsString(Throwable e) {
        StringWriter errors = new StringWriter();
        e.printStackTrace(new PrintWriter(errors));
        return errors.toString();
    }

    public static ThreadFactory createThreadFactory(final String nameFormat) {
        return new ThreadFactory() {
            AtomicInteger nextThreadIndex = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable runnable) {
                int threadIndex = nextThreadIndex.getAndIncrement();
                // With a format such as "worker-%d", threads are named worker-1, worker-2 and so
                // on; the null locale means no localization is applied when formatting.
                Thread thread = new Thread(runnable, String.format((java.util.Locale) null, nameFormat, threadIndex));
                thread.setDaemon(true);
                return thread;
            }
        };
    }
}
