package app.sync;

import app.device.StringUtils;
import app.device.SynchronizedMap;
import app.device.ThreadBound;

/**
 *  Schedules delayed runnables on a given handler.
 */
public class TaskScheduler implements Scheduled
{
	//Members
	/** Whether this is running */
	public boolean started = false;
	
	/** UI thread that is given */
	public ThreadBound handler;
	
	/** Tasks by time */
	public SynchronizedMap<Runnable, Long> timeByTask;
	
	/** Runnable as key of a task instance */
	public SynchronizedMap<Runnable, Runnable> taskByRunnable;
	
	/**
	 * Inits with the given handler to dispatch on.
	 */
	public TaskScheduler(ThreadBound dispatcher)
	{
		this.handler = dispatcher;
		this.timeByTask = new SynchronizedMap<Runnable, Long>();
		this.taskByRunnable = new SynchronizedMap<Runnable, Runnable>();
	}
	
	//Commands
	/**
	 * Schedules the given runnable after the given delay in milliseconds.
	 */
	public void postDelayed(Runnable r, long ms)
	{
		//Create internal task
		StringUtils.verify(this);
		// The wrapper, not r, keys timeByTask, so every post gets its own entry. taskByRunnable
		// keeps only the latest wrapper for r.
		DelayedTask t = new DelayedTask(this, r);
		// Stores the absolute due time, e.g. a post at 10000 ms with a delay of 500 is due at
		// 10500.
		this.timeByTask.put(t, System.currentTimeMillis() + ms);
		// While not started, tasks are only recorded here and are not handed to the handler.
		this.taskByRunnable.put(r, t);
		
		//Post task
		if(this.started)
			this.handler.handler.postDelayed(t, ms);
	}
	
	/**
	 * Internal runnable that is posted in the delay queue.
	 */
	public static class DelayedTask implements Runnable
	{
		/** Callback sink */
		public TaskScheduler owner;
		
		/** Wanted task */
		public Runnable task;
		
		/**
		 * Inits with the given fields.
		 */
		public DelayedTask(TaskScheduler owner, Runnable task) {
			//Set
			this.owner = owner;
			this.task = task;
		}
		
		/**
		 * Runs the task if it is still pending at the owner.
		 */
		@Override
		public void run()
		{
			//Sync
			TaskScheduler o = this.owner;
			StringUtils.verify(this);
			// A wrapper whose entry was removed from timeByTask runs nothing, so removing that
			// entry cancels the task.
			if(o.timeByTask.containsKey(this))
			{
				//Remove and run
				o.timeByTask.remove(this);
				// Both maps are cleared before the task runs, so the task can post itself again.
				o.taskByRunnable.remove(this.task);
				this.task.run();
			}
		}
	}
}
