/*
 * Runs Task objects on a pool of low-priority worker threads and on delayed timers posted to a
 * handler. enqueue appends to pending and releases one permit; nextTask waits on waiter and moves
 * the oldest pending task to active. finish executes a task and queues it again while it reports
 * unfinished; otherwise it calls onComplete. schedule posts delayed tasks through the handler only
 * while enabled, and setActive or flushDelayed release the held ones. stop cancels everything,
 * wakes each worker and can join them.
 */
package app.sync;

import app.device.LockHolder;
import app.device.SemaphoreWaiter;
import app.device.SortableVector;
import app.device.ThreadBound;
import app.location.api.Component;
import java.util.Enumeration;

public class TaskScheduler2 implements ServiceCallbacks
{
    /**
     * Checked by nextTask after each wake-up and by DelayedTask.run; set before stop releases
     * permits, so woken workers see it.
     */
    public boolean stopped = false;

    /**
     * Whether delayed tasks are posted to the handler; toggled by setActive.
     */
    public boolean enabled;

    public ThreadBound handler;

    public SemaphoreWaiter waiter = new SemaphoreWaiter();

    public LockHolder locks = new LockHolder();

    public SortableVector<Thread> workers = new SortableVector<>();

    /**
     * pending and active are changed under locks.lock.
     */
    public SortableVector<Task> pending = new SortableVector<>();

    public SortableVector<Task> active = new SortableVector<>();

    /**
     * Delayed tasks not yet run; a DelayedTask removes itself when it runs.
     */
    public SortableVector<DelayedTaskBase> delayed;

    public TaskScheduler2(ThreadBound handler)
    {
        this.handler = handler;
        enabled = true;
        delayed = new SortableVector<>();
    }

    /**
     * Refuses to start a second pool while workers exist; count 0 returns true with no threads.
     * Priority 1 is the lowest Java thread priority.
     */
    public boolean start(int count)
    {
        if (!workers.isEmpty()) {
            return false;
        }
        stopped = false;
        for (int i = 0; i < count; i++) {
            TaskWorker worker = new TaskWorker(this, handler);
            Thread thread = new Thread(worker, "sync.worker");
            thread.setPriority(1);
            thread.start();
            workers.addElement(thread);
        }
        return true;
    }

    public void enqueue(Task task)
    {
        try {
            locks.lock.lock();
            pending.addElement(task);
            locks.lock.unlock();
            // One permit per task, released after the lock is dropped, so one waiting worker wakes
            // for each enqueue.
            waiter.semaphore.release(1);
        } catch (Exception e) {
            Log2.logThrowable(e, true);
        }
    }

    public void stop(boolean wait)
    {
        // Set first, so any worker woken below returns null from nextTask.
        stopped = true;
        locks.lock.lock();
        try {
            Enumeration<Task> pendingTasks = pending.elements();
            while (pendingTasks.hasMoreElements()) {
                pendingTasks.nextElement().cancel();
            }
            pending.removeAllElements();
            Enumeration<Task> activeTasks = active.elements();
            while (activeTasks.hasMoreElements()) {
                activeTasks.nextElement().cancel();
            }
            active.removeAllElements();
            Enumeration<DelayedTaskBase> delayedTasks = delayed.elements();
            while (delayedTasks.hasMoreElements()) {
                DelayedTaskBase delayedTask = delayedTasks.nextElement();
                handler.handler.removeCallbacks(delayedTask);
                // Delayed tasks are completed here without being executed.
                delayedTask.getTask().onComplete();
            }
            delayed.removeAllElements();
        } catch (Exception e) {
            Log2.logThrowable(e, true);
        } finally {
            locks.lock.unlock();
        }
        int size = workers.size();
        if (size != 0) {
            // wake every worker so it can see the stop flag
            waiter.semaphore.release(size);
            if (wait) {
                Enumeration<Thread> threads = workers.elements();
                while (threads.hasMoreElements()) {
                    try {
                        threads.nextElement().join();
                    } catch (Exception e) {
                        Log2.logThrowable(e, true);
                    }
                }
            }
            // Clearing workers lets start build a new pool later.
            workers.removeAllElements();
        }
    }

    // Blocks until a task is signalled, then moves it from pending to active.
    public Task nextTask()
    {
        // Returns null once stopped. It also returns null when a permit arrives with nothing
        // pending. Callers must handle null. Every task must be a BaseJob, because it is wired to
        // this scheduler and marked unfinished before use.
        waiter.await();
        if (stopped) {
            return null;
        }
        Task task = null;
        try {
            locks.lock.lock();
            if (pending.size() != 0) {
                task = pending.elementAt(0);
                pending.removeElementAt(0);
                active.addElement(task);
                BaseJob base = (BaseJob) task;
                base.listener = this;
                base.handler = handler;
                base.finished = false;
            }
            locks.lock.unlock();
        } catch (Exception e) {
            Log2.logThrowable(e, true);
        }
        return task;
    }

    /**
     * The task waits in delayed either way; while disabled it is not posted, and setActive(true)
     * later posts it with no delay, so the original delay is dropped.
     */
    public void schedule(Task task, long delay)
    {
        DelayedTask delayedTask = new DelayedTask(this, task);
        delayed.addElement(delayedTask);
        if (enabled) {
            handler.handler.postDelayed(delayedTask, delay);
        }
    }

    /**
     * Drops the task from active; the result is always false.
     */
    public boolean release(Task task)
    {
        try {
            locks.lock.lock();
            active.removeElement(task);
            locks.lock.unlock();
        } catch (Exception e) {
            Log2.logThrowable(e, true);
        }
        return false;
    }

    /**
     * Acts only while disabled: each held delayed task is unposted, optionally reset, and run at
     * once on the calling thread through finish.
     */
    public void flushDelayed(boolean reset)
    {
        if (enabled) {
            return;
        }
        Enumeration<DelayedTaskBase> delayedTasks = delayed.elements();
        while (delayedTasks.hasMoreElements()) {
            DelayedTaskBase delayedTask = delayedTasks.nextElement();
            handler.handler.removeCallbacks(delayedTask);
            Task task = delayedTask.getTask();
            if (reset) {
                task.reset();
            }
            finish(task);
        }
        delayed.removeAllElements();
    }

    /**
     * A task still unfinished after execute goes back to pending; one already finished only gets
     * onComplete. Example: a job that sets finished during execute completes here, while one that
     * leaves it false is queued again.
     */
    public final void finish(Task task)
    {
        if (!((BaseJob) task).finished) {
            task.execute();
            if (!((BaseJob) task).finished) {
                enqueue(task);
                return;
            }
        }
        task.onComplete();
    }

    /**
     * While inactive, delayed tasks are not posted; they wait in the delayed list (flushDelayed
     * runs them). Going active posts the waiting ones to run now.
     */
    public void setActive(boolean value)
    {
        // Unchanged values return early, so repeated calls do not repost anything.
        if (enabled == value) {
            return;
        }
        enabled = value;
        if (enabled) {
            Enumeration<DelayedTaskBase> delayedTasks = delayed.elements();
            while (delayedTasks.hasMoreElements()) {
                DelayedTaskBase delayedTask = delayedTasks.nextElement();
                // Removing before posting keeps a task that was already posted with a delay from
                // running twice.
                handler.handler.removeCallbacks(delayedTask);
                handler.handler.post(delayedTask);
            }
        }
    }

    public class DelayedTask extends DelayedTaskBase
    {
        public ServiceCallbacks host;
        public Task task;

        public DelayedTask(ServiceCallbacks host, Task task)
        {
            this.host = host;
            this.task = task;
        }

        @Override
        public Task getTask()
        {
            return task;
        }

        @Override
        public void run()
        {
            TaskScheduler2 scheduler = (TaskScheduler2) host;
            // With no workers, after stop, or while disabled, the task stays in delayed for
            // setActive, flushDelayed or stop to handle.
            if (scheduler.workers.size() > 0 && !scheduler.stopped && scheduler.enabled) {
                try {
                    scheduler.locks.lock.lock();
                    scheduler.delayed.removeElement(this);
                    scheduler.locks.lock.unlock();
                } catch (Exception e) {
                    Log2.logThrowable(e, true);
                }
                scheduler.finish(getTask());
            }
        }
    }

    /**
     * Base for delayed entries; getTask returns null and run does nothing unless overridden.
     */
    public class DelayedTaskBase implements Component, Runnable
    {
        public Task getTask()
        {
            return null;
        }

        @Override
        public void run()
        {
        }
    }

    /**
     * Runnable that hands its task to the scheduler's enqueue when run.
     */
    public class DispatchTask implements Runnable
    {
        public ServiceCallbacks host;
        public Task task;

        public DispatchTask(ServiceCallbacks host, Task task)
        {
            this.host = host;
            this.task = task;
        }

        @Override
        public void run()
        {
            ((TaskScheduler2) host).enqueue(task);
        }
    }
}
