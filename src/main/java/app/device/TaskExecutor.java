/*
 * Holds one shared thread pool that is created lazily; getInstance builds it and runs init once
 * under the class lock.
 */
package app.device;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor
{
    public static int CORE_POOL_SIZE = 3;
    public static TaskExecutor instance;
    public static int MAX_POOL_SIZE = CORE_POOL_SIZE;

    public ThreadPoolExecutor executor;
    public BlockingQueue<Runnable> queue;

    public static synchronized TaskExecutor getInstance()
    {
        if (instance == null)
        {
            instance = new TaskExecutor();
            instance.init();
        }

        return instance;
    }

    public final void init()
    {
        queue = new LinkedBlockingQueue<>();
        // With an unbounded LinkedBlockingQueue the pool never grows past its core size of 3, and
        // idle threads use a keep-alive of 0 seconds.
        executor = new ThreadPoolExecutor(3, MAX_POOL_SIZE, 0L, TimeUnit.SECONDS, queue);
    }
}
