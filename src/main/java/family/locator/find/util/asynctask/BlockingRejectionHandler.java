/*
 * Handles a task the executor refuses by putting it straight into the executor's own queue,
 * blocking the caller until it fits; an interrupt while waiting is rethrown as
 * RejectedExecutionException.
 */
package family.locator.find.util.asynctask;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

class BlockingRejectionHandler implements RejectedExecutionHandler {

	public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
		try {
			executor.getQueue().put(r);
		} catch (InterruptedException e) {
			throw new RejectedExecutionException(e);
		}
	}

}
