package app.device;

/**
 * Runs a task on the host's thread every delayMillis while running; the owner posts it the first
 * time and clears running to end it.
 */
public class DelayedTask implements Runnable, Pooled
{
	public Runnable task;
	public long delayMillis;
	public ThreadBound host;
	public boolean running;

	public DelayedTask(Runnable task, long delayMillis, ThreadBound host)
	{
		this.task = task;
		this.delayMillis = delayMillis;
		this.host = host;
	}

	@Override
	public void run()
	{
		if (running) {
			task.run();
			// The task may have stopped the timer.
			if (running) {
				host.handler.postDelayed(this, delayMillis);
			}
		}
	}

	public void cancel()
	{
		host.handler.removeCallbacks(this);
		running = false;
	}
}
