/*
 * Gives each instance its own ReentrantLock, shared through a public field.
 */
package app.device;

import java.util.concurrent.locks.ReentrantLock;

import app.location.api.Component;

public class LockHolder
	implements Component
{
	public LockHolder()
	{
		lock = new ReentrantLock();
	}

	public ReentrantLock lock;
}
