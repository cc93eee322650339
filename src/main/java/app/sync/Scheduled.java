package app.sync;

import app.location.api.Component;

/**
 * Runs runnables after a delay; TaskScheduler is it.
 */
public interface Scheduled extends Component
{
    void postDelayed(Runnable task, long delayMillis);
}
