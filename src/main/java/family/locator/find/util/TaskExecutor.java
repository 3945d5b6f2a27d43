package family.locator.find.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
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
     * Because the queue is unbounded, the pool never grows past its 5 core threads, and the
     * maximum of 10 is never reached.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(5, 10, 0, TimeUnit.MILLISECONDS,
            new LinkedBlockingDeque<>()) {
        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);
            pendingTasks.remove(r);
        }
    };
    private final List<Runnable> pendingTasks = Collections.synchronizedList(new ArrayList<>());

    private TaskExecutor() {

    }

    /**
     * Removes the task only if it is still queued. A task that is already running is not stopped.
     */
    public void cancel(Runnable task) {
        if (executor.remove(task)) {
            pendingTasks.remove(task);
        }
    }

    public void execute(Runnable task) {
        pendingTasks.add(task);
        executor.execute(task);
    }
}
