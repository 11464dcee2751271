package io.aldaza.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work off the caller's thread, one task at a time in the order submitted.
 */
public final class Worker {

    /**
     * A single thread keeps tasks in submission order. The daemon flag lets the JVM exit with
     * tasks still queued.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Thread-Worker");
        thread.setDaemon(true);
        return thread;
    });

    public static void submit(Runnable runnable) {
        EXECUTOR.execute(runnable); // a task's exception reaches the thread's uncaught exception handler
    }
}
