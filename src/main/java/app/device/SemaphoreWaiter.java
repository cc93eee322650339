/*
 * Lets one thread block until another releases a permit on the shared semaphore.
 */
package app.device;

import java.util.concurrent.Semaphore;

import app.location.api.Component;

public class SemaphoreWaiter
	implements Component
{
	public SemaphoreWaiter()
	{
		semaphore = new Semaphore(0);
	}

	/**
	 * Starts with zero permits, so this waits for a release. An interrupt ends the wait early and
	 * is swallowed.
	 */
	public void await()
	{
		try {
			semaphore.acquire();
		} catch (InterruptedException e) {
		}
	}

	public Semaphore semaphore;
}
