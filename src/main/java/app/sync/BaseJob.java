package app.sync;

import app.device.ThreadBound;

/**
 * Base class for jobs that may be queued and scheduled. The hooks do nothing
 * by default.
 */
public class BaseJob implements Task
{
  /**
   * HttpJob arms its watchdog and schedules retries only when handler is set.
   */
  public ThreadBound handler;
  public ServiceCallbacks listener = null;
  public boolean stopped = false;
  /**
   * The job is done: it is not run again and not retried.
   */
  public boolean finished = false;

  @Override
  public void onAttach()
  {

  }

  @Override
  public void onDetach()
  {

  }

  @Override
  public boolean isRetryable()
  {
    // Not retryable by default; HttpJob returns true.
    return false;
  }

  /**
   * marks the job as stopped.
   */
  @Override
  public void cancel()
  {
    // Only sets the flag. Subclasses check stopped and may also cancel work in progress.
    this.stopped = true;
  }

  @Override
  public void reset()
  {

  }

  @Override
  public void execute()
  {
  }

  @Override
  public void onComplete()
  {

  }

  @Override
  public void onCancelled()
  {
  }

  @Override
  public boolean runsOnMainThread()
  {
    return false;
  }
}
