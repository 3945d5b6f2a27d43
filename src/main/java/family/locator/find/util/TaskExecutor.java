/*
 * Runs background tasks on one shared thread pool, held by a lazily created singleton.
 */
package family.locator.find.util;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {
    private volatile static TaskExecutor instance;

    public static TaskExecutor getInstance() {
        if (instance == null) {
            synchronized (TaskExecutor.class) {
                if (instance == null) {
                    instance = new TaskExecutor();
                }
            }
        }
        return instance;
    }

    /**
     * Five core threads run tasks; further tasks wait in the unbounded deque in arrival order.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(5, 10, 0, TimeUnit.MILLISECONDS,
            new LinkedBlockingDeque<>());

    private TaskExecutor() {

    }

    public void cancel(Runnable task) {
        // Removes the task only while it is still queued; a task that is running or finished is
        // unaffected.
        executor.remove(task);
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
