/*
 * Runs a task's doInBackground on a shared pool of six threads and hands progress and the result
 * back to the main thread through a Handler on the main looper. execute calls onPreExecute first
 * and wraps doInBackground in a FutureTask, so cancel can reach the work. When the work returns, a
 * Runnable that calls onPostExecute is posted to the main thread. A task cancelled before that
 * post runs never sees onPostExecute. Subclasses choose another pool by overriding executor.
 */
package com.cms.vsaas;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The app's own AsyncTask: doInBackground runs on a pool of this class, onPreExecute on the
 * caller's thread, onProgressUpdate and onPostExecute on the main thread. clearQueue drops the
 * tasks still waiting for a thread of the pool.
 */
public abstract class AsyncTaskCust<Params, Progress, Result> {

	/**
	 * Static, so every task of this class, and of each subclass that keeps executor(), shares
	 * these six threads.
	 */
	private static final ThreadPoolExecutor EXECUTOR = newExecutor(6);

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final AtomicBoolean cancelled = new AtomicBoolean(false);
	private FutureTask<Result> future;

	static ThreadPoolExecutor newExecutor(int threads) {
		// Core and maximum sizes are equal and the queue is unbounded, so at most threads tasks
		// run at once and the rest wait in the queue that clearQueue empties.
		ThreadPoolExecutor executor = new ThreadPoolExecutor(threads, threads, 30, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
					@Override
					public Thread newThread(Runnable runnable) {
						Thread thread = new Thread(runnable, "AsyncTask");
						thread.setDaemon(true);
						return thread;
					}
				});
		// Idle threads, core ones included, end after 30 seconds, so a pool with no work holds no
		// threads.
		executor.allowCoreThreadTimeOut(true);
		return executor;
	}

	ThreadPoolExecutor executor() {
		return EXECUTOR;
	}

	public static void clearQueue() {
		// Only queued tasks are dropped; running ones go on. A dropped task's doInBackground and
		// onPostExecute never run.
		EXECUTOR.getQueue().clear();
	}

	protected abstract Result doInBackground(Params... params);

	protected void onPreExecute() {
	}

	protected void onProgressUpdate(Progress... values) {
	}

	protected void onPostExecute(Result result) {
	}

	public AsyncTaskCust<Params, Progress, Result> execute(final Params... params) {
		onPreExecute();
		// The FutureTask's result is null because the value travels in the posted Runnable. The
		// future serves only cancel and isDone.
		future = new FutureTask<Result>(new Runnable() {
			@Override
			public void run() {
				final Result result = doInBackground(params);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The check runs on the main thread, so a cancel made before this post
						// runs suppresses the callback even when doInBackground has finished.
						if (!isCancelled()) {
							onPostExecute(result);
						}
					}
				});
			}
		}, null);
		executor().execute(future);
		return this;
	}

	protected final void publishProgress(final Progress... values) {
		if (!isCancelled()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					onProgressUpdate(values);
				}
			});
		}
	}

	public final boolean cancel(boolean mayInterruptIfRunning) {
		cancelled.set(true);
		// The flag is set even when execute hasn't run yet, so later progress and results are
		// suppressed; the return value is then false.
		return future != null && future.cancel(mayInterruptIfRunning);
	}

	public final boolean isCancelled() {
		return cancelled.get();
	}
}
