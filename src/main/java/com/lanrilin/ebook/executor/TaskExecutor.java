/*
 * Holds one shared thread pool, chosen when the class loads, and execute hands runnables to it. On
 * API 11 and above it reuses AsyncTask's pool when that is a ThreadPoolExecutor; otherwise it
 * builds its own.
 */
package com.lanrilin.ebook.executor;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 异步任务管理
 * 
 */
public final class TaskExecutor {

	public static ThreadPoolExecutor threadPool;
	public static BlockingQueue<Runnable> taskQueue;

	static {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
				&& AsyncTask.THREAD_POOL_EXECUTOR instanceof ThreadPoolExecutor) {
			threadPool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
			// The policy is set on AsyncTask's own pool, so plain AsyncTask work also drops its
			// oldest queued task when the pool cannot take more.
			threadPool
					.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardOldestPolicy());
			taskQueue = threadPool.getQueue();
		} else {
			taskQueue = new LinkedBlockingQueue<Runnable>(10);
			ThreadFactory namedFactory = new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					return new Thread(r, "thread_low_version");
				}
			};
			// ThreadPoolExecutor adds threads past the 5 core ones only when the 10-slot queue is
			// full, so the 16th concurrent task starts a sixth thread; idle extra threads end
			// after 5 seconds.
			threadPool = new ThreadPoolExecutor(5, 128, 5, TimeUnit.SECONDS,
					taskQueue, namedFactory, new ThreadPoolExecutor.DiscardOldestPolicy());
		}
	}

	@SuppressLint("NewApi")
	public static void execute(Runnable runnable) {
		threadPool.execute(runnable);
	}

}
