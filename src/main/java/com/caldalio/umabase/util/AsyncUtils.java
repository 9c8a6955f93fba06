package com.caldalio.umabase.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs work off the calling thread. Tasks go to a pool that grows as needed, so a task blocked
 * on the network never holds up the others.
 */
public class AsyncUtils {

	private static final ExecutorService POOL = Executors.newCachedThreadPool(new ThreadFactory() {
		private final AtomicInteger count = new AtomicInteger(1);

		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "AsyncUtils #" + count.getAndIncrement());
			t.setDaemon(true);
			return t;
		}
	});

	public static void execute(Runnable r) {
		POOL.execute(r);
	}
}
