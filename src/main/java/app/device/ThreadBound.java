/*
 * Records the thread and its Looper handler at construction, so callers can check or post to that
 * thread.
 */
package app.device;

import android.os.Handler;

import app.location.api.Component;

public class ThreadBound
	implements Component
{
	public ThreadBound()
	{
		// Handler() binds to this thread's Looper and throws if the thread has none.
		handler = new Handler();
		thread = Thread.currentThread();
	}

	public boolean isCurrentThread()
	{
		return Thread.currentThread().equals(thread);
	}

	public Handler handler;
	public Thread thread;
}
