package app.sync;

import app.location.api.Component;

/**
 * A job that a TaskScheduler2 runs: execute does the work on a worker thread, then onComplete
 * (or onCancelled for a stopped job) follows, on the main thread when runsOnMainThread says so.
 */
public interface Task extends Component
{
    void onAttach();

    void onDetach();

    boolean isRetryable();

    void cancel();

    void reset();

    void execute();

    void onComplete();

    void onCancelled();

    boolean runsOnMainThread();
}
