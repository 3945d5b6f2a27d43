package family.locator.find.util.asynctask;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Task queue that is aware of thread pool size and current number of working
 * threads. It only accepts a task while the active and queued tasks are fewer
 * than the pool's threads.
 */
public class PoolAwareQueue<T> extends LinkedBlockingQueue<T> {

	private ThreadPoolExecutor executor;

	public void setExecutor(ThreadPoolExecutor executor) {
		this.executor = executor;
	}

	@Override
	public boolean offer(T e) {
		boolean result = executor.getActiveCount() + super.size() < executor.getPoolSize()
				&& super.offer(e);
		return result;
	}

}
