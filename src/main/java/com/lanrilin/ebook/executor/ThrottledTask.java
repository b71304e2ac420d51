/*
 * Sends runnables straight to TaskExecutor's pool, or, when throttle is true, through one shared
 * executor. That executor counts the tasks it has running on the pool and gives each further task
 * its own new thread once four are counted.
 */
package com.lanrilin.ebook.executor;

import java.util.concurrent.Executor;

/**
 * 节流阀，提供任务排队功能, 把任务排在线程池中去执行，默认能同时执行完成的线程数是4个
 *
 */
public abstract class ThrottledTask implements Runnable {

	private static final ThrottledExecutor sharedExecutor = new ThrottledExecutor();

	public static void execute(Runnable task, boolean throttle) {
		if (throttle) {
			sharedExecutor.execute(task);
		} else {
			TaskExecutor.execute(task);
		}
	}

	private static class ThrottledExecutor implements Executor {

		public static int runningCount = 0;

		private synchronized void updateRunningCount(boolean sign) {
			if (sign) {
				runningCount++;
			} else {
				runningCount--;
			}
		}

		@Override
		public synchronized void execute(final Runnable task) {
			// The count rises only when a wrapped task starts on a pool thread, so tasks still
			// queued in the pool are not counted and a burst of submissions may all go to the
			// pool.
			if (runningCount >= 4) {
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						task.run();
					}
				});
				thread.start();
			} else {
				runOnPool(new Runnable() {
					@Override
					public void run() {
						updateRunningCount(true);
						task.run();
						updateRunningCount(false);
					}
				});
			}
		}

		protected synchronized void runOnPool(Runnable command) {
			TaskExecutor.execute(command);
		}
	}
}
