package app.sync;

import app.location.api.Component;

/**
 * The queue a job runs in; TaskScheduler2 is it.
 */
public interface ServiceCallbacks extends Component
{
    void enqueue(Task task);

    void schedule(Task task, long delay);
}
