package com.dh.framework.manager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the SDK's background work (network, files) off the main thread.
 */
public class ExecutorManager {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public static void post(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }
}
