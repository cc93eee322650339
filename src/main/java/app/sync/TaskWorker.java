/*
 * Worker loop for TaskScheduler2. Each fetched task runs unless already stopped, is released back
 * to the scheduler, and is then finished through Completion, which calls onCancelled or onComplete
 * and afterwards drops the job's listener and handler. Completion is posted to the main handler
 * when the task asks for that, and otherwise runs inline. Nothing is completed once the scheduler
 * stops.
 */
package app.sync;

import app.device.ThreadBound;

/**
 * Runs scheduler tasks on this thread until the scheduler is stopped. An
 * exception outside a single task ends the loop.
 */
public class TaskWorker implements Runnable {
	public ServiceCallbacks queue;
	public ThreadBound mainHandler;
	public class Completion implements Runnable {
		public Task task;
		public Completion(Task taskObj) {
			task = taskObj;
		}
		public void run() {
			if (((BaseJob)task).stopped) {
				task.onCancelled();
			} else {
				task.onComplete();
			}
			((BaseJob)task).listener = null;
			((BaseJob)task).handler = null;
		} 
	}

	public TaskWorker(ServiceCallbacks queueObj, ThreadBound handlerObj) {
		queue = queueObj;
		mainHandler = handlerObj;
	}

	public void run() {
		try {
			while (!((TaskScheduler2)queue).stopped) {
				Task task = ((TaskScheduler2)queue).nextTask();
				if (!((TaskScheduler2)queue).stopped) {
					if (task == null) {
						continue;
					}
					try {
						// A task's own exception is logged without ending the loop, and release
						// still follows.
						if (!((BaseJob)task).stopped) {
							task.execute();
						}
					} catch(Exception e) {
						Log2.logThrowable(e, true);
					} 
					((TaskScheduler2)queue).release(task);
					if (!((TaskScheduler2)queue).stopped) {
						Runnable cmp = new Completion(task);
						if (task.runsOnMainThread()) {
							mainHandler.handler.post(cmp);
						} else {
							cmp.run();
						}
					}
				}
			}
		} catch(Exception e) {
			Log2.logThrowable(e, true);
		} 
		queue = null;
	}

}
