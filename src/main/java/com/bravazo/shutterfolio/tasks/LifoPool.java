/*
 * Builds a fixed pool of three daemon threads at background priority, whose queue hands out the
 * newest task first.
 */
package com.bravazo.shutterfolio.tasks;

import android.os.Process;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A small pool that runs the most recently queued task first.
 */
final class LifoPool {
	private LifoPool() {
	}

	static Executor create() {
		LinkedBlockingDeque<Runnable> queue = new LinkedBlockingDeque<Runnable>() {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean offer(Runnable r) {
				// ThreadPoolExecutor queues work through offer, so putting each task at the head
				// makes the latest one run next.
				return offerFirst(r);
			}
		};
		ThreadFactory factory = new ThreadFactory() {
			@Override
			public Thread newThread(final Runnable r) {
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
						r.run();
					}
				});
				t.setDaemon(true);
				return t;
			}
		};
		// Core and maximum are both 3, so the keep-alive never ends a thread.
		return new ThreadPoolExecutor(3, 3, 30, TimeUnit.SECONDS, queue, factory);
	}
}
