/*
 * Runs submitted tasks on one shared cached pool that reuses idle daemon threads named dtf-worker;
 * daemon threads do not keep the JVM from exiting.
 */
package com.veldavan.face.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ThreadControl {
    private static final ExecutorService POOL = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "dtf-worker");
            t.setDaemon(true);
            return t;
        }
    });

    public static void runOnMultiThread(Runnable r) {
        POOL.execute(r);
    }
}
