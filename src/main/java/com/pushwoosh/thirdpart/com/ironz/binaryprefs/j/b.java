/*
 * Runs submitted tasks on a one-thread executor that is shared per preference name through the
 * caller's map, and wraps each resulting Future together with the config in an a handle. The
 * threads come from a factory that names them after the preference and gives them maximum
 * priority.
 */
package com.pushwoosh.thirdpart.com.ironz.binaryprefs.j;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

public final class b implements c_2 {

    public final com.pushwoosh.thirdpart.com.ironz.binaryprefs.c.c_2 a;

    public final ExecutorService b_3;

    public b(String prefname,
             com.pushwoosh.thirdpart.com.ironz.binaryprefs.c.c_2 config,
             Map<String, ExecutorService> pool) {
        this.a = config;
        this.b_3 = a(prefname, pool);
    }

    private Thread a(Runnable r, final String taskName) {
        Thread t = new Thread(r);
        // A preference named "user" gives the thread name "binaryprefs-pool-user".
        t.setName(String.format("binaryprefs-pool-%s", taskName));
        t.setPriority(Thread.MAX_PRIORITY);
        return t;
    }

    // one single-threaded executor is shared per preference name
    private ExecutorService a(String prefname, Map<String, ExecutorService> pool) {
        // Reusing the mapped executor means every instance with the same name queues onto one
        // thread, so their tasks run one at a time in submission order.
        if (pool.containsKey(prefname)) {
            return pool.get(prefname);
        }
        // The new executor is stored under the name before it is returned, so later instances
        // built with the same map find it.
        ExecutorService executor = Executors.newFixedThreadPool(1, a(prefname));
        pool.put(prefname, executor);
        return executor;
    }

    private ThreadFactory a(final String prefname) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return b.this.a(r, prefname);
            }
        };
    }

    @Override
    public a a(Runnable task) {
        // The task only starts once every earlier task on this preference's thread has finished.
        Future<?> future = b_3.submit(task);
        return new a(future, a);
    }

    @Override
    public a a(Callable<?> task) {
        Future<?> future = b_3.submit(task);
        return new a(future, a);
    }
}
