package family.locator.find.util.asynctask;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A task executor implementation which controls the amount of executed tasks,
 * thus, avoids an overhead due to too much executed tasks.
 * 
 */
public class BoundedTaskExecutor {

	/**
	 * Executor whose queue only accepts tasks while active and queued tasks
	 * are fewer than the pool's threads; rejected tasks are put into the queue
	 * by a blocking rejection handler, so no task is dropped.
	 */
	private final ThreadPoolExecutor executor;
	private final Set<AsyncTaskEx<?, ?, ?>> runningTasks = new HashSet<AsyncTaskEx<?, ?, ?>>();

	/**
	 * For example, 4 processors give 3 threads, and a single processor still gives 1.
	 */
	private final static int defaultPoolSize = Math.max(1,
			Runtime.getRuntime().availableProcessors() - 1);


	public BoundedTaskExecutor() {
		// One core thread, extra threads up to defaultPoolSize, and idle extra threads are dropped
		// after 10 seconds.
		this(1, defaultPoolSize, 10);
	}

	/**
	 * Constructor for initialization of ThreadPoolExecutor with the parameters
	 * passed in, uses a pool-aware task queue
	 * 
	 * @param corePoolSize
	 * @param maximumPoolSize
	 * @param keepAliveTime
	 *            in seconds
	 */
	public BoundedTaskExecutor(int corePoolSize, int maximumPoolSize, int keepAliveTime) {
		// The queue refuses tasks while threads are busy, so the executor adds threads up to
		// maximumPoolSize before queuing. Once the pool is full, BlockingRejectionHandler queues
		// the task.
		PoolAwareQueue<Runnable> queue = new PoolAwareQueue<Runnable>();

		ThreadFactory threadFactory = new ThreadFactory() {

			private final AtomicInteger counter = new AtomicInteger(1);

			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, "LoadBitmapAsyncTask #"
						+ counter.getAndIncrement());
				thread.setPriority(Thread.MAX_PRIORITY);
				return thread;
			}
		};

		this.executor = new CountingThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime,
				TimeUnit.SECONDS, queue, threadFactory);
		this.executor.setRejectedExecutionHandler(new BlockingRejectionHandler());
		// Must come before any submission, because PoolAwareQueue.offer reads the executor.
		queue.setExecutor(this.executor);
	}

	/**
	 * 
	 * @param cancelRunningTasks
	 *            whether to cancel the currently running tasks
	 */
	public void cancelAll(boolean cancelRunningTasks) {
		// Cancelled tasks still finish later through the handler, and their listener then removes
		// them from an already cleared set.
		for (AsyncTaskEx<?, ?, ?> task : runningTasks) {
			task.cancel(cancelRunningTasks);
		}
		runningTasks.clear();
	}

	/**
	 * Executes the task without parameters.
	 * 
	 * @param <Params>
	 *            the type of the parameters sent to the task upon execution.
	 * @param <Progress>
	 *            the type of the progress units published during the background
	 *            computation.
	 * @param <Result>
	 *            the type of the result of the background computation.
	 * 
	 * @param task
	 *            the task to execute.
	 */
	public <Params, Progress, Result> void execute(
			AsyncTaskEx<Params, Progress, Result> task) {
		// doInBackground receives a null array, not an empty one.
		executeTask(task, (Params[]) null);
	}

	/**
	 * Executes the task with the specified parameters.
	 * 
	 * @param <Params>
	 *            the type of the parameters sent to the task upon execution.
	 * @param <Progress>
	 *            the type of the progress units published during the background
	 *            computation.
	 * @param <Result>
	 *            the type of the result of the background computation.
	 * 
	 * @param task
	 *            the task to execute.
	 * @param params
	 *            params The parameters of the task.
	 */
	public <Params, Progress, Result> void executeTask(
			final AsyncTaskEx<Params, Progress, Result> task, Params... params) {
		// Registered before submission so the listener is in place before finish() can run. It
		// removes the task from runningTasks, then unregisters itself.
		task.addListener(new AsyncTaskEx.OnTaskFinishedListener() {

			public void onFinished() {
				runningTasks.remove(task);
				task.removeListener(this);
			}

		});
		runningTasks.add(task);
		// If the task was already executed, this throws after the task was added to runningTasks
		// and given a listener.
		task.executeOnExecutor(executor, params);
	}
}
