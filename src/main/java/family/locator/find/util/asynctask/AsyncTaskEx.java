package family.locator.find.util.asynctask;

import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * An asynchronous task that can be controlled and cancelled if necessary until
 * it finishes.
 */
public abstract class AsyncTaskEx<Params, Progress, Result> {

	/**
	 * Names pool threads "CustomAsyncTask #1", "#2" and so on. The counter is shared by every
	 * thread of this pool.
	 */
	private static final ThreadFactory threadFactory = new ThreadFactory() {

		private final AtomicInteger counter = new AtomicInteger(1);

		@Override
		public Thread newThread(Runnable r) {
			return new Thread(r, "CustomAsyncTask #" + counter.getAndIncrement());
		}

	};

	/**
	 * Never below 2. With 8 cores listed this gives 7; with one core, or none found, it stays 2.
	 */
	private static final int maxPoolSize = Math.max(2, countCpuCores() - 1);

	private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
	/**
	 * Core size is 2 and the queue is unbounded. The pool only starts threads above the core when
	 * the queue refuses a task, so in practice at most two tasks run at once and the rest wait in
	 * workQueue.
	 */
	public static final Executor threadPoolExecutor = new ThreadPoolExecutor(2, maxPoolSize, 1,
			TimeUnit.SECONDS, workQueue, threadFactory);
	/**
	 * The no-argument Handler binds to the looper of the thread that first loads this class, so
	 * finish() and onProgressUpdate() run on that thread. Loading the class on a thread without a
	 * looper fails.
	 */
	private final static ResultHandler handler = new ResultHandler();

	/**
	 * Enumerates the states of an {@link AsyncTaskEx}.
	 */
	public enum Status {
		/**
		 * A new AsyncTask, i.e. when it hasn't been executed yet.
		 */
		PENDING,

		/**
		 * An executed and still running AsyncTask.
		 */
		RUNNING,

		/**
		 * An executed and already finished AsyncTask.
		 */
		FINISHED,
	}

	private volatile Status status = Status.PENDING;
	private final AtomicBoolean cancelled = new AtomicBoolean();
	private final AtomicBoolean started = new AtomicBoolean();

	private static class TaskMessage<Data> {
		final AsyncTaskEx<?, ?, ?> task;
		final Data[] data;

		/**
		 * A result travels as data[0]; progress values keep the whole array.
		 */
		TaskMessage(final AsyncTaskEx<?, ?, ?> task, final Data... data) {
			this.task = task;
			this.data = data;
		}
	}

	private final Set<OnTaskFinishedListener> listeners = new HashSet<OnTaskFinishedListener>();

	/**
	 * A listener that is informed when the task finishes.
	 * 
	 */
	public interface OnTaskFinishedListener {

		void onFinished();

	};

	private abstract static class WorkerCallable<Params, Result> implements Callable<Result> {
		Params[] params;
	}

	private static class ResultHandler extends Handler {

		@Override
		@SuppressWarnings("unchecked")
		public void handleMessage(final Message message) {
			TaskMessage<?> taskMessage = (TaskMessage<?>) message.obj;
			switch (message.what) {
			case MESSAGE_POST_RESULT:
				((AsyncTaskEx<?, ?, Object>) taskMessage.task).finish(taskMessage.data[0]);
				break;

			case MESSAGE_POST_PROGRESS:
				((AsyncTaskEx<?, Object, ?>) taskMessage.task)
						.onProgressUpdate(taskMessage.data);
				break;
			}
		}

	};

	private static final int MESSAGE_POST_RESULT = 0x1;
	private static final int MESSAGE_POST_PROGRESS = 0x2;

	private final WorkerCallable<Params, Result> worker = new WorkerCallable<Params, Result>() {

		@Override
		public Result call() throws Exception {
			// Set before doInBackground so done() can tell that the worker ran and posts its own
			// result.
			if (!started.compareAndSet(false, true)) {
				return null;
			}

			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			// If doInBackground throws, nothing is posted. finish() and the listeners are skipped,
			// and done() rethrows the cause.
			final Result result = doInBackground(params);
			postResult(result);
			return result;
		}

	};

	private final FutureTask<Result> future = new FutureTask<Result>(worker) {

		// Runs when the future completes, fails or is cancelled. Only a task cancelled before its
		// worker started posts from here, with a null result, so finish() still reaches
		// onCancelledWithResult and the listeners once.
		@Override
		protected void done() {
			try {
				postResultIfNotCancelled(get());
			} catch (InterruptedException e) {
				Log.w("CustomAsyncTask", e);
			} catch (ExecutionException e) {
				throw new RuntimeException("An error occured while executing doInBackground()",
						e.getCause());
			} catch (CancellationException e) {
				postResultIfNotCancelled(null);
			}
		}

	};

	/**
	 * listFiles returns null when the directory cannot be read. Reading its length then throws,
	 * which lands in the fallback below.
	 */
	private static int countCpuCores() {
		try {
			// Get directory containing CPU info
			File dir = new File("/sys/devices/system/cpu/");
			// Filter to only list the devices we care about
			File[] files = dir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					// Check if filename is "cpu", followed by one or more digits
					if (Pattern.matches("cpu[0-9]+", pathname.getName())) {
						return true;
					}
					return false;
				}
			});

			// Return the number of cores (virtual CPU devices)
			return files.length;
		} catch (Exception ignore) {
			// Fall back to the number of available processors, at least 1
			return Math.max(1, Runtime.getRuntime().availableProcessors());
		}
	}

	private Result postResult(final Result result) {
		handler.obtainMessage(MESSAGE_POST_RESULT, new TaskMessage<Result>(this, result))
				.sendToTarget();
		return result;
	}

	/**
	 * Posts only when the worker never started; otherwise call() has already posted the result.
	 */
	private void postResultIfNotCancelled(final Result result) {
		if (started.compareAndSet(false, true)) {
			postResult(result);
		}
	}

	/**
	 * Runs on the handler's thread. Cancellation wins over a delivered result: a task cancelled
	 * after doInBackground returned still goes to onCancelledWithResult. status becomes FINISHED
	 * only after every listener has run.
	 */
	private void finish(Result result) {
		if (isCancelled()) {
			onCancelledWithResult(result);
		}
		else {
			onPostExecute(result);
		}
		for (OnTaskFinishedListener l : new HashSet<OnTaskFinishedListener>(listeners)) {
			l.onFinished();
		}
		status = Status.FINISHED;
	}

	/**
	 * 
	 * @return Returns <tt>true</tt> if {@link #cancel(boolean)} has been
	 *         called on this task.
	 */
	public final boolean isCancelled() {
		return cancelled.get();
	}

	protected void onCancelled() {

	}

	protected void onCancelledWithResult(Result result) {
		onCancelled();
	}

	public void onPostExecute(Result result) {

	}

	/**
	 * Adds an {@link OnTaskFinishedListener listener} to this task which will
	 * be called once the task has been finished.
	 * 
	 * @param listener
	 *            to be called when this task has finished
	 */
	public void addListener(OnTaskFinishedListener listener) {
		listeners.add(listener);
	}

	/**
	 * Removes a previously {@link #addListener(OnTaskFinishedListener) added}
	 * listener from task's finished listeners.
	 * 
	 * @param listener
	 *            the listener that is to be removed
	 */
	public void removeListener(OnTaskFinishedListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Marks this task as cancelled and tries to cancel its execution.
	 * 
	 * @param mayInterruptIfRunning
	 *            true if the thread executing this task should be interrupted;
	 *            otherwise, in-progress tasks are allowed to complete
	 */
	public final boolean cancel(boolean mayInterruptIfRunning) {
		// Set before cancelling the future so that finish() treats the task as cancelled even when
		// future.cancel returns false because the work already completed.
		cancelled.set(true);
		return future.cancel(mayInterruptIfRunning);
	}

	protected void onPreExecute() {

	}

	public abstract Result doInBackground(Params... params);

	protected void onProgressUpdate(Progress... values) {

	}

	/**
	 * Executes the task on the specified executor.
	 */
	public final AsyncTaskEx<Params, Progress, Result> executeOnExecutor(Executor executor,
			Params... params) {
		// A task runs only once: any status other than PENDING throws.
		if (status != Status.PENDING) {
			switch (status) {
			case RUNNING:
				throw new IllegalStateException(
						"Cannot execute task: the task is already running.");
			case FINISHED:
				throw new IllegalStateException(
						"Cannot execute task: the task has already been executed (a task can be executed only once)");
			}
		}

		status = Status.RUNNING;

		// Runs on the calling thread, before the task is submitted.
		onPreExecute();

		// Must be set before execute(). Submitting to the executor makes this write visible to the
		// worker thread. A null array is passed to doInBackground as is.
		worker.params = params;
		executor.execute(future);
		return this;
	}

}
