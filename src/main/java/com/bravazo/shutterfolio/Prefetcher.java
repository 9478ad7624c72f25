/*
 * Queues background loading of an album's photos around the position being viewed, on a thread
 * pool that is rebuilt for every request. enqueue first calls restart, which drops any earlier
 * backlog and sizes a new pool from the device memory class. It then submits one PrefetchRunnable
 * per chosen image, and the pool's priority queue runs lower numbers first.
 */
package com.bravazo.shutterfolio;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import com.bravazo.shutterfolio.data.SmugAlbum;
import com.bravazo.shutterfolio.data.SmugImage;
import com.bravazo.shutterfolio.operations.SmugMug;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Prefetcher {

	private static PrefetchPool EXECUTOR = new PrefetchPool(1);
	public static final int PREFETCH_LIMIT = 12;
	public static int INDEX = 0;
	
	/**
	 * Thread pool executor with a priority queue.
	 */
	public static class PrefetchPool extends ThreadPoolExecutor {
		// Sets the amount of time an idle thread will wait for a task before terminating
		private static final int KEEP_ALIVE_TIME = 1;

		// Sets the default time unit to minutes
		private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.MINUTES;

		private static final int MAX_POOL_SIZE = 1;

		public PrefetchPool(int corePoolSize) {
			super(corePoolSize, corePoolSize, KEEP_ALIVE_TIME,
					KEEP_ALIVE_TIME_UNIT,
					new PriorityBlockingQueue<Runnable>(),
					new ThreadFactory() {
						@Override
						public Thread newThread(Runnable r) {
							Thread t = Executors.defaultThreadFactory().newThread(r);
							
							t.setPriority(4);
							return t;
						}
					});
		}

		@Override
		protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
			// Every submitted task is wrapped here, so only PrefetchRunnable instances can be
			// submitted; any other Runnable fails the cast.
			return new PrefetchRunnableFuture<T>(runnable, value);
		}
	}

	/**
	 * Future task ordered by the priority of its prefetch runnable.
	 */
	private static class PrefetchRunnableFuture<T> extends FutureTask<T> implements
			Comparable<PrefetchRunnableFuture<T>> {
		private final long m_priority;

		public PrefetchRunnableFuture(Runnable runnable, T result) {
			super(runnable, result);
			m_priority = ((PrefetchRunnable) runnable).getPriority();
		}

		/**
		 * The smaller priority sorts first. Tasks up to the core size start at once on new
		 * threads, so this ordering governs only the backlog.
		 */
		public int compareTo(PrefetchRunnableFuture<T> prf) {
			int result = 0;
			if (this.m_priority != prf.m_priority)
				if (this.m_priority > prf.m_priority)
					result = 1;
				else
					result = -1;
			return result;
		}
	}
	
	public static void enqueue(Activity context, SmugMug smugMug, SmugAlbum album, List<SmugImage> images, String type, int position)
	{
		try
		{
			restart(context, type);
			INDEX = position;
			
			// The early return comes after restart, so being off Wi-Fi, or asking for full images
			// on a TV, still clears any old backlog.
			if (!SDKHelper.isWIFI(context) || (SDKHelper.isTV(context) && type == "image"))
				return;
			int count = 0;
			for (SmugImage image : images)
			{
				int priority = count;
				// Thumbnails before the position are skipped. For "image", earlier images are
				// skipped when more than PREFETCH_LIMIT images follow the position; otherwise they
				// get size + count and run after every later image. Example: with 10 images,
				// position 4 and "image", 10 - 4 = 6, so images 0-3 get priorities 10-13 and
				// images 4-9 get 4-9.
				if (count < position)
				{
					if (type == "image" && (images.size() - position) > PREFETCH_LIMIT)
					{
						count++;
						continue;
					}
					else if (type == "thumbnail")
					{
						count++;
						continue;
					}
					else
						priority = images.size() + count;
				}
				if (type == null)
					EXECUTOR.submit(new PrefetchRunnable(context, smugMug, album, image, "thumbnail", priority));
				else
					EXECUTOR.submit(new PrefetchRunnable(context, smugMug, album, image, type, priority));
					
				// For "image", the loop stops after submitting the image PREFETCH_LIMIT + 1 past
				// the position, so at most 14 images from the position onward are queued.
				if (type == "image" && (count - position) > PREFETCH_LIMIT)
					return;
				count++;
			}
		}
		catch (Throwable t)
		{
			SmugMug.log("", t);
		}
	}
	
	/**
	 * Kill off the executor, its backlog, etc. Start a new one.
	 */
	public static synchronized void restart(Context context, String type) {
		int threads = 1;
		
		ActivityManager am = (ActivityManager)context.getSystemService( Context.ACTIVITY_SERVICE );
		try
		{
			Method method = ActivityManager.class.getMethod("getMemoryClass");
			// getMemoryClass gives the per-app heap limit in megabytes. Thumbnails get 6 threads
			// at 128 or more and 4 at 64 or more; other types get 4 and 2. If reflection fails,
			// threads stays 1.
			int memoryClass = (Integer) method.invoke(am);
			if ("thumbnail".equals(type))
			{
				if (memoryClass >= 128)
					threads = 6;
				else if (memoryClass >= 64)
					threads = 4;
			}
			else
			{
				if (memoryClass >= 128)
					threads = 4;
				else if (memoryClass >= 64)
					threads = 2;
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		// Thumbnails always get at least two threads.
		if (threads == 1 && "thumbnail".equals(type))
			threads = 2;
		// shutdownNow drops queued tasks and interrupts running ones before the replacement pool
		// is installed.
		EXECUTOR.shutdownNow();
		EXECUTOR = new PrefetchPool(threads);
	}
}
