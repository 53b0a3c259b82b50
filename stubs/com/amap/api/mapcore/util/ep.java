// Stand-in for the host map SDK: its one background worker, running tasks on a single thread in order.
package com.amap.api.mapcore.util;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ep {
    private static final ep INSTANCE = new ep();
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>());

    public static ep a() {
        return INSTANCE;
    }

    public void a(Runnable runnable) {
        worker.execute(runnable);
    }

    /**
     * Blocks until the worker has run every task queued so far, including those the tasks queued.
     */
    public void idle() throws InterruptedException {
        final boolean[] drained = {false};
        while (!drained[0]) {
            final CountDownLatch done = new CountDownLatch(1);
            worker.execute(() -> {
                drained[0] = worker.getQueue().isEmpty();
                done.countDown();
            });
            done.await();
        }
    }
}
