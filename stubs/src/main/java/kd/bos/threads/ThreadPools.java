// Stand-in for the host platform (not the real kd.bos API): creates thread pools.
package kd.bos.threads;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPools {

    private ThreadPools() {
    }

    /** Runs up to {@code coreSize} tasks at once (at least one); the rest wait in line. */
    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize, String appId) {
        AtomicInteger n = new AtomicInteger();
        int size = Math.max(1, coreSize);
        ThreadPoolExecutor executor = new ThreadPoolExecutor(size, size, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), r -> {
                    Thread t = new Thread(r, name + "-" + n.incrementAndGet());
                    t.setDaemon(true);
                    return t;
                });
        return new ThreadPool(executor);
    }
}
