// Stand-in for the platform's named thread pools: fixed pools of daemon threads.
package kd.bos.threads;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ThreadPools {
    private static final Map<String, ExecutorService> POOLS = new ConcurrentHashMap<>();

    private ThreadPools() {
    }

    public static ThreadPool getOrCreateFixedThreadPool(String name, int size) {
        ExecutorService pool = POOLS.computeIfAbsent(name, k -> Executors.newFixedThreadPool(size, task -> {
            Thread thread = new Thread(task, name);
            thread.setDaemon(true);
            return thread;
        }));
        return pool::execute;
    }
}
