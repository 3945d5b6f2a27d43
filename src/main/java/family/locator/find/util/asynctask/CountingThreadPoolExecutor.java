/*
 * Thread pool that keeps its own count of running tasks, raised in beforeExecute and lowered in
 * afterExecute, and reports that count from getActiveCount; PoolAwareQueue reads it to decide
 * whether to accept a task.
 */
package family.locator.find.util.asynctask;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

class CountingThreadPoolExecutor extends ThreadPoolExecutor {

	private final AtomicInteger activeCount = new AtomicInteger();


	public CountingThreadPoolExecutor(int corePoolSize, int maxPoolSize, long keepAliveTime,
			TimeUnit unit, BlockingQueue workQueue, ThreadFactory threadFactory) {
		super(corePoolSize, maxPoolSize, keepAliveTime, unit, workQueue, threadFactory);
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		activeCount.decrementAndGet();
	}

	@Override
	protected void beforeExecute(Thread t, Runnable r) {
		activeCount.incrementAndGet();
	}

	/**
	 * Reports the counter kept by the two hooks instead of the base class's own tally.
	 */
	@Override
	public int getActiveCount() {
		return activeCount.get();
	}
}
